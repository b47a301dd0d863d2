/* Stand-in for the Marketing Cloud SDK's stored analytic item (the SDK is not served); storage gives its id. */
package com.salesforce.marketingcloud.analytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class EtAnalyticItem {
    public int id;
    public final Date eventDate;
    public int value;
    public final int analyticType;
    public final String requestId;
    public boolean readyToSend;
    private final List<String> objectIds;

    private EtAnalyticItem(Date eventDate, int value, int analyticType, List<String> objectIds, String requestId,
                           boolean readyToSend) {
        this.eventDate = eventDate;
        this.value = value;
        this.analyticType = analyticType;
        this.objectIds = new ArrayList<>(objectIds);
        this.requestId = requestId;
        this.readyToSend = readyToSend;
    }

    public static EtAnalyticItem create(Date eventDate, int value, int analyticType, List<String> objectIds,
                                        boolean readyToSend) {
        return new EtAnalyticItem(eventDate, value, analyticType, objectIds, null, readyToSend);
    }

    public static EtAnalyticItem createWithRequestId(Date eventDate, int value, int analyticType,
                                                     List<String> objectIds, String requestId, boolean readyToSend) {
        return new EtAnalyticItem(eventDate, value, analyticType, objectIds, requestId, readyToSend);
    }

    public List<String> objectIds() {
        return objectIds;
    }
}
