/*
 * Gson-mapped model for a check-in feed: a Feed of Entry items, each with an analytics event and a
 * Transition whose href and type start as empty strings. signature() identifies the feed by its
 * updated value.
 */
package li.yapp.sdk.model.gson.fragmented;

import com.google.gson.annotations.SerializedName;

import li.yapp.sdk.model.YLAnalytics;
import li.yapp.sdk.model.gson.YLCommonJSON;
import li.yapp.sdk.model.gson.YLEntry;
import li.yapp.sdk.model.gson.YLFeed;

public class YLGPSCheckinJSON extends YLCommonJSON {
  public Feed feed = new Feed();

  @Override
  public String signature() {
    // feed.updated must be non-null here, or this throws NullPointerException.
    return feed.updated.toString();
  }

  public static class Feed extends YLFeed<Entry> {}

  public static class Entry extends YLEntry {
    @SerializedName("analytics")
    public YLAnalytics.YLAnalyticsEvent analytics;

    @SerializedName("transition")
    public Transition transition;
  }

  public static class Transition {
    @SerializedName("_href")
    public String _href = "";

    @SerializedName("_type")
    public String _type = "";
  }
}
