package li.yapp.sdk.model.gson.fragmented;

import li.yapp.sdk.model.gson.YLEntry;
import li.yapp.sdk.model.gson.YLFeed;

/**
 * The home screen feed: entries with an image (content) and a link; the categories
 * "!/home?animation" and "!/home?style" choose the layout.
 */
public class YLHomeJSON {
    public Feed feed;

    public static class Feed extends YLFeed<Entry> {
    }

    public static class Entry extends YLEntry {
    }

    public YLHomeJSON() {
        feed = new Feed();
    }
}
