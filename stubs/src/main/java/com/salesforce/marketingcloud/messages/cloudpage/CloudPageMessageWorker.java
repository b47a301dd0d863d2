/*
 * Stand-in for the Marketing Cloud SDK's cloud page worker (the SDK is not served): it keeps the
 * fetched pages and reports each download, and builds the inbox status upload.
 */
package com.salesforce.marketingcloud.messages.cloudpage;

import com.salesforce.marketingcloud.Logger;
import com.salesforce.marketingcloud.MarketingCloudConfig;
import com.salesforce.marketingcloud.alarms.AlarmScheduler;
import com.salesforce.marketingcloud.alarms.Alarms;
import com.salesforce.marketingcloud.analytics.InboxAnalyticEventListener;
import com.salesforce.marketingcloud.http.RequestManager;
import com.salesforce.marketingcloud.storage.Storage;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CloudPageMessageWorker {
    static final String TAG = Logger.createTag(CloudPageMessageWorker.class);

    final MarketingCloudConfig config;
    final Storage storage;
    final String deviceId;
    final AlarmScheduler alarmScheduler;
    final RequestManager requestManager;
    private final InboxAnalyticEventListener inboxListener;

    CloudPageMessageWorker(MarketingCloudConfig config, Storage storage, String deviceId,
                           AlarmScheduler alarmScheduler, RequestManager requestManager,
                           InboxAnalyticEventListener inboxListener) {
        this.config = config;
        this.storage = storage;
        this.deviceId = deviceId;
        this.alarmScheduler = alarmScheduler;
        this.requestManager = requestManager;
        this.inboxListener = inboxListener;
    }

    static void clearData(Storage storage, AlarmScheduler alarmScheduler) {
        storage.cloudPageMessages().clear();
        storage.inboxMessageStatus().clear();
        alarmScheduler.recordSuccess(Alarms.Type.FETCH_CLOUDPAGE_MESSAGES);
        alarmScheduler.recordSuccess(Alarms.Type.UPDATE_INBOX_MESSAGE_STATUS);
    }

    void onMessagesFetched(List<CloudPageMessage> messages) {
        alarmScheduler.recordSuccess(Alarms.Type.FETCH_CLOUDPAGE_MESSAGES);
        for (CloudPageMessage message : messages) {
            if (storage.cloudPageMessages().getMessageById(message.id(), storage.crypto) == null) {
                inboxListener.recordCloudPageDownloaded(message);
            }
            storage.cloudPageMessages().save(message, storage.crypto);
        }
    }

    void onFetchFailed(int code, String message) {
        Logger.debug(TAG, "Cloud page fetch failed: %d - %s", code, message);
        alarmScheduler.recordFailure(Alarms.Type.FETCH_CLOUDPAGE_MESSAGES);
    }

    JSONObject createStatusPayload(Map<String, Integer> statuses) {
        JSONObject payload = new JSONObject();
        try {
            JSONArray messages = new JSONArray();
            for (Map.Entry<String, Integer> status : statuses.entrySet()) {
                messages.put(new JSONObject().put("messageId", status.getKey()).put("status", status.getValue()));
            }
            payload.put("deviceId", deviceId).put("messages", messages);
        } catch (JSONException e) {
            Logger.error(TAG, "Failed to build the inbox status payload");
        }
        return payload;
    }
}
