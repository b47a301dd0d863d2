/*
 * Stand-in for play-services-analytics' Tracker (see GoogleAnalytics).
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * The advertising-id flag is ignored here, while the library applies it.
 */
public class Tracker {
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.d("Tracker", trackingId + " " + screenName + " " + hit);
    }
}
