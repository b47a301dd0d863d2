/*
 * Maps one stamp card. The feed holds the card's header, footer and appearance, and each entry is
 * a stamp cell with three images and an analytics event. signature() uses only the update time.
 */
package li.yapp.sdk.model.gson.fragmented;

import java.util.ArrayList;
import java.util.List;

import li.yapp.sdk.model.YLAnalytics;
import li.yapp.sdk.model.gson.YLAppearance;
import li.yapp.sdk.model.gson.YLCommonJSON;
import li.yapp.sdk.model.gson.YLContent;
import li.yapp.sdk.model.gson.YLEntry;
import li.yapp.sdk.model.gson.YLFeed;
import li.yapp.sdk.model.gson.YLLink;

/**
 * One stamp card: a header (notice and a link to the prizes), a footer that opens the code
 * reader, and a cell for each stamp with its background, stamp and badge images.
 */
public class YLStampcardJSON extends YLCommonJSON {

    public Feed feed = new Feed();

    @Override
    public String signature() {
        // Requires feed.updated to be set; a null time throws here.
        return feed.updated.toString();
    }

    public static class Feed extends YLFeed<Entry> {
        /**
         * The header and footer have no default and stay null when they are absent.
         */
        public Header header;
        public Footer footer;
        public YLAppearance appearance = new YLAppearance();
    }

    public static class Header {
        public String title = "";
        public String summary = "";
        public List<YLLink> link = new ArrayList<>();
        public YLAppearance appearance = new YLAppearance();
        public YLContent content = new YLContent();
    }

    public static class Footer {
        public String title = "";
        public YLAppearance appearance = new YLAppearance();
        public YLContent content = new YLContent();
    }

    public static class Entry extends YLEntry {
        /**
         * Each image defaults to an empty one, with an empty type and source and a size of 0 by 0.
         */
        public Images image = new Images();
        /**
         * Has no default, so it is null when the entry carries none.
         */
        public YLAnalytics.YLAnalyticsEvent analytics;
    }

    public static class Images {
        public Image background = new Image();
        public Image stamp = new Image();
        public Image badge = new Image();
    }

    public static class Image {
        public String _type = "";
        public String _src = "";
        public Size size = new Size();
    }

    public static class Size {
        /**
         * Both stay 0 when no size is given.
         */
        public int width;
        public int height;
    }
}
