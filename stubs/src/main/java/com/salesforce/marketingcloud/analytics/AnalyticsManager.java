/* Stand-in for the Marketing Cloud SDK's analytics manager type (the SDK is not served). */
package com.salesforce.marketingcloud.analytics;

public interface AnalyticsManager {
}
