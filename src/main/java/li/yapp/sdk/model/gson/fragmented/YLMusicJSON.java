package li.yapp.sdk.model.gson.fragmented;

import java.util.ArrayList;
import java.util.List;

import li.yapp.sdk.model.gson.YLCommonFeed;
import li.yapp.sdk.model.gson.YLEntry;

public class YLMusicJSON {
    public Feed feed = new Feed();

    public static class Feed extends YLCommonFeed<Entry> {
    }

    /** An album or a track; tracks have their audio as the first link. */
    public static class Entry extends YLEntry {
        public List<Author> author = new ArrayList<>();
    }

    public static class Author {
        public String name = "";
    }
}
