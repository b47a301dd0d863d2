/* Stand-in for the Marketing Cloud SDK's inbox analytics listener (the SDK is not served): told of each cloud page fetched. */
package com.salesforce.marketingcloud.analytics;

public interface InboxAnalyticEventListener extends CloudPageAnalytics {
}
