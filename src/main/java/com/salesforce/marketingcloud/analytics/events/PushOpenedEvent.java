/*
 * Serializes a push-opened event to JSON with an open_from_push flag and a message_ids list. A
 * JSONException on the flag is ignored, so the list is still written by the shared static list
 * adapter.
 */
package com.salesforce.marketingcloud.analytics.events;

import com.salesforce.marketingcloud.util.JsonUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class PushOpenedEvent extends AbstractPushOpenedEvent {
  private static final JsonUtils.StringListAdapter messageIdsWriter = new JsonUtils.StringListAdapter();

  PushOpenedEvent(final boolean openFromPush, final List<String> messageIds) {
    super(openFromPush, messageIds);
  }

  @Override
  JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      json.put("open_from_push", openFromPush);
    } catch (JSONException ignored) {
    }
    messageIdsWriter.putStringList(json, "message_ids", messageIds);
    return json;
  }
}
