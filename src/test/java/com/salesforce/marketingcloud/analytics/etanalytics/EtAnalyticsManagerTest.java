/*
 * Tests the analytics manager's upload cycle against an in-memory storage and a request manager
 * that only records what is submitted, so nothing goes over the network. Records are added first.
 * The alarm then sends the ready ones as a single JSON-array request. The stored records change
 * only when that request's response is passed to handleUploadResponse.
 */
package com.salesforce.marketingcloud.analytics.etanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.salesforce.marketingcloud.MarketingCloudConfig;
import com.salesforce.marketingcloud.alarms.Alarm;
import com.salesforce.marketingcloud.alarms.AlarmScheduler;
import com.salesforce.marketingcloud.http.Request;
import com.salesforce.marketingcloud.http.RequestManager;
import com.salesforce.marketingcloud.http.Response;
import com.salesforce.marketingcloud.notifications.NotificationMessage;
import com.salesforce.marketingcloud.storage.Storage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EtAnalyticsManagerTest {
    @Test
    public void theReadyItemsGoUpInOneBatchAndAreDeletedOnlyOnceTheUploadSucceeds() throws Exception {
        List<Request> sent = new ArrayList<>();
        // Keeps requests instead of sending them, so the test can read the body of the first one.
        RequestManager requests = new RequestManager() {
            @Override
            public void submit(Request request) {
                sent.add(request);
            }
        };
        Storage storage = new Storage();
        EtAnalyticsManager analytics = new EtAnalyticsManager(
                MarketingCloudConfig.builder().setApplicationId("app-1").build(), "device-1", storage,
                new AlarmScheduler(), requests);
        analytics.recordRegionMessageDisplayed(new NotificationMessage("m1", "r1"));
        analytics.recordRegionMessageDisplayed(new NotificationMessage("m2", null)); // no region: not kept
        analytics.recordMessageOpened(new NotificationMessage("m3", null)); // kept, not ready

        // Only the record for m1 in region r1 is ready. The batch therefore holds one item,
        // carrying the app id, the device id, both ids and type 3.
        analytics.handleAlarm(Alarm.Type.ET_ANALYTICS);
        JSONArray batch = new JSONArray(sent.get(0).body);
        assertEquals(1, batch.length());
        JSONObject item = batch.getJSONObject(0);
        assertEquals("app-1 device-1 [\"m1\",\"r1\"] [3]", item.getString("etAppId") + " " + item.getString("deviceId")
                + " " + item.getJSONArray("objectIds") + " " + item.getJSONArray("analyticTypes"));

        // A 500 reply leaves the ready record stored for a later attempt.
        analytics.handleUploadResponse(sent.get(0), new Response(500, "Server error", null));
        assertEquals(1, storage.etAnalytics().getReadyToSend().size());
        analytics.handleUploadResponse(sent.get(0), new Response(200, "OK", "{}"));
        assertTrue(storage.etAnalytics().getReadyToSend().isEmpty());
        // An entry of type 5 is still stored, so the successful upload removed only what it
        // carried.
        assertTrue(storage.etAnalytics().hasAnalyticType(5));
    }
}
