/*
 * Builds a CloudPageMessage value from a JSON object by walking its keys once and copying each
 * recognized field. Attributes (from "keys"), media and the two dates are read by shared static
 * adapters. Unknown keys and keys holding JSON null are skipped, which leaves those string and
 * object fields null and the two int fields 0.
 */
package com.salesforce.marketingcloud.messages.cloudpage;

import com.salesforce.marketingcloud.registration.Attribute;
import com.salesforce.marketingcloud.util.DateUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class CloudPageMessageValue extends $AutoValue_CloudPageMessage {
  /**
   * Created once and reused by every fromJson call.
   */
  private static final Attribute.ListAdapter attributeParser = new Attribute.ListAdapter();
  private static final CloudPageMessage.MediaAdapter mediaParser = new CloudPageMessage.MediaAdapter();
  private static final DateUtils.DateAdapter dateParser = new DateUtils.DateAdapter();

  CloudPageMessageValue(String requestId, String hash, String subject, List<Attribute> attributes, String custom, String title, String alert, String sound, Media media, String id, Date startDateUtc, Date endDateUtc, int messageType, int contentType, String url) {
    super(requestId, hash, subject, attributes, custom, title, alert, sound, media, id, startDateUtc, endDateUtc, messageType, contentType, url);
  }

  /**
   * getInt throws JSONException when "messageType" or "contentType" cannot be read as a number,
   * and the exception goes to the caller, not to a default value.
   */
  static CloudPageMessageValue fromJson(JSONObject json) throws JSONException {
    String requestId = null, hash = null, subject = null, custom = null, title = null, alert = null, sound = null, id = null, url = null;
    List<Attribute> attributes = null;
    Media media = null;
    Date startDateUtc = null, endDateUtc = null;
    int messageType = 0, contentType = 0;

    for (Iterator<String> i = json.keys(); i.hasNext(); ) {
      String key = i.next();
      // A key present with JSON null counts as absent. For example, {"url": null} leaves url null
      // rather than setting it to the text "null".
      if (json.isNull(key)) continue;

      // Key order does not matter; any key not listed falls through the switch and is ignored.
      switch (key) {
        case "requestId":
          requestId = json.getString(key);
          break;
        case "hash":
          hash = json.getString(key);
          break;
        case "subject":
          subject = json.getString(key);
          break;
        case "keys":
          // The attributes come from the "keys" entry.
          attributes = attributeParser.fromJson(json, key);
          break;
        case "custom":
          custom = json.getString(key);
          break;
        case "title":
          title = json.getString(key);
          break;
        case "alert":
          alert = json.getString(key);
          break;
        case "sound":
          sound = json.getString(key);
          break;
        case "media":
          media = mediaParser.fromJson(json, key);
          break;
        case "id":
          id = json.getString(key);
          break;
        case "startDateUtc":
          startDateUtc = dateParser.fromJson(json, key);
          break;
        case "endDateUtc":
          endDateUtc = dateParser.fromJson(json, key);
          break;
        case "messageType":
          messageType = json.getInt(key);
          break;
        case "contentType":
          contentType = json.getInt(key);
          break;
        case "url":
          url = json.getString(key);
          break;
      }
    }
    // Arguments are passed in the constructor's declared order, and any field not found keeps its
    // default.
    return new CloudPageMessageValue(requestId, hash, subject, attributes, custom, title, alert, sound, media, id, startDateUtc, endDateUtc, messageType, contentType, url);
  }
}
