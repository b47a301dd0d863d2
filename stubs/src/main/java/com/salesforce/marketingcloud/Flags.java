/* Stand-in for the Marketing Cloud SDK's feature flags (the SDK is not served). */
package com.salesforce.marketingcloud;

public final class Flags {
    private Flags() {
    }

    public static boolean isSet(int flags, int flag) {
        return (flags & flag) == flag;
    }
}
