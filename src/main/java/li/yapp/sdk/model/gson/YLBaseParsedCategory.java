/*
 * Holds the shared appearance values and fills them from a category list. parse reads each key
 * through YLCategoryList's appearance lookup and passes the field's current value as the fallback,
 * so a key that is missing or fails to parse leaves the field as it was. Subclasses call
 * super.parse first and then read their own keys.
 */
package li.yapp.sdk.model.gson;

import android.content.Context;
import android.graphics.Color;

/**
 * Colours and margin common to the screens' appearance categories. Colours are Android colour
 * ints; a missing or unparsable value keeps the default.
 */
public class YLBaseParsedCategory {
    public int background_color;
    public int title_color;
    public int margin;
    public int tint_color;
    public int tint_text_color;
    public int detail_title_color;
    public int detail_text_color;

    public YLBaseParsedCategory() {
        background_color = Color.WHITE;
        title_color = Color.BLACK;
        margin = 0;
        tint_color = Color.BLACK;
        tint_text_color = Color.WHITE;
        detail_title_color = Color.BLACK;
        detail_text_color = Color.DKGRAY;
    }

    /**
     * Each value keeps its present setting when its key is absent, so calling parse twice with
     * different lists lays the second over the first.
     */
    public void parse(Context context, YLCategoryList categories) {
        background_color = color(context, categories, "background-color", background_color);
        title_color = color(context, categories, "title-color", title_color);
        tint_color = color(context, categories, "tint-color", tint_color);
        tint_text_color = color(context, categories, "tint-text-color", tint_text_color);
        detail_title_color = color(context, categories, "detailtitle-color", detail_title_color);
        detail_text_color = color(context, categories, "detailtext-color", detail_text_color);
        if (categories.hasCategoryAppearance(context, "margin")) {
            try {
                // The term is trimmed before parsing: " 12 " gives 12, while "12px" throws and
                // margin stays as it was.
                margin = Integer.parseInt(categories.getCategoryAppearance(context, "margin").trim());
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB"; anything else raises
     * IllegalArgumentException and the fallback is returned.
     */
    private static int color(Context context, YLCategoryList categories, String key, int fallback) {
        if (categories.hasCategoryAppearance(context, key)) {
            try {
                return Color.parseColor(categories.getCategoryAppearance(context, key));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return fallback;
    }
}
