/*
 * Coupon feed model: each entry lazily turns its category list into a ParsedCategory with
 * availability, expiry, use count, registration and used-state fields. CouponStyle reads a bitmask
 * of display options from the first category whose scheme ends in "/#!/coupon?style". Parsing
 * needs a Context and happens on the first getParsedCategory call.
 */
package li.yapp.sdk.model.gson.fragmented;

import android.content.Context;

import java.util.List;

import li.yapp.sdk.model.gson.YLBaseParsedCategory;
import li.yapp.sdk.model.gson.YLCategory;
import li.yapp.sdk.model.gson.YLCategoryList;
import li.yapp.sdk.model.gson.YLCommonFeed;
import li.yapp.sdk.model.gson.YLEntry;
import li.yapp.sdk.util.YLISO8601Date;

public class YLCouponJSON {

    public Feed feed;

    public YLCouponJSON() {
        feed = new Feed();
    }

    /**
     * Bit flags combined in one int, so a single style value can switch on several options at
     * once.
     */
    public static class CouponStyle {
        public static final int STYLE_ACTION = 1; // 01W
        public static final int STYLE_USE = 2; // 02W
        public static final int STYLE_FAVORITE = 4; // 04W
        public static final int STYLE_CURRENT_LOCATION = 8; // 08W
        public static final int STYLE_SIDE_SLIDE = 16; // 10W

        private int style;

        public CouponStyle() {
            style = 0;
        }

        /**
         * Scans in order and uses only the first matching category. With no match, or a
         * non-numeric term, the style stays 0 and has returns false for every flag.
         */
        public static
        CouponStyle getStyleFromCategories(List<YLCategory> categories) {
            CouponStyle style = new CouponStyle();
            for (YLCategory category : categories) {
                if (category._scheme.endsWith("/#!/coupon?style")) {
                    style.update(category._term);
                    break;
                }
            }
            return style;
        }

        /**
         * Any parse failure, including a null term, is swallowed and leaves the previous style in
         * place.
         */
        public void update(final String term) {
            try {
                update(Integer.parseInt(term));
            } catch (Exception ignore) {}
        }

        /**
         * Keeps only the low 8 bits, so 257 becomes 1.
         */
        public void update(final int src) {
            this.style = src & 0xff;
        }

        /**
         * True when any bit of _style is set in the stored mask. With a stored 5 (ACTION and
         * FAVORITE), has(STYLE_FAVORITE) computes 4 & 5 = 4, true, while has(STYLE_USE) computes 2
         * & 5 = 0, false.
         */
        public boolean has(final int _style) {
            return (_style & this.style & 0xff) > 0;
        }
    }

    public static class Feed extends YLCommonFeed<Entry> {
        public String icon;

        public Feed () {
            icon = "";
        }
    }

    public static class Entry extends YLEntry {
        /**
         * transient, so Gson neither reads nor writes it.
         */
        public transient ParsedCategory parsedCategory;

        public Entry() {
            parsedCategory = null;
        }

        /**
         * Parses once and caches the result, so the first caller's context decides it and later
         * category changes are not reflected. The cache is assigned before parse runs, so if parse
         * throws, later calls return the partly filled object.
         */
        public ParsedCategory getParsedCategory(final Context context) {
            if (parsedCategory == null) {
                parsedCategory = new ParsedCategory();
                parsedCategory.parse(context, category);
            }
            return parsedCategory;
        }
    }

    public static class ParsedCategory extends YLBaseParsedCategory {
        // coupon関連
        public boolean available;
        public YLISO8601Date expiration;
        public int consumable;
        public boolean registration_required;
        public boolean used;
        public Long lastuseddate;

        public CouponStyle style;

        /**
         * -1 for consumable and null for the dates mark values not given in the categories.
         */
        public ParsedCategory() {
            super();
            available = false;
            expiration = null;
            consumable = -1;
            registration_required = false;
            style = new CouponStyle();
            used = false;
            lastuseddate = null;
        }

        @Override
        public void parse(Context context, YLCategoryList categories) {
            // Base fields are parsed first, then the coupon keys. Each key is read only if
            // present, so absent keys keep the constructor defaults.
            super.parse(context, categories);

            if (categories.hasCategoryValue(context, "coupon?available")) {
                // Only the exact string "1" counts as true; "true" or "01" give false. The same
                // rule applies to registration-required and used.
                available = categories.getCategoryValue(context, "coupon?available").equals("1");
            }
            if (categories.hasCategoryValue(context, "coupon?expiration")) {
                expiration = YLISO8601Date.parse(categories.getCategoryValue(context, "coupon?expiration"));
            }
            if (categories.hasCategoryValue(context, "coupon?consumable")) {
                // A non-numeric value throws NumberFormatException out of parse.
                consumable = Integer.parseInt(categories.getCategoryValue(context, "coupon?consumable"));
            }
            if (categories.hasCategoryValue(context, "coupon?registration-required")) {
                registration_required = categories.getCategoryValue(context, "coupon?registration-required").equals("1");
            }
            if (categories.hasCategoryValue(context, "coupon?used")) {
                used = categories.getCategoryValue(context, "coupon?used").equals("1");
            }
            if (categories.hasCategoryValue(context, "coupon?used-date")) {
                // Stores the parsed date's getTime() value rather than the date object.
                lastuseddate = YLISO8601Date.parse(categories.getCategoryValue(context, "coupon?used-date")).getDate().getTime();
            }
        }
    }
}
