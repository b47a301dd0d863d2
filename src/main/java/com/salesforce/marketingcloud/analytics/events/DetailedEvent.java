/*
 * Serializes an analytics event with details into a JSON object holding api_endpoint, event_name,
 * timestamp and details. Each string key is put in its own try block, so a JSONException drops
 * only that key. The date and the details are written by static adapters shared across all
 * instances.
 */
package com.salesforce.marketingcloud.analytics.events;

import com.salesforce.marketingcloud.util.JsonUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

final class DetailedEvent extends AbstractDetailedEvent {
  private static final JsonUtils.DateAdapter timestampWriter = new JsonUtils.DateAdapter();
  private static final EventDetails.JsonAdapter detailsWriter = new EventDetails.JsonAdapter();

  DetailedEvent(String apiEndpoint, String eventName, Date timestamp, EventDetails.Values details) {
    super(apiEndpoint, eventName, timestamp, details);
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
    timestampWriter.putDate(json, "timestamp", timestamp);
    detailsWriter.putDetails(json, "details", details);
    return json;
  }
}
