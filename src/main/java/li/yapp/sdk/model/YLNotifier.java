/*
 * Fetches the notification feed from the app's "api/notification" endpoint, keeps the last parsed
 * feed in memory, and turns its entries into system notifications and local broadcasts. Before an
 * entry is shown it must pass the do-not-disturb and frequency checks; once shown, it is logged in
 * a SQLite table unless it carries a "push" category. Each feed fetch also re-arms iBeacon
 * scanning and geofences. A single shared instance is used, and each getInstance call swaps in the
 * caller's context, which later async callbacks also use. createNotificationChannel registers the
 * three channel ids that buildNotifyMessage chooses between.
 */
package li.yapp.sdk.model;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import li.yapp.sdk.R;
import li.yapp.sdk.YLSplashActivity;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.config.YLDefaultManager;
import li.yapp.sdk.database.YLNotificationLog;
import li.yapp.sdk.model.gson.YLCategory;
import li.yapp.sdk.model.gson.fragmented.YLNotifyNotificationJSON;
import li.yapp.sdk.rx.request.RequestCacheObservable;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.service.YLBeaconJobService;
import li.yapp.sdk.service.YLBeaconService;
import li.yapp.sdk.util.YLAPIUtil;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.util.YLISO8601Date;

public class YLNotifier {
    @SuppressWarnings({"unused", "RedundantSuppression"})
    private static final String TAG = YLNotifier.class.getSimpleName();

    /**
     * Replaced on every getInstance call, so pending feed callbacks run against whichever context
     * was passed most recently.
     */
    protected Context context;

    private static YLNotifier instance;
    /**
     * Passed as the id to every notify call, so each posted notification replaces the previous one
     * with the same id instead of stacking beside it.
     */
    public static int NOTIFICATION_CLICK;

    /**
     * buildNotifyMessage picks one of these three ids and createNotificationChannel registers
     * them; keep both places in step if an id changes.
     */
    public static final String NOTIFICATION_CHANNEL_NORMAL =  "NOTIFICATION_CHANNEL_NORMAL";
    private static final String NOTIFICATION_CHANNEL_VIBRATE = "NOTIFICATION_CHANNEL_VIBRATE";
    private static final String NOTIFICATION_CHANNEL_SILENT =  "NOTIFICATION_CHANNEL_SILENT";

    /*
     * 1:Sound
     * 2:Vibrate
     * 4:LED
     */
    public static final int NOTIFICATION_DEFAULT = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;

    /**
     * Holds the most recent feed parsed by retrieveNotificationJSON, set before any listener runs;
     * findFromCacheOrRequest reads it to skip a network call.
     */
    private YLNotifyNotificationJSON jsonCache = null;

    protected YLNotifier(Context context) {
        this.context = context;
    }

    /**
     * The first call creates the instance; later calls keep it and only replace its context.
     */
    public static YLNotifier getInstance(Context context) {
        if (instance == null) {
            instance = new YLNotifier(context);
        } else {
            instance.context = context;
        }
        return instance;
    }

    /**
     * Save entry.id when notified.
     * It is used to check whether the entry has already been notified.
     *
     * @param entry notified entry
     */
    protected void saveNotifiedEntry(YLNotifyNotificationJSON.Entry entry) {
        YLNotificationLog log = new YLNotificationLog(context);

        SQLiteDatabase db = log.getWritableDatabase();

        // count() returns a single row, so c.getLong(0) is the full row count of the table.
        Cursor c = db.rawQuery("select count(id) from notifications limit 200", null);
        c.moveToLast();
        long countRowsNumber = c.getLong(0);
        long countRowsMaxNumber = 200;

        // Pruning starts only when the count is exactly 200. For example, at 200 rows every row
        // outside the 100 highest ids is deleted, leaving 100 rows.
        if ( countRowsNumber == countRowsMaxNumber ) {
            db.execSQL("delete from notifications where id not in (select id from notifications order by id DESC LIMIT 100);");
        }
        c.close();

        //Already notified check
        c = db.query("notifications", new String[]{"count(id)"}, "entry_id=?", new String[]{entry.id}, null, null, null);
        c.moveToLast();
        long cnt = c.getLong(0);
        c.close();

        if (cnt == 0) {
            ContentValues values = new ContentValues();
            // The whole entry is kept as Gson JSON, together with its id and the current ISO-8601
            // time.
            values.put("entry", YLGsonUtil.gson().toJson(entry));
            values.put("entry_id", entry.id);
            values.put("updated_at", YLISO8601Date.currentString());
            db.insert("notifications", null, values);
        }
        db.close();
    }

