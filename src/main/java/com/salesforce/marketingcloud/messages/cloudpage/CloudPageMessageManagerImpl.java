/*
 * Connects cloud page message handling to the SDK's lifecycle, behavior, alarm and HTTP callbacks,
 * and routes each event to a CloudPageMessageWorker that carries the config, storage, device ID,
 * scheduler and request manager. init registers this object as a listener and creates the worker
 * only when flag 128 is set and the config enables cloud pages. Every callback does nothing while
 * the worker is null. Foregrounding schedules a fetch alarm, whose handler enqueues a request; its
 * parsed response goes to the worker. Backgrounding schedules a status alarm that posts pending
 * read statuses and deletes them once the server accepts them.
 */
package com.salesforce.marketingcloud.messages.cloudpage;

import android.os.Bundle;
import android.text.TextUtils;

import com.salesforce.marketingcloud.Flags;
import com.salesforce.marketingcloud.InitializationStatus;
import com.salesforce.marketingcloud.Logger;
import com.salesforce.marketingcloud.MarketingCloudConfig;
import com.salesforce.marketingcloud.SdkComponent;
import com.salesforce.marketingcloud.alarms.AlarmScheduler;
import com.salesforce.marketingcloud.alarms.Alarms;
import com.salesforce.marketingcloud.analytics.InboxAnalyticEventListener;
import com.salesforce.marketingcloud.behaviors.Behavior;
import com.salesforce.marketingcloud.behaviors.BehaviorListener;
import com.salesforce.marketingcloud.behaviors.BehaviorManager;
import com.salesforce.marketingcloud.http.Request;
import com.salesforce.marketingcloud.http.RequestManager;
import com.salesforce.marketingcloud.http.RequestType;
import com.salesforce.marketingcloud.http.Response;
import com.salesforce.marketingcloud.notifications.NotificationMessage;
import com.salesforce.marketingcloud.storage.Storage;
import com.salesforce.marketingcloud.util.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves as the listener for behaviors, alarms and both request types, so registering
 * and unregistering always pass this same object.
 */
