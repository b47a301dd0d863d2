/* Stand-in for the Marketing Cloud SDK's notification analytics (the SDK is not served). */
package com.salesforce.marketingcloud.analytics;

import com.salesforce.marketingcloud.notifications.NotificationMessage;

public interface NotificationAnalytics {
    void recordMessageOpened(NotificationMessage message);
}