    /**
     * Check the entry is disturbed or not.
     *
     * @param entry YLNotifyNotificationJSON.Entry
     * @param skipSetNotifyDate true: do not record the last notification time
     * @return true: not disturbed, false: disturbed
     */
    public boolean isNotDisturbedAndSetLastNotify(YLNotifyNotificationJSON.Entry entry, boolean skipSetNotifyDate) {
        String notificationId = "";
        List<YLISO8601Date> doNotDisturb = new ArrayList<>();
        int notificationFrequency = -1;
        // With no categories or an empty id, the defaults pass through (empty notificationId,
        // frequency -1, no intervals), so the other overload returns true and records nothing.
        if (entry.category.size() > 0 && !entry.id.isEmpty()) {
            for (YLCategory category : entry.category) {
                if (category._term.isEmpty() || category._scheme.isEmpty()) {
                    continue;
                }

                String term = category._term;
                String scheme = category._scheme;

                if (term.isEmpty()) {
                    continue;
                }

                // Categories are matched by scheme suffix. If several "type" categories appear,
                // the last one wins.
                if (scheme.endsWith("/ns/notification?type")) {
                    notificationId = term;
                } else if (scheme.endsWith("/ns/notification?frequency")) {
                    YLISO8601Date v = YLISO8601Date.parse(term);
                    // Only a relative duration counts as a frequency; an absolute date leaves the
                    // frequency at -1.
                    if (v.isRelative()) {
                        notificationFrequency = v.getRelativeSeconds();
                    }
                } else if (scheme.endsWith("/ns/notification?do-not-disturb")) {
                    // Only a term made of exactly two '/'-separated parts, a start/end interval,
                    // is treated as a do-not-disturb window.
                    if (term.split("/").length == 2) {
                        doNotDisturb.add(YLISO8601Date.parse(term));
                    }
                }
            }
        }

        return isNotDisturbedAndSetLastNotify(notificationId, entry.id, notificationFrequency, doNotDisturb, skipSetNotifyDate);
    }

    /**
     * Check the entry is disturbed or not.
     *
     * @param notificationId id of notice
     * @param entryId id of entry
     * @param notificationFrequency frequency of notice in seconds
     * @param doNotDisturb time to not disturb
     * @param skipSetNotifyDate true: do not record the last notification time
     * @return true: not disturbed, false: disturbed
     */
    public boolean isNotDisturbedAndSetLastNotify(String notificationId, String entryId, int notificationFrequency,
            List<YLISO8601Date> doNotDisturb, boolean skipSetNotifyDate) {
        Date now = new Date();

        // The do-not-disturb windows are checked first, so an entry inside any window is rejected
        // without reading or updating its last-notify time.
        for (YLISO8601Date v : doNotDisturb) {
            if (v.isTerm() && v.inRange(now)) {
                return false;
            }
        }

        if (!notificationId.isEmpty()) {
            long lastNotifyTime = System.currentTimeMillis();
            long timestamp = YLDefaultManager.getInstance(context).getLastNotificationTime(notificationId, entryId);
            // The frequency is in seconds, and the 1000L multiplier makes the product a long.
            // Example: frequency 3600 with the last notify 1800 s ago gives last + 3,600,000 ms >
            // now, so it is suppressed. A frequency of 0 or less never suppresses.
            if (notificationFrequency > 0 && timestamp + notificationFrequency * 1000L > lastNotifyTime) {
                return false;
            }
            // The time is recorded only after a successful check, so suppressed attempts do not
            // push the next allowed time further out.
            if (!skipSetNotifyDate) {
                YLDefaultManager.getInstance(context).setLastNotificationTime(notificationId, entryId, lastNotifyTime);
            }
        }

        return true;
    }

    /**
     * If both Strings are not null and not empty, notifyMessageTextOnly(String, String).
     *
     * @param entryId id of entry
     * @param message message for push notification
     */
    public void notifyGCMMessage(String entryId, String message) {
        // This path skips the do-not-disturb and frequency checks and the SQLite log; it posts the
        // message and broadcasts only the entry id.
        if ((message != null) && (entryId != null)
                && !message.isEmpty() && !entryId.isEmpty())
        {
            notifyMessageTextOnly(entryId, message);
        }
    }

