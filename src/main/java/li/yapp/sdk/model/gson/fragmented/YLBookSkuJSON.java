/*
 * Maps the BookSku feed; its nested feed and entry add no fields to their bases.
 */
package li.yapp.sdk.model.gson.fragmented;

import li.yapp.sdk.model.gson.YLCommonFeed;
import li.yapp.sdk.model.gson.YLEntry;

public class YLBookSkuJSON {
    public Feed feed = new Feed();

    public static class Feed extends YLCommonFeed<Entry> {
    }

    public static class Entry extends YLEntry {
    }
}
