/* Stand-in for the Marketing Cloud SDK's request kinds (the SDK is not served): each builds its path from its arguments. */
package com.salesforce.marketingcloud.http;

import com.salesforce.marketingcloud.MarketingCloudConfig;

public enum RequestType {
    ET_ANALYTICS("device/analytics"),
    CLOUD_PAGE_MESSAGE("device/%s/%s/cloudpages"),
    INBOX_STATUS("device/%s/inbox/status");

    private final String path;

    RequestType(String path) {
        this.path = path;
    }

    public Request createRequest(MarketingCloudConfig config, String body) {
        return create(config, new Object[0], body);
    }

    public Request create(MarketingCloudConfig config, Object[] args) {
        return create(config, args, null);
    }

    public Request create(MarketingCloudConfig config, Object[] args, String body) {
        return new Request(this, String.format(path, args), body);
    }

    public static Object[] cloudPageArgs(String applicationId, String deviceId) {
        return new Object[]{applicationId, deviceId};
    }

    public static Object[] inboxStatusArgs(String applicationId) {
        return new Object[]{applicationId};
    }
}
