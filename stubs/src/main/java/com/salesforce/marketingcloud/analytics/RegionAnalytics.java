/* Stand-in for the Marketing Cloud SDK's region analytics (the SDK is not served). */
package com.salesforce.marketingcloud.analytics;

import com.salesforce.marketingcloud.notifications.NotificationMessage;

public interface RegionAnalytics {
    void recordRegionMessageDisplayed(NotificationMessage message);
}
