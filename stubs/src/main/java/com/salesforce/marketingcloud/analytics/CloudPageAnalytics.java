/* Stand-in for the Marketing Cloud SDK's cloud page analytics (the SDK is not served). */
package com.salesforce.marketingcloud.analytics;

import com.salesforce.marketingcloud.messages.cloudpage.CloudPageMessage;

public interface CloudPageAnalytics {
    void recordCloudPageDownloaded(CloudPageMessage message);
}
