package li.yapp.sdk.model.gson.fragmented;

import li.yapp.sdk.model.gson.YLEntry;
import li.yapp.sdk.model.gson.YLFeed;

/**
 * The notification feed as the notification list reads it.
 */
public class YLNotificationJSON {
  public Feed feed = new Feed();

  public static class Feed extends YLFeed<Entry> {}

  public static class Entry extends YLEntry {}
}
