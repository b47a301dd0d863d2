/* Stand-in for the Marketing Cloud SDK's cloud page message (the SDK is not served). */
package com.salesforce.marketingcloud.messages.cloudpage;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CloudPageMessage {
    public boolean read;

    public abstract String id();

    public abstract String requestId();

    public abstract int messageType();

    public abstract int contentType();

    static CloudPageMessage fromJson(JSONObject json) throws JSONException {
        return CloudPageMessageValue.fromJson(json);
    }

    /** A pushed cloud page: "_m" is its id, its other keys are the JSON fields of the same names. */
    static CloudPageMessage fromBundle(Bundle data) throws JSONException {
        JSONObject json = new JSONObject();
        for (String key : data.keySet()) {
            json.put("_m".equals(key) ? "id" : key, data.get(key));
        }
        return fromJson(json);
    }

    public abstract static class Media {
        public abstract String url();

        public abstract String altText();
    }

    static final class MediaAdapter {
        Media fromJson(JSONObject json, String key) throws JSONException {
            JSONObject media = json.getJSONObject(key);
            return new MediaValue(media.optString("url", null), media.optString("alt", null));
        }
    }
}
