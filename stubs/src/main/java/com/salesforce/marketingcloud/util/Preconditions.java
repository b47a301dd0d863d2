/* Stand-in for the Marketing Cloud SDK's preconditions (the SDK is not served). */
package com.salesforce.marketingcloud.util;

public final class Preconditions {
    private Preconditions() {
    }

    public static <T> T checkNotNull(T value, String message) {
        if (value == null) throw new NullPointerException(message);
        return value;
    }
}
