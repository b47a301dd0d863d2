/* Stand-in for the Marketing Cloud SDK's date helpers (the SDK is not served): reads UTC ISO 8601 dates, with or without milliseconds. */
package com.salesforce.marketingcloud.util;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class DateUtils {
    private DateUtils() {
    }

    public static final class DateAdapter {
        public Date fromJson(JSONObject json, String key) throws JSONException {
            String value = json.getString(key);
            try {
                return JsonUtils.utc(JsonUtils.DATE_FORMAT).parse(value);
            } catch (ParseException withMillis) {
                try {
                    return JsonUtils.utc("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(value);
                } catch (ParseException e) {
                    throw new JSONException("Not a date: " + value);
                }
            }
        }
    }
}
