/* Stand-in for the Marketing Cloud SDK's cloud page manager type (the SDK is not served). */
package com.salesforce.marketingcloud.messages.cloudpage;

public interface CloudPageMessageManager {
}
