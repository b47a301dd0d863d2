/* Stand-in for the Marketing Cloud SDK's push opened event base (the SDK is not served). */
package com.salesforce.marketingcloud.analytics.events;

import java.util.List;

import org.json.JSONObject;

abstract class AbstractPushOpenedEvent {
    final boolean openFromPush;
    final List<String> messageIds;

    AbstractPushOpenedEvent(boolean openFromPush, List<String> messageIds) {
        this.openFromPush = openFromPush;
        this.messageIds = messageIds;
    }

    abstract JSONObject toJson();
}
