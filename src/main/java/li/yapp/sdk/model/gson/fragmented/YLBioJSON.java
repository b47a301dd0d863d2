/*
 * Bio page model: Gson fills a feed of entries that may nest further entries and carry video,
 * carousel and device settings. Each entry's category list is turned once into a
 * CategoryAppearance and cached on the entry. Margins are scaled to screen density, and unset
 * colors and sizes come from the theme's default TextView. getViewType then combines that cached
 * appearance with the entry's text, image, video and link state to pick one of four layout types.
 * Appearances must therefore be generated, for example by Feed.generateEntryCategoryAppearance,
 * before view types are requested.
 */
package li.yapp.sdk.model.gson.fragmented;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.model.YLAnalytics;
import li.yapp.sdk.model.gson.YLCommonJSON;
import li.yapp.sdk.model.gson.YLContent;
import li.yapp.sdk.model.gson.YLEntry;
import li.yapp.sdk.model.gson.YLFeed;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.YLVideo;
import li.yapp.sdk.util.YLStringUtil;

public class YLBioJSON extends YLCommonJSON {
    public Feed feed;

    public YLBioJSON() {
        feed = new Feed();
    }

    /**
     * The signature is the updated date's Date.toString text, so feeds with the same updated time
     * give equal signatures; feed.updated must be set.
     */
    @Override
    public String signature() {
        return feed.updated.toString();
    }

    public static class Entry extends YLEntry {

        /**
         * Values returned by getViewType: countdown wins over the others and ELSE is the fallback.
         */
        public static final int IMAGE_TYPE_ELSE = 0;
        public static final int IMAGE_TYPE_IMAGE_ONLY = 1;
        public static final int IMAGE_TYPE_TEXT_ONLY = 2;
        public static final int IMAGE_TYPE_COUNTDOWN = 3;

        public String published;
        public YLVideo video;
        @SerializedName("expiration-date") public String expiration_date;
        @SerializedName("summary-used") public String summary_used;
        /**
         * Child entries of the same type. Feed.generateEntryCategoryAppearance does not visit
         * them, so their appearance is built only when getCategoryAppearance is called on them.
         */
        public List<Entry> entry;

        public CarouselAppearance appearance;

        // 遅延処理で代入するのでGsonでパースさせない
        public transient Boolean isCarouselAutoScroll;
        /**
         * Held only in memory, so an entry parsed again starts at position 0 with offset 0.
         */
        public transient int carouselScrollPosition;
        public transient int carouselScrollOffset;
        public transient String searchText;
        /**
         * Unlike the fields just above it, this one is not transient, so Gson reads it from the
         * JSON.
         */
        public String placeholder;

        public Entry() {
            super();
            published = "";
            video = new YLVideo();
            expiration_date = "";
            summary_used = "";
            entry = new ArrayList<>();
            appearance = new CarouselAppearance();
            isCarouselAutoScroll = null;
            carouselScrollPosition = 0;
            carouselScrollOffset = 0;
            searchText = "";
            placeholder = "";
        }

        /**
         * Cache for generateCategoryAppearance. null means not generated yet; once set it is never
         * rebuilt, even for a different context.
         */
        private transient CategoryAppearance categoryAppearance = null;

        /**
         * カテゴリに付属するCSSを実際に使用するためのデータ化/デフォルト値を補完してCategoryAppearanceを返す
         */
        public CategoryAppearance getCategoryAppearance(final Context context) {
            // Generation runs only on the first successful call; later calls return the cached
            // object.
            generateCategoryAppearance(context);
            return categoryAppearance;
        }

