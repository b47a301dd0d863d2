/*
 * Serializes an analytics event without details to a JSON object with api_endpoint, event_name and
 * timestamp. Each string put is isolated so a JSONException omits just that key, and the timestamp
 * goes through a static date adapter shared by all instances.
 */
package com.salesforce.marketingcloud.analytics.events;

import com.salesforce.marketingcloud.util.JsonUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

final class TimestampedEvent extends AbstractTimestampedEvent {
  private static final JsonUtils.DateAdapter jsonWriter = new JsonUtils.DateAdapter();

  TimestampedEvent(String apiEndpoint, String eventName, Date timestamp) {
    super(apiEndpoint, eventName, timestamp);
  }

  @Override
  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      json.put("api_endpoint", apiEndpoint);
    } catch (JSONException ignored) {
    }
    try {
      json.put("event_name", eventName);
    } catch (JSONException ignored) {
    }
    jsonWriter.putDate(json, "timestamp", timestamp);
    return json;
  }
}
