/* Stand-in for the Marketing Cloud SDK's event details (the SDK is not served): named values written as one JSON object. */
package com.salesforce.marketingcloud.analytics.events;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class EventDetails {
    private EventDetails() {
    }

    static final class Values extends HashMap<String, Object> {
    }

    static final class JsonAdapter {
        void putDetails(JSONObject json, String key, Values details) {
            if (details == null) return;
            try {
                json.put(key, new JSONObject(details));
            } catch (JSONException ignored) {
            }
        }
    }
}
