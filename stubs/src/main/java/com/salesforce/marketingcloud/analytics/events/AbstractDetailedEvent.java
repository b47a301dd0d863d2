/* Stand-in for the Marketing Cloud SDK's detailed event base (the SDK is not served): a timestamped event with details. */
package com.salesforce.marketingcloud.analytics.events;

import java.util.Date;

abstract class AbstractDetailedEvent extends AbstractTimestampedEvent {
    final EventDetails.Values details;

    AbstractDetailedEvent(String apiEndpoint, String eventName, Date timestamp, EventDetails.Values details) {
        super(apiEndpoint, eventName, timestamp);
        this.details = details;
    }
}
