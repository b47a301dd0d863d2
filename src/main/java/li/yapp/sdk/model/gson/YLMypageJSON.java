/*
 * Maps the points card page feed; its blur style is read from the feed's categories the first time
 * it is asked for.
 */
package li.yapp.sdk.model.gson;

import android.content.Context;

/**
 * The points card page: two entries whose content is the URL of each side.
 */
public class YLMypageJSON {
    public Feed feed = new Feed();

    public static class Feed extends YLCommonFeed<YLEntry> {
        private transient ParsedCategory parsedCategory;

        /**
         * Parsed once and cached in a transient field. A value that is not an integer, such as
         * "2.0", leaves the style at -1, so no blur.
         */
        public ParsedCategory getParsedCategory(Context context) {
            if (parsedCategory == null) {
                parsedCategory = new ParsedCategory();
                if (category.hasCategoryValue(context, "mypage?blur-effect-style")) {
                    try {
                        parsedCategory.mypage_blur_effect_style =
                                Integer.parseInt(category.getCategoryValue(context, "mypage?blur-effect-style"));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            return parsedCategory;
        }
    }

    public static class ParsedCategory {
        /** 0 light, 1 dark, 2 darker; below 0 no blur */
        public int mypage_blur_effect_style = -1;
    }
}