    /**
     * When executing a silent notification
     *
     * @param observable RequestCacheObservable
     */
    public void notifyGCMSilent(RequestCacheObservable observable) {
        // A null identifier means nothing is posted; the fetch only re-arms beacons and geofences
        // through resetNotifications.
        findNotificationEntryAndNotifyMessage(null, 0, observable, false, null);
    }

    /**
     * notifyMessageWithEntry(entry, NOTIFICATION_DEFAULT, false).
     * @param entry entry with summary to show.
     */
    public void notifyGeoMessage(YLNotifyNotificationJSON.Entry entry) {
        // NOTIFICATION_DEFAULT does not match any case in buildNotifyMessage's switch, so geo
        // messages use the normal channel.
        notifyMessageWithEntry(entry, NOTIFICATION_DEFAULT, false);
    }

    /**
     * notifyMessageWithEntry(entry, Notification.DEFAULT_VIBRATE, false).
     * @param entry entry with summary to show.
     */
    public void notifyBeaconMessage(YLNotifyNotificationJSON.Entry entry) {
        // DEFAULT_VIBRATE maps to the vibrate channel in buildNotifyMessage.
        notifyMessageWithEntry(entry, Notification.DEFAULT_VIBRATE, false);
    }

    /**
     * notify the message on app startup
     *
     * @param notificationIdentifierOrNumber notification identifier or number
     * @param observable RequestCacheObservable
     * @param activity context activity
     */
    public void notifyMessageOnStartup(String notificationIdentifierOrNumber, RequestCacheObservable observable, Activity activity) {
        // Because onStartup is true, no system notification is posted; the entry is only
        // broadcast, and beacon problems may show a toast. The activity allows the location
        // permission dialog.
        findNotificationEntryAndNotifyMessage(notificationIdentifierOrNumber, YLNotifier.NOTIFICATION_DEFAULT, observable, true, activity);
    }

    /**
     * notify the message for debugging
     *
     * @param notificationIdentifierOrNumber by debug Intent
     * @param observable RequestCacheObservable
     */
    public void notifyMessageOnDebug(String notificationIdentifierOrNumber, RequestCacheObservable observable) {

        findNotificationEntryAndNotifyMessage(notificationIdentifierOrNumber, YLNotifier.NOTIFICATION_DEFAULT, observable, false, null);
    }

    /**
     * 任意のentryまたはシークレットメッセージを解析して、関連するBeaconの設定をする
     *
     * @param notificationIdentifierOrNumber   notification identifier ("urn:yappli:...") or number
     * @param notificationDefault    notification defaults
     * @param observable RequestCacheObservable
     * @param onStartup notified when the application starts up
     * @param activity context activity
     * @return Disposable
     */
    private Disposable findNotificationEntryAndNotifyMessage(String notificationIdentifierOrNumber, int notificationDefault, RequestCacheObservable observable, boolean onStartup, Activity activity) {
        // Everything below runs asynchronously when the feed arrives, not before this method
        // returns.
        return retrieveNotificationJSON(observable, v -> {
            if (activity != null && YLGeoFence.hasGeofence(v)) {
                // 100: permission request code
                YLRuntimePermission permission = new YLRuntimePermission(activity, YLRuntimePermission.TYPE_FINE_LOCATION);
                // If the permission dialog is shown, the whole callback stops: beacons and
                // geofences are not reset and nothing is notified.
                if (permission.showPermissionDialog()) {
                    return;
                }
            }

            resetNotifications(v, onStartup);

            if (notificationIdentifierOrNumber != null && !notificationIdentifierOrNumber.isEmpty()) {
                // Identifiers with this prefix are looked up by entry id. Anything else is treated
                // as a number, and only the first matching entry is notified.
                if (notificationIdentifierOrNumber.startsWith("urn:yappli:")) {
                    YLNotifyNotificationJSON.Entry entry = v.findById(notificationIdentifierOrNumber);
                    if (entry != null) {
                        notifyMessageWithEntry(entry, notificationDefault, onStartup);
                    }
                } else {
                    List<YLNotifyNotificationJSON.Entry> entries = v.findByNumber(notificationIdentifierOrNumber);
                    if (entries.size() > 0) {
                        notifyMessageWithEntry(entries.get(0), notificationDefault, onStartup);
                    }
                }
            }
        } );
    }

