/* Stand-in for the Marketing Cloud SDK's notification message (the SDK is not served): its id and region. */
package com.salesforce.marketingcloud.notifications;

public final class NotificationMessage {
    private final String id;
    private final String regionId;

    public NotificationMessage(String id, String regionId) {
        this.id = id;
        this.regionId = regionId;
    }

    public String id() {
        return id;
    }

    public String regionId() {
        return regionId;
    }
}