        // 一度生成したら再利用する
        private
        void generateCategoryAppearance(final Context context) {
            if (categoryAppearance != null) {
                return;
            }

            // Density scales margin, padding and border width. The throwaway TextView supplies the
            // theme's default text color and its text size in pixels, used for any color or size
            // the categories leave out.
            float density = YLApplication.getDensity(context);
            TextView tmpView = new TextView(context);
            int primaryTextColor = tmpView.getTextColors().getDefaultColor();
            float primaryFontSize = tmpView.getTextSize();

            CategoryAppearance res = new CategoryAppearance();
            // Margin, padding and border width become int arrays through
            // cssPositionToAndroidPosition; when a key is absent its field stays an empty array.
            if (category.hasCategoryAppearance(context, "margin")) {
                res.margin =
                        YLStringUtil.cssPositionToAndroidPosition(category.getCategoryAppearance(context, "margin"), density);
            }
            if (category.hasCategoryAppearance(context, "padding")) {
                res.padding =
                        YLStringUtil.cssPositionToAndroidPosition(category.getCategoryAppearance(context, "padding"), density);
            }
            if (category.hasCategoryAppearance(context, "border-width")) {
                res.border_width =
                        YLStringUtil.cssPositionToAndroidPosition(category.getCategoryAppearance(context, "border-width"), density);
            }
            // Color.parseColor throws IllegalArgumentException for text it cannot read, which ends
            // generation without caching a result.
            if (category.hasCategoryAppearance(context, "border-color")) {
                res.border_color = Color.parseColor(category.getCategoryAppearance(context, "border-color"));
            }
            if (category.hasCategoryAppearance(context, "text-color")) {
                res.text_color = Color.parseColor(category.getCategoryAppearance(context, "text-color"));
            } else {
                res.text_color = primaryTextColor;
            }
            if (category.hasCategoryAppearance(context, "text-font-size")) {
                // An explicit font size is parsed as given, while the fallback is the TextView
                // size in pixels.
                res.text_font_size = Float.parseFloat(category.getCategoryAppearance(context, "text-font-size"));
            } else {
                res.text_font_size = primaryFontSize;
            }
            if (category.hasCategoryAppearance(context, "text-align")) {
                // Codes 0, 1 and 2 map to left, center and right. Any other number is kept in
                // text_align but still laid out left-aligned: "1" gives Gravity.CENTER and "7"
                // gives START with CENTER_VERTICAL. A non-numeric value throws
                // NumberFormatException.
                res.text_align = Integer.parseInt(category.getCategoryAppearance(context, "text-align"));
                if (res.text_align == CategoryAppearance.TEXT_ALIGN_LEFT) {
                    res.text_gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                } else if (res.text_align == CategoryAppearance.TEXT_ALIGN_CENTER) {
                    res.text_gravity = Gravity.CENTER;
                } else if (res.text_align == CategoryAppearance.TEXT_ALIGN_RIGHT) {
                    res.text_gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                } else {
                    res.text_gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                }
            } else {
                // Without the key, text_align stays -1 and the gravity is left-aligned with
                // vertical centering.
                res.text_gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            }
            if (category.hasCategoryAppearance(context, "detailtext-color")) {
                res.detailtext_color = Color.parseColor(category.getCategoryAppearance(context, "detailtext-color"));
            } else {
                res.detailtext_color = primaryTextColor;
            }
            if (category.hasCategoryAppearance(context, "detailtext-font-size")) {
                // Float.parseFloat is used here, so a decimal such as "12.5" is accepted, as with
                // text-font-size.
                res.detailtext_font_size = Float.parseFloat(category.getCategoryAppearance(context, "detailtext-font-size"));
            } else {
                res.detailtext_font_size = primaryFontSize;
            }
            if (category.hasCategoryAppearance(context, "detailtext-align")) {
                // Same code-to-gravity mapping as text-align.
                res.detailtext_align = Integer.parseInt(category.getCategoryAppearance(context, "detailtext-align"));
                if (res.detailtext_align == CategoryAppearance.TEXT_ALIGN_LEFT) {
                    res.detailtext_gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                } else if (res.detailtext_align == CategoryAppearance.TEXT_ALIGN_CENTER) {
                    res.detailtext_gravity = Gravity.CENTER;
                } else if (res.detailtext_align == CategoryAppearance.TEXT_ALIGN_RIGHT) {
                    res.detailtext_gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                } else {
                    res.detailtext_gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                }
            } else {
                res.detailtext_gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            }
            // A missing fraction means 1. getViewType picks the image-only or text-only layout
            // only when this is exactly 1f.
            if (category.hasCategoryAppearance(context, "primary-column-width-fraction")) {
                res.primary_column_width_fraction = Float.parseFloat(category.getCategoryAppearance(context, "primary-column-width-fraction"));
            } else {
                res.primary_column_width_fraction = 1f;
            }
            if (category.hasCategoryAppearance(context, "width-fraction")) {
                res.width_fraction = Float.parseFloat(category.getCategoryAppearance(context, "width-fraction"));
            } else {
                res.width_fraction = 1f;
            }
            if (category.hasCategoryAppearance(context, "background-color")) {
                res.background_color = Color.parseColor(category.getCategoryAppearance(context, "background-color"));
            } else {
                // With no background color the cell is transparent; border_color has no such
                // fallback and stays 0 from the constructor.
                res.background_color = Color.TRANSPARENT;
            }
            if (category.hasCategoryAppearance(context, "accessorytext-color")) {
                res.accessorytext_color = Color.parseColor(category.getCategoryAppearance(context, "accessorytext-color"));
            } else {
                res.accessorytext_color = primaryTextColor;
            }
            if (category.hasCategoryAppearance(context, "accessorytext-font-size")) {
                res.accessorytext_font_size = Float.parseFloat(category.getCategoryAppearance(context, "accessorytext-font-size"));
            } else {
                res.accessorytext_font_size = primaryFontSize;
            }
            if (category.hasCategoryAppearance(context, "accessorytext-align")) {
                // Same code-to-gravity mapping again, stored in accessoryext_gravity.
                res.accessorytext_align = Integer.parseInt(category.getCategoryAppearance(context, "accessorytext-align"));
                if (res.accessorytext_align == CategoryAppearance.TEXT_ALIGN_LEFT) {
                    res.accessoryext_gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                } else if (res.accessorytext_align == CategoryAppearance.TEXT_ALIGN_CENTER) {
                    res.accessoryext_gravity = Gravity.CENTER;
                } else if (res.accessorytext_align == CategoryAppearance.TEXT_ALIGN_RIGHT) {
                    res.accessoryext_gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                } else {
                    res.accessoryext_gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                }
            } else {
                res.accessoryext_gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            }
            if (category.hasCategoryAppearance(context, "background-repeat")) {
                // Without the key, background_repeat keeps the constructor value 1.
                res.background_repeat = Integer.parseInt(category.getCategoryAppearance(context, "background-repeat"));
            }

            // Assigned only after every key is read, so a failure part way through leaves no
            // half-built cache and the next call tries again.
            categoryAppearance = res;
        }

