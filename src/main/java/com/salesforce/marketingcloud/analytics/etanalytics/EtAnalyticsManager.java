/*
 * Records analytic items in local storage and uploads them in batches. The record methods insert
 * items, and the region and time-in-app methods fill in elapsed seconds and mark items ready to
 * send; updateTimeInApp also schedules the ET_ANALYTICS alarm. When that alarm fires, handleAlarm
 * posts every ready item as one JSON array and tags the request with their ids.
 * handleUploadResponse then deletes those ids on success or schedules the alarm again on failure.
 * The constructor registers this object with both the request manager and the alarm scheduler, and
 * cancel removes those registrations.
 */
package com.salesforce.marketingcloud.analytics.etanalytics;

import android.text.TextUtils;

import com.salesforce.marketingcloud.Logger;
import com.salesforce.marketingcloud.MarketingCloudConfig;
import com.salesforce.marketingcloud.alarms.Alarm;
import com.salesforce.marketingcloud.alarms.AlarmScheduler;
import com.salesforce.marketingcloud.analytics.AnalyticsManager;
import com.salesforce.marketingcloud.analytics.CloudPageAnalytics;
import com.salesforce.marketingcloud.analytics.EtAnalyticIds;
import com.salesforce.marketingcloud.analytics.EtAnalyticItem;
import com.salesforce.marketingcloud.analytics.NotificationAnalytics;
import com.salesforce.marketingcloud.analytics.RegionAnalytics;
import com.salesforce.marketingcloud.http.Request;
import com.salesforce.marketingcloud.http.RequestManager;
import com.salesforce.marketingcloud.http.RequestType;
import com.salesforce.marketingcloud.http.Response;
import com.salesforce.marketingcloud.messages.Region;
import com.salesforce.marketingcloud.messages.cloudpage.CloudPageMessage;
import com.salesforce.marketingcloud.notifications.NotificationMessage;
import com.salesforce.marketingcloud.storage.Storage;
import com.salesforce.marketingcloud.util.Checks;
import com.salesforce.marketingcloud.util.JsonUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EtAnalyticsManager implements AlarmScheduler.Handler, AnalyticsManager, NotificationAnalytics,
        RegionAnalytics, CloudPageAnalytics, RequestManager.Listener {
    public static final String LOG_TAG = Logger.tag(EtAnalyticsManager.class);
    public final Storage storage;
    private final MarketingCloudConfig config;
    private final String deviceId;
    private final AlarmScheduler alarmScheduler;
    private final RequestManager requestManager;

    /**
     * Rejects a null config, storage, scheduler or request manager, and a null or empty device id,
     * through Checks. Only after that does it register this instance, so upload responses for
     * ET_ANALYTICS requests and ET_ANALYTICS alarms are routed here.
     */
    public EtAnalyticsManager(MarketingCloudConfig config, String deviceId, Storage storage,
                              AlarmScheduler alarmScheduler, RequestManager requestManager) {
        this.config = Checks.notNull(config, "MarketingCloudConfig may not be null.");
        this.deviceId = Checks.notEmpty(Checks.notNull(deviceId, "Device ID may not be null."),
                "Device ID may not be empty.");
        this.storage = Checks.notNull(storage, "MCStorage may not be null.");
        this.alarmScheduler = Checks.notNull(alarmScheduler, "AlarmScheduler may not be null.");
        this.requestManager = Checks.notNull(requestManager, "RequestManager may not be null.");
        requestManager.registerListener(RequestType.ET_ANALYTICS, this);
        alarmScheduler.registerHandler(this, Alarm.Type.ET_ANALYTICS);
    }

    @Override
    public final void handleAlarm(Alarm.Type alarm) {
        // Only the ET_ANALYTICS alarm is acted on; any other type falls through the switch with no
        // effect.
        switch (alarm) {
            case ET_ANALYTICS:
                List<EtAnalyticItem> items = storage.etAnalytics().getReadyToSend();
                // With nothing ready, the alarm is cancelled so it stops firing until something
                // schedules it again; otherwise all ready items go out together in a single
                // request.
                if (!items.isEmpty()) {
                    Request request =
                            RequestType.ET_ANALYTICS.createRequest(config,
                                    buildEtAnalyticsJson(this.config.applicationId(), this.deviceId, items).toString());
                    // The tag carries the ids of the sent items so they can be deleted once the upload succeeds.
                    request.tag = EtAnalyticIds.joinIds(items);
                    requestManager.submit(request);
                } else {
                    alarmScheduler.cancelAlarm(Alarm.Type.ET_ANALYTICS);
                }
        }
    }

    /**
     * Builds one JSON object per item, repeating the app id and device id in each next to the
     * item's formatted date, value, type and object ids.
     */
    private static JSONArray buildEtAnalyticsJson(String appId, String deviceId,
                                                  List<EtAnalyticItem> etAnalyticsItems) {
        JSONArray analyticsArray = new JSONArray();

        for (EtAnalyticItem etAnalyticsItem : etAnalyticsItems) {
            try {
                JSONObject analyticJson = new JSONObject();
                analyticJson.put("etAppId", appId);
                analyticJson.put("deviceId", deviceId);
                analyticJson.put("eventDate", JsonUtils.formatDate(etAnalyticsItem.eventDate));
                analyticJson.put("value", etAnalyticsItem.value);
                // analyticTypes is written as an array even though each item holds a single type,
                // so an item of type 5 becomes [5].
                analyticJson.put("analyticTypes", new JSONArray(Collections.singletonList(etAnalyticsItem.analyticType)));
                analyticJson.put("objectIds", new JSONArray(etAnalyticsItem.objectIds()));
                String requestId = etAnalyticsItem.requestId;
                // requestId is written only when non-empty, so items stored without one omit the
                // key entirely.
                if (!TextUtils.isEmpty(requestId)) {
                    analyticJson.put("requestId", requestId);
                }
                analyticsArray.put(analyticJson);
            } catch (Exception e) {
                Logger.error(LOG_TAG, "Failed to update EtAnalyticItem or convert it to JSON for transmission.");
            }
        }
        return analyticsArray;
    }

    @Override
    public final void handleUploadResponse(Request request, Response response) {
        // On success the retry backoff is reset and each id carried in the tag is deleted from
        // storage, so those items are not picked up by the next getReadyToSend.
        if (response.isSuccessful()) {
            alarmScheduler.resetBackoff(Alarm.Type.ET_ANALYTICS);
            if (request.tag != null) {
                String[] etAnalyticsIds = EtAnalyticIds.splitIds(request.tag);
                for (String etAnalyticsId : etAnalyticsIds) {
                    storage.etAnalytics().deleteById(Integer.parseInt(etAnalyticsId));
                }
            }
        } else {
            // On failure the items stay in storage and the alarm is scheduled again, so its next
            // firing sends them again.
            Logger.debug(LOG_TAG, "Request failed: %d - %s", response.code(), response.message());
            alarmScheduler.scheduleAlarm(Alarm.Type.ET_ANALYTICS);
        }
    }

    @Override
    public final void recordMessageOpened(NotificationMessage message) {
        try {
            // Any stored type 0 items are closed with the current time before the open is
            // recorded; updateTimeInApp also schedules the upload alarm.
            if (storage.etAnalytics().hasAnalyticType(0)) {
                updateTimeInApp(System.currentTimeMillis());
            }

            // The region id is appended only when present, so ids is either [id] or [id,
            // regionId].
            List<String> ids =
                    TextUtils.isEmpty(message.regionId()) ? Arrays.asList(message.id()) : Arrays.asList(message.id(),
                            message.regionId());
            EtAnalyticItem analyticsItem =
                    EtAnalyticItem.create(new Date(), 0, 5,
                            ids, false);
            storage.etAnalytics().insert(analyticsItem, storage.crypto);
        } catch (Exception ex) {
            Logger.error(LOG_TAG, "Failed to store EtAnalyticItem for message opened.");
        }
    }

    @Override
    public final void recordCloudPageDownloaded(CloudPageMessage message) {
        try {
            // Stores a single-id item along with the page's request id, which buildEtAnalyticsJson
            // later writes as requestId when non-empty.
            EtAnalyticItem analyticsItem =
                    EtAnalyticItem.createWithRequestId(new Date(), 0, 14,
                            Collections.singletonList(message.id()), message.requestId(), true);
            storage.etAnalytics().insert(analyticsItem, storage.crypto);
        } catch (Exception e) {
            Logger.warn(LOG_TAG, "Failed to record message downloaded analytic for message: %s", message.id());
        }
    }

    @Override
    public final void recordRegionMessageDisplayed(NotificationMessage message) {
        try {
            // Both ids are required; a message missing either one records nothing.
            if (!TextUtils.isEmpty(message.id()) && !TextUtils.isEmpty(message.regionId())) {
                List<String> ids = Arrays.asList(message.id(), message.regionId());
                EtAnalyticItem analyticsItem =
                        EtAnalyticItem.create(new Date(), 0, 3,
                        ids, true);
                storage.etAnalytics().insert(analyticsItem, storage.crypto);
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG,
                    "Failed to record EtAnalyticItem for region message displayed.");
        }
    }

    public final void stopTimeInRegion(Region region, Date enteredRegionDate) {
        try {
            List<EtAnalyticItem> etAnalyticItems =
                    storage.etAnalytics().getRegionItems(region, storage.crypto);
            if (!etAnalyticItems.isEmpty()) {
                for (EtAnalyticItem etAnalyticItem : etAnalyticItems) {
                    // Elapsed seconds run from the item's stored date to the region entry date and
                    // are truncated: an item dated at 1,000 ms and an entry at 91,500 ms give
                    // 90,500 ms, which is 90 seconds.
                    int timeInApp = (int) TimeUnit.MILLISECONDS.toSeconds(
                            enteredRegionDate.getTime() - etAnalyticItem.eventDate.getTime());
                    // A result of zero or less, such as an entry under one second after the item
                    // date, leaves the item unchanged.
                    if (timeInApp > 0) {
                        etAnalyticItem.value = timeInApp;
                        etAnalyticItem.readyToSend = true;
                        storage.etAnalytics().update(etAnalyticItem, storage.crypto);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG, "Failed to record EtAnalyticItem for stopTimeInRegion.");
        }
    }

    public final void stopTimeInAllRegions(long stopTimeMs) {
        try {
            List<EtAnalyticItem> etAnalyticItems =
                    storage.etAnalytics().getAllRegionItems(storage.crypto);
            if (!etAnalyticItems.isEmpty()) {
                for (EtAnalyticItem etAnalyticItem : etAnalyticItems) {
                    // Same truncated-seconds calculation as stopTimeInRegion, but every region
                    // item is closed at the single stopTimeMs.
                    int timeInApp = (int) TimeUnit.MILLISECONDS.toSeconds(
                            stopTimeMs - etAnalyticItem.eventDate.getTime());
                    if (timeInApp > 0) {
                        etAnalyticItem.value = timeInApp;
                        etAnalyticItem.readyToSend = true;
                        storage.etAnalytics().update(etAnalyticItem, storage.crypto);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG, "Failed to update local storage for stopTimeInAllRegions.");
        }
    }

    /**
     * endTimeMs is an end time in epoch milliseconds, not a duration. The alarm
     * is scheduled first, so it is set even if the update below fails.
     */
    public final void updateTimeInApp(long endTimeMs) {
        alarmScheduler.scheduleAlarm(Alarm.Type.ET_ANALYTICS);
        try {
            Collection<EtAnalyticItem> etAnalyticItems =
                    storage.etAnalytics().getTimeInAppItems();
            for (EtAnalyticItem etAnalyticItem : etAnalyticItems) {
                // Each time-in-app item gets the seconds from its stored date to endTimeMs. Items
                // under one second stay unchanged and can be updated by a later call with a later
                // end time.
                int timeInApp = (int) TimeUnit.MILLISECONDS.toSeconds(
                        endTimeMs - etAnalyticItem.eventDate.getTime());
                if (timeInApp > 0) {
                    etAnalyticItem.value = timeInApp;
                    etAnalyticItem.readyToSend = true;
                    storage.etAnalytics().update(etAnalyticItem, storage.crypto);
                }
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG, "Failed to update our EtAnalytic TimeInApp.");
        }
    }

    // Drops the stored items and stops any pending alarm and request listener for ET analytics.
    public static void reset(Storage storage, AlarmScheduler alarmScheduler, RequestManager requestManager) {
        // Only type 0 items are deleted, and items of other types stay in storage. Unlike cancel,
        // this does not unregister the alarm handler.
        storage.etAnalytics().deleteByType(0);
        alarmScheduler.cancelAlarm(Alarm.Type.ET_ANALYTICS);
        requestManager.unregisterListener(RequestType.ET_ANALYTICS);
    }

    public final void cancel() {
        // Removes the alarm handler and the request listener that the constructor registered.
        if (alarmScheduler != null) alarmScheduler.unregisterHandlers(new Alarm.Type[]{Alarm.Type.ET_ANALYTICS});
        if (requestManager != null) requestManager.unregisterListener(RequestType.ET_ANALYTICS);
    }
}
