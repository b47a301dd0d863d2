/* Stand-in for the Marketing Cloud SDK's component interface (the SDK is not served). */
package com.salesforce.marketingcloud;

public interface SdkComponent {
    String componentName();

    void onFlagsChanged(int flags);

    void init(InitializationStatus.Builder status, int flags);

    void tearDown(boolean sdkLocked);
}
