/*
 * Stand-in for play-services-analytics (served only at 8.4.0, which clashes with
 * play-services-basement 16). Analytics is a remote service: trackers keep the hits they are
 * given in the log instead of sending them.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
