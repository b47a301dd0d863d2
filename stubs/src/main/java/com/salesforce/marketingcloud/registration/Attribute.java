/* Stand-in for the Marketing Cloud SDK's attribute (the SDK is not served): a key and its value. */
package com.salesforce.marketingcloud.registration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Attribute {
    public final String key;
    public final String value;

    public Attribute(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /** Reads a JSON array of {"key", "value"} objects. */
    public static final class ListAdapter {
        public List<Attribute> fromJson(JSONObject json, String key) throws JSONException {
            JSONArray array = json.getJSONArray(key);
            List<Attribute> attributes = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject attribute = array.getJSONObject(i);
                attributes.add(new Attribute(attribute.getString("key"), attribute.optString("value")));
            }
            return attributes;
        }
    }
}
