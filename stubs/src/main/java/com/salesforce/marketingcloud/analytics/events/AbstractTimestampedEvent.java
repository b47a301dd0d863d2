/* Stand-in for the Marketing Cloud SDK's timestamped event base (the SDK is not served). */
package com.salesforce.marketingcloud.analytics.events;

import java.util.Date;

import org.json.JSONObject;

abstract class AbstractTimestampedEvent extends AnalyticsEvent {
    final String apiEndpoint;
    final String eventName;
    final Date timestamp;

    AbstractTimestampedEvent(String apiEndpoint, String eventName, Date timestamp) {
        this.apiEndpoint = apiEndpoint;
        this.eventName = eventName;
        this.timestamp = timestamp;
    }

    @Override
    public String getApiEndpoint() {
        return apiEndpoint;
    }

    @Override
    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    public String getEventName() {
        return eventName;
    }

    public abstract JSONObject toJson();
}
