/*
 * Handles geofence transition intents on the IntentService worker thread. The triggering geofences
 * come from the GeofencingEvent, and the candidate notifications come from a JSON list in the
 * "entries" extra. On an enter transition, each fence's request id is matched against the entry
 * ids. The first matching entry is shown through YLNotifier and its summary is reported to
 * YLAnalytics.
 */
package li.yapp.sdk.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import li.yapp.sdk.model.YLAnalytics;
import li.yapp.sdk.model.YLNotifier;
import li.yapp.sdk.model.gson.fragmented.YLNotifyNotificationJSON;
import li.yapp.sdk.util.YLGsonUtil;

/**
 * ジオフェンスへの進入イベントを受け取り、該当するエントリの通知を出す {@link IntentService}。
 */
public class YLGeoFenceIntentService extends IntentService {

    public YLGeoFenceIntentService() {
        super("YLGeoFenceIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        GeofencingEvent event = GeofencingEvent.fromIntent(intent);

        // A Location Services error is logged with its code, and the intent is dropped.
        if (event.hasError()) {
            Log.e("YLGeoFenceIntentService", "Location Services error: " + Integer.toString(event.getErrorCode()));
            return;
        }

        final List<Geofence> geofences = event.getTriggeringGeofences();

        if (geofences == null) {
            Log.e("YLGeoFenceIntentService", "onHandleIntent end. trigger is null");

            return;
        }

        // getIntentからentriesを取り出す
        final Bundle bundle = intent.getExtras();
        // Requires the intent to carry extras, with "entries" holding a JSON array of entries; a
        // missing or empty string skips all notifications.
        final String jsonEntries = bundle.getString("entries");
        if (jsonEntries != null && !jsonEntries.isEmpty()) {
            // TypeToken captures the generic List type, so Gson builds Entry objects rather than
            // generic maps.
            final Type entriesType = new TypeToken<List<YLNotifyNotificationJSON.Entry>>() {
            }.getType();
            List<YLNotifyNotificationJSON.Entry> entries = YLGsonUtil.gson().fromJson(bundle.getString("entries"), entriesType);

            // Test that the enter transition occurred.
            if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER) {
                for (Geofence fence : geofences) {
                    final String id = fence.getRequestId();
                    for (YLNotifyNotificationJSON.Entry entry : entries) {
                        // Entries with an empty id never match. The break stops at the first match
                        // for each fence, so duplicate ids notify once per fence, while several
                        // triggering fences can each produce a notification.
                        if (!entry.id.isEmpty() && entry.id.equals(id)) {
                            // 通知を出す
                            YLNotifier.getInstance(this).notifyGeoMessage(entry);
                            YLAnalytics.sendEventGeoPushNotify(this.getApplication(), entry.summary);
                            break;
                        }
                    }
                }
            }
        }
    }
}
