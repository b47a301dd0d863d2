/* Stand-in for the Marketing Cloud SDK's argument checks (the SDK is not served). */
package com.salesforce.marketingcloud.util;

import android.text.TextUtils;

public final class Checks {
    private Checks() {
    }

    public static <T> T notNull(T value, String message) {
        if (value == null) throw new IllegalArgumentException(message);
        return value;
    }

    public static <T extends CharSequence> T notEmpty(T value, String message) {
        if (TextUtils.isEmpty(value)) throw new IllegalArgumentException(message);
        return value;
    }
}
