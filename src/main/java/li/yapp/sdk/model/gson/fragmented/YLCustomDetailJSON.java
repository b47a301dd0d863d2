/*
 * Custom detail feed model: Feed exposes two switches, auto-reloading and hardware acceleration,
 * read once from its category list into a cached ParsedCategory. Each Entry carries a plain
 * content string.
 */
package li.yapp.sdk.model.gson.fragmented;

import android.content.Context;

import li.yapp.sdk.model.gson.YLCommonEntry;
import li.yapp.sdk.model.gson.YLCommonFeed;

public class YLCustomDetailJSON {
    public Feed feed;

    public static class Feed extends YLCommonFeed<Entry> {
        public String icon;

        public Feed() {
            super();
            icon = "";
        }

        /**
         * transient, so Gson skips it and the first getParsedCategory call after deserialization
         * parses afresh.
         */
        private transient ParsedCategory parsedCategory;

        /**
         * Parsed on the first call with that call's context, then reused even if the categories
         * change.
         */
        public ParsedCategory getParsedCategory(final Context context) {
            if (parsedCategory == null) {
                parsedCategory = ParsedCategory.parse(context, this);
            }
            return parsedCategory;
        }

        public static class ParsedCategory {
            public boolean isAutoReloading;
            public boolean needsHardwareAcceleration;

            public ParsedCategory() {
                isAutoReloading = false;
                needsHardwareAcceleration = false;
            }

            public static
            ParsedCategory parse(final Context context, final Feed feed) {
                ParsedCategory parsedCategory = new ParsedCategory();
                // A flag turns on only when its value is exactly "1"; an absent key or any other
                // value leaves it false.
                if (feed.category.hasCategoryValue(context, "custom?auto-reloading")) {
                    parsedCategory.isAutoReloading = feed.category.getCategoryValue(context, "custom?auto-reloading").equals("1");
                }
                if (feed.category.hasCategoryValue(context, "custom?hardware-acceleration")) {
                    parsedCategory.needsHardwareAcceleration = feed.category.getCategoryValue(context, "custom?hardware-acceleration").equals("1");
                }

                return parsedCategory;
            }
        }
    }

    public static class Entry extends YLCommonEntry {
        public String content;

        public Entry() {
            super();
            content = "";
        }
    }

    public YLCustomDetailJSON() {
        feed = new Feed();
    }
}