        @Override
        public boolean hasText() {
            if (super.hasText()) {
                return true;
            } else {
                if (published != null && !published.isEmpty()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Uses the cached URL from getContentImageUrl, which is "" when the content is not an
         * image.
         */
        public boolean hasImage() {
            return getContentImageUrl() != null && !getContentImageUrl().isEmpty();
        }
        public boolean hasVideo() {
            return video != null && video._src != null && !video._src.isEmpty();
        }
        /**
         * Counts only a link whose _type starts with "image/" and whose href is non-empty.
         */
        public boolean hasImageLink() {
            YLLink link = findImageLink();
            return link != null && link._href != null && !link._href.isEmpty();
        }
        public boolean isSearchBar() {
            // Exact match on cell_type, which defaults to "".
            return cell_type.equals("searchbar");
        }

        public int getViewType() {
            // Resolves and caches the content image URL before the checks below read it.
            getContentImageUrl();
            // categoryAppearance must already be generated: this reads the cache directly and does
            // not build it.
            float row2ratio = categoryAppearance.primary_column_width_fraction;
            // A countdown cell wins regardless of any other content.
            if (cell_type.equals("countdown")) {
                return IMAGE_TYPE_COUNTDOWN;
            } else if ((hasImage() || hasVideo()) && row2ratio == 1f && !hasText() && !hasImageLink() && !isSearchBar()) {
                return IMAGE_TYPE_IMAGE_ONLY;
            } else if (hasText() && !hasImage() && !hasVideo() && !hasImageLink() && row2ratio == 1f && !isSearchBar()) {
                return IMAGE_TYPE_TEXT_ONLY;
            }
            return IMAGE_TYPE_ELSE;
        }


        /**
         * Resolved style for one entry. -1, 0 and empty arrays are the unset values before
         * generateCategoryAppearance fills them in, and the gravity fields hold Android Gravity
         * flags.
         */
        public static class CategoryAppearance {
            /**
             * Align codes expected in the text-align, detailtext-align and accessorytext-align
             * category values.
             */
            public static int TEXT_ALIGN_LEFT = 0;
            public static int TEXT_ALIGN_CENTER = 1;
            public static int TEXT_ALIGN_RIGHT = 2;

            public int[] margin;
            public int[] padding;
            public int[] border_width;
            public int border_color;
            public int text_color;
            public float text_font_size;
            public int text_align;
            public int detailtext_color;
            public float detailtext_font_size;
            public int detailtext_align;
            public float primary_column_width_fraction;
            public float width_fraction;
            public int background_color;
            public float accessorytext_font_size;
            public int accessorytext_align;
            public int accessorytext_color;
            public int text_gravity;
            public int detailtext_gravity;
            public int accessoryext_gravity;
            public int background_repeat;

            public CategoryAppearance() {
                margin = new int[0];
                padding = new int[0];
                border_width = new int[0];
                border_color = 0;
                text_color = 0;
                text_font_size = -1f;
                text_align = -1;
                detailtext_color = 0;
                detailtext_font_size = -1f;
                detailtext_align = -1;
                primary_column_width_fraction = -1f;
                width_fraction = -1f;
                background_color = 0;
                accessorytext_font_size  = -1f;
                accessorytext_align = -1;
                accessorytext_color = 0;
                text_gravity = -1;
                detailtext_gravity = -1;
                accessoryext_gravity = -1;
                background_repeat = 1;
            }
        }

        /**
         * When Gson builds the object it runs this constructor, so keys missing from the JSON keep
         * these defaults, such as an auto-scroll interval of 5 and a null background.
         */
        public static class CarouselAppearance {
            public int loop;
            public int paging;
            @SerializedName("vertical-align") public int vertical_align;
            @SerializedName("auto-scroll") public int auto_scroll;
            @SerializedName("auto-scroll-time-interval") public int auto_scroll_time_interval;
            public CarouselBackground background;

            public CarouselAppearance() {
                loop = 0;
                paging = 0;
                vertical_align = 0;
                auto_scroll = 0;
                auto_scroll_time_interval = 5;
                background = null;
            }
        }

        /**
         * The default color "#00000000" is fully transparent in #AARRGGBB form; image stays null
         * when not given.
         */
        public static class CarouselBackground {
            public String color; // #ffffffff表記
            public int repeat;
            public YLContent image;
            public CarouselBackground() {
                color = "#00000000";
                repeat = 0;
                image = null;
            }

            /**
             * Parses color on every call; text that Color.parseColor cannot read makes it throw
             * IllegalArgumentException.
             */
            public int getColor() {
                return Color.parseColor(color);
            }
        }
    }

    /**
     * Settings for the device while the page shows: brightness 0 to 100, or -1 to leave it alone.
     */
    public static class Device {
        public int brightness = -1;
    }

    public static class Feed extends YLFeed<Entry> {
        public String icon;
        public YLAnalytics.YLAnalyticsEvent analytics;
        public Device device;

        /**
         * When Gson builds the object it runs this constructor, so a feed without a device key
         * still gets a Device with brightness -1.
         */
        public Feed() {
            super();
            device = new Device();
        }

        /**
         * Fills the cache of each top-level entry so getViewType can run on them. In the loop
         * header the right-hand entry is the inherited list field, since the loop variable is not
         * yet in scope there.
         */
        public void generateEntryCategoryAppearance(final Context context) {
            for (Entry entry : entry) {
                entry.generateCategoryAppearance(context);
            }
        }
    }

}
