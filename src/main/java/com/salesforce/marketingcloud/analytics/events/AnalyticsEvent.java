/*
 * Abstract base for analytics events, each exposing the API endpoint it targets, its timestamp and
 * its event name.
 */
package com.salesforce.marketingcloud.analytics.events;

import com.salesforce.marketingcloud.Logger;

import java.util.Date;

abstract class AnalyticsEvent {
    private static final String LOG_TAG = Logger.tag(AnalyticsEvent.class);
    public abstract String getApiEndpoint();

    public abstract Date getTimestamp();

    public abstract String getEventName();
}