    /**
     * RequestObservable<YLNotifyNotificationJSON>をlistener付きで発行する
     *
     * @param requestCacheObservable RequestCacheObservable
     * @param listener OnRetrieveNotificationListener
     * @return Disposable
     */
    public Disposable retrieveNotificationJSON(RequestCacheObservable requestCacheObservable, OnRetrieveNotificationListener listener) {
        String url = YLAPIUtil.getAbsoluteUrl(context, "api/notification");

        // The parsed feed is cached before the listener runs. On a failed request the stack trace
        // is printed and the listener is never called.
        RequestObservable<YLNotifyNotificationJSON> observable = new RequestObservable<>(url, YLNotifyNotificationJSON.class
                                                                                        , v -> {this.jsonCache = v;
                                                                                                listener.onRetrieve(this.jsonCache);}
                                                                                        , Throwable::printStackTrace );
        return observable.request(context, requestCacheObservable);
    }

    /**
     * Fetches the feed and tells the listener about the new notifications: those the notification
     * list shows (no geofence, ibeacon or pull term) whose opening it has not recorded yet.
     *
     * @param requestCacheObservable RequestCacheObservable
     * @param listener RetrieveNotificationListener: any new, any new with a message, how many new
     * @return Disposable
     */
    public Disposable retrieveNotificationJSON(RequestCacheObservable requestCacheObservable, RetrieveNotificationListener listener) {
        return retrieveNotificationJSON(requestCacheObservable, json -> {
            int count = 0;
            boolean message = false;
            // An entry counts as new only when it has no geofence, ibeacon or pull term and no
            // recorded "push" time. Example: entries [geofence], [push time set], [new, with
            // summary] give (true, true, 1). An empty feed gives (false, false, 0).
            for (YLNotifyNotificationJSON.Entry entry : json.feed.entry) {
                if (hasTerm(entry, "geofence", "ibeacon", "pull")
                        || YLDefaultManager.getInstance(context).getLastNotificationTime("push", entry.id) != 0L) {
                    continue;
                }
                count++;
                message |= entry.summary != null && !entry.summary.isEmpty();
            }
            listener.onCompleteRetrieveNotificationJSON(count > 0, message, count);
        });
    }

    /**
     * Matches on the term alone, whatever the scheme. equals on the literal also copes with a null
     * _term.
     */
    private static boolean hasTerm(YLNotifyNotificationJSON.Entry entry, String... terms) {
        for (YLCategory category : entry.category) {
            for (String term : terms) {
                if (term.equals(category._term)) return true;
            }
        }
        return false;
    }

    /**
     * Pass the notification entry from the cache by number to the listener.
     * if there is no entry in the cache, get it from the server.
     *
     * @param requestCacheObservable RequestCacheObservable
     * @param entryId number of the entry
     * @param listener OnRetrieveNotificationEntryListener
     *
     */
    public void findFromCacheOrRequest(RequestCacheObservable requestCacheObservable, String entryId, OnRetrieveNotificationEntryListener listener) {
        // On a cache hit the listener is called synchronously. A cached feed without a matching
        // number falls through to a fresh request.
        if (jsonCache != null) {
            List<YLNotifyNotificationJSON.Entry> entries = jsonCache.findByNumber(entryId);
            if (entries.size() > 0) {
                listener.onRetrieve(entries.get(0));
                return;
            }
        }

        // If the fetched feed has no match either, the listener is never called.
        retrieveNotificationJSON(requestCacheObservable, it -> {
            List<YLNotifyNotificationJSON.Entry> entries = it.findByNumber(entryId);
            if (entries.size() > 0) {
                listener.onRetrieve(entries.get(0));
            }
        });
    }

