/* Stand-in for the Marketing Cloud SDK's logger (the SDK is not served): it writes to the Android log. */
package com.salesforce.marketingcloud;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static String tag(Class<?> type) {
        return type.getSimpleName();
    }

    public static String createTag(Class<?> type) {
        return tag(type);
    }

    public static void error(String tag, String message, Object... args) {
        Log.e(tag, format(message, args));
    }

    public static void warn(String tag, String message, Object... args) {
        Log.w(tag, format(message, args));
    }

    public static void info(String tag, String message, Object... args) {
        Log.i(tag, format(message, args));
    }

    public static void debug(String tag, String message, Object... args) {
        Log.d(tag, format(message, args));
    }

    private static String format(String message, Object... args) {
        return args.length == 0 ? message : String.format(message, args);
    }
}
