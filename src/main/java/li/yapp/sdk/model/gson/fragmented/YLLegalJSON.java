package li.yapp.sdk.model.gson.fragmented;

import li.yapp.sdk.model.gson.YLEntry;
import li.yapp.sdk.model.gson.YLFeed;

/**
 * The legal screen's feed: its entries, the copyright line (rights) and the vendor badge (logo).
 */
public class YLLegalJSON {
  public Feed feed = new Feed();

  public static class Feed extends YLFeed<Entry> {
    public String rights;
    public String logo;
  }

  public static class Entry extends YLEntry {}
}
