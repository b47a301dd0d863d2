/* Stand-in for the Marketing Cloud SDK's geofence region (the SDK is not served). */
package com.salesforce.marketingcloud.messages;

public final class Region {
    private final String id;

    public Region(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