    /**
     * ノーティフィケーションを表示
     *
     * @param entry                notified entry
     * @param notificationDefault  notification defaults
     * @param onStartup            notified when the application starts up
     */
    public void notifyMessageWithEntry(YLNotifyNotificationJSON.Entry entry, int notificationDefault, boolean onStartup) {
        // Passing false means this check records the notify time even when the entry has no
        // summary and nothing is shown.
        if (isNotDisturbedAndSetLastNotify(entry, false)) {  //Do not disturb check
            //notify notification
            if (entry.summary != null && !entry.summary.isEmpty()) {
                // At startup the app is already opening, so only the broadcast is sent and no
                // system notification is posted.
                if (!onStartup) {
                    buildNotifyMessage(entry.summary, entry.id, notificationDefault);
                }
                broadcastNotification(entry);
            }

            //save notified entry unless it has a "push" category
            if (entry.category != null) {
                // The entry is logged only if none of its categories has the term "push"; null
                // categories and null terms count as non-matching.
                Collection<YLCategory> filteredCategoryList = Collections2.filter(entry.category, new Predicate<YLCategory>() {
                    @Override
                    public boolean apply(YLCategory it) {
                        if (it != null && it._term != null) {
                            return it._term.equals("push");
                        }
                        return false;
                    }
                });
                if (filteredCategoryList.isEmpty()) saveNotifiedEntry(entry);
            }
        }
    }

    /**
     * No do-not-disturb, frequency or logging step; it always posts on the normal channel and
     * broadcasts the id only.
     */
    private void notifyMessageTextOnly(String entryId, String message) {
        buildNotifyMessage(message, entryId, NOTIFICATION_DEFAULT);
        broadcastNotification(entryId);
    }

    /**
     * メッセージを表示
     *
     * @param message                 message
     * @param notificationIdentifier  identifier for notification
     * @param notificationDefault     0 is silent, 2 is vibration, otherwise the normal channel;
     *                                also used as the notification defaults
     */
    private void buildNotifyMessage(String message, String notificationIdentifier, int notificationDefault) {
        // Without a context or a notification service, nothing is posted.
        if (context == null) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        String appName = context.getString(R.string.app_name);
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

        //notification click
        Intent notificationIntent =
                new Intent(context, YLSplashActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("notificationIdentifier", notificationIdentifier);

        // Every notification shares request code 0 with FLAG_UPDATE_CURRENT, so they all share one
        // PendingIntent. Its extras are overwritten by the newest identifier, and tapping an older
        // notification opens YLSplashActivity with the latest one.
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent,
                                      PendingIntent.FLAG_UPDATE_CURRENT);
        String channelId = NOTIFICATION_CHANNEL_NORMAL;
        // 0 maps to the silent channel and DEFAULT_VIBRATE (2) to the vibrate channel. Any other
        // value, such as NOTIFICATION_DEFAULT (7), keeps the normal channel.
        switch (notificationDefault){
            case 0:
                channelId = NOTIFICATION_CHANNEL_SILENT;
                break;
            case Notification.DEFAULT_VIBRATE:
                channelId = NOTIFICATION_CHANNEL_VIBRATE;
                break;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.notification_small)
                .setLargeIcon(icon)
                .setTicker(appName)
                .setContentTitle(appName)
                .setContentText(message)
                .setDefaults(notificationDefault)
                .setContentIntent(intent)
                .setAutoCancel(true);

        notificationManager.notify(NOTIFICATION_CLICK, builder.build());
    }

