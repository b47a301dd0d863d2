/*
 * Holds layout settings that Gson reads from hyphenated JSON keys: columns, tile count, margins,
 * padding, colors, alignment, font size and corner radius. Its two color getters turn the color
 * strings into Android ARGB ints through parseColor.
 */
package li.yapp.sdk.model.gson;

import android.graphics.Color;

import com.google.gson.annotations.SerializedName;

public class YLAppearance {

    @SerializedName("column-number")
    public int columnNumber;

    @SerializedName("max-tile-number")
    public int maxTileNumber;

    public int radius;

    public YLMargin margin;

    @SerializedName("background-color")
    public String backgroundColor;

    @SerializedName("text-color")
    public String textColor;

    @SerializedName("content-align")
    public int contentAlign;

    @SerializedName("text-font-size")
    public int textFontSize;

    public YLMargin padding;

    @SerializedName("corner-radius")
    public int cornerRadius;

    /**
     * When Gson builds the object it runs this no-arg constructor, so any key missing from the
     * JSON keeps these values. Empty color strings then resolve to 0, and the margins are non-null
     * all-zero objects.
     */
    public YLAppearance(){
        columnNumber = 0;
        maxTileNumber = 0;
        radius = 0;
        margin = new YLMargin();
        backgroundColor = "";
        textColor = "";
        contentAlign = 0;
        textFontSize = 0;
        padding = new YLMargin();
        cornerRadius = 0;
    }

    public int getBackgroundColorAsAndroidColor() {
        return parseColor(this.backgroundColor);
    }

    public int getTextColorAsAndroidColor() {
        return parseColor(this.textColor);
    }

    /**
     * A string of length 0 or 1 skips parsing, and anything Color.parseColor rejects is caught.
     * Both cases return 0, a fully transparent color, so bad non-null color text yields 0 instead
     * of an exception. For example "#ff0000" gives opaque red, while "" and "red-ish" give 0.
     */
    public int parseColor(final String color) {
        if (color.length() > 1) {
            try {
                return Color.parseColor(color);
            } catch (IllegalArgumentException ignored) {}
        }
        return 0;
    }

}
