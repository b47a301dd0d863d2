package li.yapp.sdk.model.gson.fragmented;

import android.content.Context;

import li.yapp.sdk.model.gson.YLCommonFeed;
import li.yapp.sdk.model.gson.YLEntry;

/**
 * One coupon: the feed carries the coupon's id, state categories and style, its first entry is
 * the coupon itself and the entries after it are information rows.
 */
public class YLCouponDetailJSON {

    public Feed feed;

    public YLCouponDetailJSON() {
        feed = new Feed();
    }

    public static class Feed extends YLCommonFeed<Entry> {
        public String icon;

        public transient YLCouponJSON.ParsedCategory parsedCategory;

        public Feed() {
            icon = "";
        }

        /**
         * Parsed on the first call and cached, as YLCouponJSON.Entry does.
         */
        public YLCouponJSON.ParsedCategory getParsedCategory(final Context context) {
            if (parsedCategory == null) {
                parsedCategory = new YLCouponJSON.ParsedCategory();
                parsedCategory.parse(context, category);
            }
            return parsedCategory;
        }
    }

    public static class Entry extends YLEntry {
        public transient YLCouponJSON.ParsedCategory parsedCategory;

        public YLCouponJSON.ParsedCategory getParsedCategory(final Context context) {
            if (parsedCategory == null) {
                parsedCategory = new YLCouponJSON.ParsedCategory();
                parsedCategory.parse(context, category);
            }
            return parsedCategory;
        }
    }
}
