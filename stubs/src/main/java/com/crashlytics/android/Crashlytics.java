/*
 * Stand-in for Fabric Crashlytics (not served by any registry): crash reporting is a remote
 * service, so this keeps the called members and writes to the log instead of reporting.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "user " + identifier);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "exception", throwable);
    }
}
