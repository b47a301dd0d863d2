/*
 * Reads and writes the app's small settings in the default shared preferences: strings, a flag,
 * per-type notification times, string lists joined with newlines, and string sets. getInstance
 * makes a new wrapper on each call, but all wrappers share the same preferences. Writes use apply,
 * so they show at once in memory and reach disk later.
 */
package li.yapp.sdk.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The app's small settings, kept in the default shared preferences.
 */
public class YLDefaultManager {
    public static final String KEY_DEBUG_ENDPOINT_INDEX = "debug_endpoint_index";
    /**
     * Key of the set of welcome page URLs that YLWelcomeActivity.availableLinks checks with
     * skipLoaded.
     */
    public static final String LOADED_WELCOME_URLS = "loaded_welcome_urls";
    private static final String KEY_REGISTERED = "registered";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_REFERRER = "referrer";
    private static final String KEY_OLD_UDID = "udid";
    private static final String KEY_UDID_V2 = "udid_v2";
    private static final String KEY_LAST_NOTIFICATION_TIME = "last_notification_time";
    /**
     * A stored list entry that contains a newline comes back as several entries.
     */
    private static final String ARRAY_SEPARATOR = "\n";

    private final SharedPreferences preferences;

    public YLDefaultManager(Context context) {
        // The application context is used, so a manager never holds on to an activity.
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static YLDefaultManager getInstance(Context context) {
        return new YLDefaultManager(context);
    }

    public String getEmail() {
        return preferences.getString(KEY_EMAIL, "");
    }

    public void setEmail(String email) {
        preferences.edit().putString(KEY_EMAIL, email).apply();
    }

    /** The install referrer, "" when none was stored. */
    public String getReferrer() {
        return preferences.getString(KEY_REFERRER, "");
    }

    /** The device id of earlier versions, "" when this install never had one. */
    public String getOldUDID() {
        return preferences.getString(KEY_OLD_UDID, "");
    }

    /** A random id made on first use and kept for the install. */
    public String getUDID_v2() {
        // Instances are created fresh on each call, so the lock is on the class. Two threads
        // asking for the first time cannot each save a different id, because the second thread
        // sees the value the first one applied in memory.
        synchronized (YLDefaultManager.class) {
            String udid = preferences.getString(KEY_UDID_V2, null);
            if (udid == null) {
                udid = UUID.randomUUID().toString();
                preferences.edit().putString(KEY_UDID_V2, udid).apply();
            }
            return udid;
        }
    }

    /** 0 when nothing was notified for this type and id. */
    public long getLastNotificationTime(String type, String id) {
        // The key joins type and id. For example, type "coupon" and id "12" give
        // "last_notification_time/coupon/12".
        return preferences.getLong(KEY_LAST_NOTIFICATION_TIME + "/" + type + "/" + id, 0L);
    }

    public void setLastNotificationTime(String type, String id, long time) {
        preferences.edit().putLong(KEY_LAST_NOTIFICATION_TIME + "/" + type + "/" + id, time).apply();
    }

    public List<String> getStringArray(String key) {
        String joined = preferences.getString(key, "");
        // An empty string would split into [""], so it returns an empty list instead. This means a
        // list holding only one empty string reads back as empty.
        if (joined.isEmpty()) {
            return new ArrayList<>();
        }
        // String.split drops trailing empty strings, so ["a", ""] is stored as "a\n" and reads
        // back as ["a"]. The ArrayList wrapper lets callers add and remove, which the fixed-size
        // Arrays.asList list would not allow.
        return new ArrayList<>(Arrays.asList(joined.split(ARRAY_SEPARATOR)));
    }

    public void setStringArray(List<String> values, String key) {
        StringBuilder joined = new StringBuilder();
        for (String value : values) {
            if (joined.length() > 0) joined.append(ARRAY_SEPARATOR);
            joined.append(value);
        }
        preferences.edit().putString(key, joined.toString()).apply();
    }

    public Set<String> getStringSet(String key) {
        // The set from SharedPreferences must not be changed, so a copy is returned.
        // addToStringSet relies on this: it puts a new set instance, and that is what gets saved.
        return new HashSet<>(preferences.getStringSet(key, new HashSet<String>()));
    }

    public void addToStringSet(String key, String value) {
        Set<String> values = getStringSet(key);
        // Adding a value already in the set leaves the set unchanged.
        values.add(value);
        preferences.edit().putStringSet(key, values).apply();
    }

    /** True once the welcome pages ended with "native:/action/registration". */
    public boolean getRegistered() {
        return preferences.getBoolean(KEY_REGISTERED, false);
    }

    public void setRegistered(boolean registered) {
        preferences.edit().putBoolean(KEY_REGISTERED, registered).apply();
    }
}