    public void createNotificationChannel() {
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // Channels exist only on Android O and later; on older versions this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannelNormal;
            NotificationChannel notificationChannelSilent;
            NotificationChannel notificationChannelVibrate;

            if (context == null) {
                return;
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return;
            }
            Uri uri = Settings.System.DEFAULT_NOTIFICATION_URI;

            // Normal uses the system default sound with vibration and lights, vibrate has no sound
            // or lights, and silent has neither. All three share the same importance.
            notificationChannelNormal = new NotificationChannel(NOTIFICATION_CHANNEL_NORMAL, "Default", importance);
            notificationChannelNormal.enableVibration(true);
            notificationChannelNormal.enableLights(true);
            notificationChannelNormal.setSound(uri, Notification.AUDIO_ATTRIBUTES_DEFAULT);

            notificationChannelVibrate = new NotificationChannel(NOTIFICATION_CHANNEL_VIBRATE, "Vibrate", importance);
            notificationChannelVibrate.enableVibration(true);
            notificationChannelVibrate.enableLights(false);
            notificationChannelVibrate.setSound(null, null);

            notificationChannelSilent = new NotificationChannel(NOTIFICATION_CHANNEL_SILENT, "Silent", importance);
            notificationChannelSilent.enableVibration(false);
            notificationChannelSilent.enableLights(false);
            notificationChannelSilent.setSound(null, null);

            // Creating a channel whose id already exists keeps the user's existing settings for
            // it, so calling this repeatedly is harmless.
            notificationManager.createNotificationChannel(notificationChannelNormal);
            notificationManager.createNotificationChannel(notificationChannelVibrate);
            notificationManager.createNotificationChannel(notificationChannelSilent);
        }
    }

    /**
     * NotificationEntrysに含まれる、BeaconまたはGeo 通知設定を再設定<br />
     *
     */
    private void resetNotifications(final YLNotifyNotificationJSON notifications, final boolean onStartup) {

        boolean hasIbeacon = false;

        // Check if beacon exists
        outer:
        for (YLNotifyNotificationJSON.Entry entry : notifications.feed.entry) {
            for (YLCategory category : entry.category) {
                if (category._scheme.endsWith("/ns/notification?type") && category._term.equals("ibeacon")) {
                    hasIbeacon = true;
                    break outer;
                }
            }
        }

        YLBeaconManager beaconManager = new YLBeaconManager(context);
        boolean isServiceRunning = YLApplication.isMyServiceRunning(context, YLBeaconService.class);
        boolean isBluetoothSupported = beaconManager.isSupported();
        boolean isBluetoothEnable = beaconManager.isBleEnable();
        Intent serviceIntent = new Intent(context, YLBeaconService.class);

        // On Android O and later scanning is scheduled as a job. The only case that skips it is a
        // running service with Bluetooth off at startup, which shows a toast instead. A feed
        // without ibeacon entries changes nothing here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (hasIbeacon) {
                if (isServiceRunning && !isBluetoothEnable && onStartup) {
                    Toast.makeText(context, R.string.bluetooth_not_enable, Toast.LENGTH_LONG).show();
                } else {
                    YLBeaconJobService.schedule(context, 0L);
                }
            }
        } else {
            if (hasIbeacon) {
                // On older versions, when Bluetooth is supported but off, the service is left as
                // it is and a toast appears only at startup. A running service is restarted so it
                // picks up the new feed.
                if (isBluetoothSupported && !isBluetoothEnable) {
                    if (onStartup) {
                        Toast.makeText(context, R.string.bluetooth_not_enable, Toast.LENGTH_LONG).show();
                    }
                } else if (isServiceRunning) {
                    context.stopService(serviceIntent);
                    if (isBluetoothSupported && isBluetoothEnable) {
                        context.startService(serviceIntent);
                    }
                } else if (isBluetoothSupported && isBluetoothEnable) {
                    context.startService(serviceIntent);
                }
            } else if (isServiceRunning) {
                context.stopService(serviceIntent);
            }
        }

        // location
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            YLGeoFence.getInstance(context).connectGeoFence(notifications.feed.entry);
        }
    }

    /**
     * notify the notification entry to the fragments receiving broadcasts.
     *
     * @param entry notified entry
     */
    private void broadcastNotification(final YLNotifyNotificationJSON.Entry entry) {
        // Receivers of this action get the full entry as JSON under "Entry"; the text-only variant
        // below sends only "entry_id".
        Intent intent = new Intent("INTENT_FILTER_NOTIFICATION");
        intent.putExtra("Entry", YLGsonUtil.gson().toJson(entry));

        LocalBroadcastManager lbManager = LocalBroadcastManager.getInstance(context);
        lbManager.sendBroadcast(intent);
    }

    /**
     * notify the notification message to the fragments receiving broadcasts.
     */
    private void broadcastNotification(String entryId) {
        Intent intent = new Intent("INTENT_FILTER_NOTIFICATION");
        intent.putExtra("entry_id", entryId);

        LocalBroadcastManager lbManager = LocalBroadcastManager.getInstance(context);
        lbManager.sendBroadcast(intent);
    }

    public interface OnRetrieveNotificationListener {
        void onRetrieve(YLNotifyNotificationJSON json);
    }

    public interface RetrieveNotificationListener {
        /**
         * Called once per feed fetch by the counting overload of retrieveNotificationJSON.
         */
        void onCompleteRetrieveNotificationJSON(Boolean receivedNewNotification, Boolean receivedMessageNotification, Integer badgeCount);
    }

    public interface OnRetrieveNotificationEntryListener {
        void onRetrieve(YLNotifyNotificationJSON.Entry json);
    }

}
