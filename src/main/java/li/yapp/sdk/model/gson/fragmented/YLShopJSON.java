package li.yapp.sdk.model.gson.fragmented;

import java.util.Map;

import li.yapp.sdk.model.gson.YLCommonJSON;
import li.yapp.sdk.model.gson.YLFeed;

/**
 * Shop list feed: each entry is a shop whose first "geo:" link places it on the map.
 */
public class YLShopJSON extends YLCommonJSON {
    public Feed feed = new Feed();

    @Override
    public String signature() {
        return feed.updated.toString();
    }

    public static class Feed extends YLFeed<Entry> {
        /** The favourite star's image. */
        public String icon;
        /** Settings such as "favorite-shops-only" ("1" lists only the favourites). */
        public Map<String, String> options;
    }

    public static class Entry extends YLBioJSON.Entry {
        /** Metres from the current location, set when the list is sorted by it. */
        public transient float distance;
    }
}
