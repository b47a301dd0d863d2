/* Stand-in for the Marketing Cloud SDK's JSON helpers (the SDK is not served): dates as UTC ISO 8601. */
package com.salesforce.marketingcloud.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {
    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private JsonUtils() {
    }

    static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String formatDate(Date date) {
        return utc(DATE_FORMAT).format(date);
    }

    public static final class DateAdapter {
        public void putDate(JSONObject json, String key, Date date) {
            if (date == null) return;
            try {
                json.put(key, formatDate(date));
            } catch (JSONException ignored) {
            }
        }
    }

    public static final class StringListAdapter {
        public void putStringList(JSONObject json, String key, List<String> values) {
            if (values == null) return;
            try {
                json.put(key, new JSONArray(values));
            } catch (JSONException ignored) {
            }
        }
    }
}