public class CloudPageMessageManagerImpl
    implements AlarmScheduler.Listener,
    BehaviorListener,
    RequestManager.Listener,
    SdkComponent,
    CloudPageMessageManager {
  private static final String TAG = Logger.createTag(CloudPageMessageManagerImpl.class);

  private final MarketingCloudConfig config;
  private final Storage storage;
  private final String deviceId;
  private final BehaviorManager behaviorManager;
  private final AlarmScheduler alarmScheduler;
  private final RequestManager requestManager;
  private final InboxAnalyticEventListener inboxListener;

  /**
   * Null until init creates it, and null again after onFlagsChanged clears the flag; each callback
   * checks it first and does nothing while it is null.
   */
  private CloudPageMessageWorker worker;

  public CloudPageMessageManagerImpl(MarketingCloudConfig config,
      Storage storage,
      String deviceId,
      BehaviorManager behaviorManager,
      AlarmScheduler alarmScheduler,
      RequestManager requestManager,
      InboxAnalyticEventListener inboxListener) {
    // Every dependency is required, so construction fails at once if any argument is null.
    this.config = Preconditions.checkNotNull(config, "MarketingCloudConfig is null.");
    this.storage = Preconditions.checkNotNull(storage, "Storage is null.");
    this.deviceId = Preconditions.checkNotNull(deviceId, "You must provide the Device ID.");
    this.behaviorManager = Preconditions.checkNotNull(behaviorManager, "BehaviorManager is null.");
    this.alarmScheduler = Preconditions.checkNotNull(alarmScheduler, "AlarmScheduler is null.");
    this.requestManager = Preconditions.checkNotNull(requestManager, "RequestManager is null.");
    this.inboxListener = Preconditions.checkNotNull(inboxListener, "InboxAnalyticEventListener is null.");
  }

  @Override
  public String componentName() {
    return "CloudPageMessageManager";
  }

  /**
   * Acts only when flag 128 is cleared; setting the flag here does nothing, so the worker is only
   * created by init.
   */
  @Override
  public void onFlagsChanged(int configType) {
    // 128 is the cloud page feature flag
    if (!Flags.isSet(configType, 128)) {
      // The worker is dropped first, so a callback that still arrives while listeners are being
      // removed sees null and returns.
      worker = null;

      CloudPageMessageWorker.clearData(storage, alarmScheduler);

      behaviorManager.unregister(this);
      alarmScheduler.unregister(Alarms.Type.FETCH_CLOUDPAGE_MESSAGES, Alarms.Type.UPDATE_INBOX_MESSAGE_STATUS);
      requestManager.unregister(RequestType.CLOUD_PAGE_MESSAGE);
      requestManager.unregister(RequestType.INBOX_STATUS);
    }
  }

  @Override
  public void init(InitializationStatus.Builder status, int configType) {
    if (Flags.isSet(configType, 128)) {
      // Both the flag and the config switch must hold; if either is off, no listener is registered
      // and the worker stays null.
      if (config.cloudPagesEnabled()) {
        // These four behaviors are the only cases onBehavior handles.
        behaviorManager.register(this, EnumSet.of(
            Behavior.BEHAVIOR_APP_FOREGROUNDED,
            Behavior.BEHAVIOR_SDK_PUSH_RECEIVED,
            Behavior.BEHAVIOR_APP_BACKGROUNDED,
            Behavior.BEHAVIOR_SDK_NOTIFICATION_OPENED));
        alarmScheduler.register(this, Alarms.Type.FETCH_CLOUDPAGE_MESSAGES, Alarms.Type.UPDATE_INBOX_MESSAGE_STATUS);
        requestManager.register(RequestType.CLOUD_PAGE_MESSAGE, this);
        requestManager.register(RequestType.INBOX_STATUS, this);

        this.worker =
            new CloudPageMessageWorker(config, storage, deviceId, alarmScheduler, requestManager, inboxListener);
      }
    }
  }

  /**
   * Removes the same listeners as onFlagsChanged, but keeps the worker and the stored data;
   * sdkLocked is not read.
   */
  @Override
  public void tearDown(boolean sdkLocked) {
    if (alarmScheduler != null) {
      alarmScheduler.unregister(Alarms.Type.FETCH_CLOUDPAGE_MESSAGES, Alarms.Type.UPDATE_INBOX_MESSAGE_STATUS);
    }

    if (behaviorManager != null) {
      behaviorManager.unregister(this);
    }

    if (requestManager != null) {
      requestManager.unregister(RequestType.CLOUD_PAGE_MESSAGE);
      requestManager.unregister(RequestType.INBOX_STATUS);
    }
  }

  @Override
  public void onBehavior(Behavior behavior, Bundle data) {
    if (worker != null) {
      switch (behavior) {
        case BEHAVIOR_SDK_NOTIFICATION_OPENED:
          // The opened notification's id is looked up among stored cloud page messages, and a
          // notification with no stored match is ignored.
          NotificationMessage message =
              (NotificationMessage) data.get("com.salesforce.marketingcloud.notifications.EXTRA_MESSAGE");
          if (message != null) {
            CloudPageMessage cpMessage =
                worker.storage.cloudPageMessages().getMessageById(message.id(), worker.storage.crypto);
            if (cpMessage != null) {
              if (cpMessage == null) {
                Logger.warn(CloudPageMessageWorker.TAG,
                    "CloudPageMessage was null and could not be updated.  Call to setMessageRead() ignored.");
                return;
              }
              // The status is queued for upload only if the update changed at least one row and
              // the message is not messageType 1 with contentType 2. For example, a type 1 /
              // content 2 message is saved as read locally but is never added to the pending
              // statuses.
              cpMessage.read = true;
              try {
                if (worker.storage.cloudPageMessages().update(cpMessage, worker.storage.crypto) > 0
                    && !(cpMessage.messageType() == 1 && cpMessage.contentType() == 2)) {
                  worker.storage.inboxMessageStatus().add(cpMessage);
                }
              } catch (Exception e) {
                // A storage failure is only logged, so the open still completes and nothing is
                // queued.
                Logger.info(CloudPageMessageWorker.TAG, "Failed to update local storage for message: %s", cpMessage.id());
              }
            }
          }
          break;
        case BEHAVIOR_SDK_PUSH_RECEIVED:
          // message type "8" carries a cloud page
          if ("8".equals(data.getString("_mt"))) {
            try {
              // The push bundle is turned into a message and stored right away. Any parse or save
              // error is logged with the bundle's "_m" value and then swallowed.
              CloudPageMessage cpMessage = CloudPageMessage.fromBundle(data);
              worker.storage.cloudPageMessages().save(cpMessage, worker.storage.crypto);
            } catch (Exception e) {
              Logger.error(TAG, "Failed to seed cloud_page_messages table with message: %s.", data.getString("_m"));
            }

          }

          break;
        case BEHAVIOR_APP_FOREGROUNDED:
          // Only schedules the alarm; the fetch request itself is built and enqueued in onAlarm.
          worker.alarmScheduler.schedule(Alarms.Type.FETCH_CLOUDPAGE_MESSAGES);
          break;
        case BEHAVIOR_APP_BACKGROUNDED:
          // Only schedules the upload; onAlarm sends it if any statuses are pending.
          worker.alarmScheduler.schedule(Alarms.Type.UPDATE_INBOX_MESSAGE_STATUS);
          break;
      }
    }
  }

  @Override
  public void onResponse(Request request, Response response) {
    if (worker != null) {
      if (RequestType.CLOUD_PAGE_MESSAGE == request.requestType()) {
        if (response.isSuccessful()) {
          try {
            // The body must parse as a JSON object, or the outer catch reports a failure. A
            // missing "messages" key, or one that is not an array, gives an empty list rather than
            // an error.
            JSONArray array = new JSONObject(response.body()).optJSONArray("messages");
            // Replaced by a new list only when the array has at least one entry, so an empty or
            // absent array hands the worker Collections.emptyList.
            List<CloudPageMessage> messages = Collections.emptyList();
            if (array != null) {
              int length = array.length();
              if (length > 0) {
                messages = new ArrayList<>(length);
                for (int index = 0; index < length; index++) {
                  // Each entry is parsed on its own, so a bad entry is logged and skipped while
                  // the rest are kept. For example, three entries with the second malformed give a
                  // two-item list.
                  try {
                    messages.add(CloudPageMessage.fromJson(array.getJSONObject(index)));
                  } catch (Exception e) {
                    Logger.error(CloudPageMessageWorker.TAG, "Failed to parse cloud page message");
                  }
                }
              }
            }
            worker.onMessagesFetched(messages);
          } catch (Exception e) {
            Logger.error(CloudPageMessageWorker.TAG, "Failed to parse cloud page message response");
            // The HTTP call succeeded here, so -1 is passed in place of a response code.
            worker.onFetchFailed(-1, "Failed to parse response");
          }
        } else {
          worker.onFetchFailed(response.code(), response.message());
        }
      } else if (RequestType.INBOX_STATUS == request.requestType()) {
        if (response.isSuccessful()) {
          // Without the tag that onAlarm sets, a successful response neither records success nor
          // deletes any status.
          if (request.tag != null) {
            // Splits on commas with optional surrounding whitespace. For example, the tag "a,b"
            // gives ids a and b, whose statuses are then deleted so they are not sent again.
            String[] ids = request.tag.split("\\s*,\\s*");
            worker.alarmScheduler.recordSuccess(Alarms.Type.UPDATE_INBOX_MESSAGE_STATUS);
            worker.storage.inboxMessageStatus().delete(ids);
          }
        } else {
          Logger.debug(CloudPageMessageWorker.TAG, "Request failed: %d - %s", response.code(), response.message());
          // Only the failure is recorded; the pending statuses stay stored and are sent again the
          // next time the alarm fires.
          worker.alarmScheduler.recordFailure(Alarms.Type.UPDATE_INBOX_MESSAGE_STATUS);
        }
      }
    }
  }

  @Override
  public void onAlarm(Alarms.Type job) {
    if (worker != null) {
      switch (job) {
        case FETCH_CLOUDPAGE_MESSAGES:
          // The fetch request is keyed by the application ID and this device's ID.
          worker.requestManager.enqueue(RequestType.CLOUD_PAGE_MESSAGE.create(worker.config,
              RequestType.cloudPageArgs(worker.config.applicationId(), worker.deviceId)));
          break;
        case UPDATE_INBOX_MESSAGE_STATUS:
          Map<String, Integer> statuses = worker.storage.inboxMessageStatus().getStatusMap();
          // Nothing is sent when no statuses are pending.
          if (statuses.size() > 0) {
            RequestManager manager = worker.requestManager;
            // The payload and the tag are both built from this one map, so the ids deleted on
            // success are exactly those that were sent.
            Request request = RequestType.INBOX_STATUS.create(worker.config,
                RequestType.inboxStatusArgs(worker.config.applicationId()),
                worker.createStatusPayload(statuses).toString());
            // remembers which messages the request covers
            request.tag = TextUtils.join(",", statuses.keySet());
            manager.enqueue(request);
          }
          break;
      }
    }
  }
}
