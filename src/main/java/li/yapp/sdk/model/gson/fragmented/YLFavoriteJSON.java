/*
 * Maps the favourites feed and derives each card's look from category appearances. The feed and
 * each entry parse their categories lazily, on the first getParsedCategory call, and keep the
 * result. ParsedEntryCategory builds on the base colours and margin, adds corner, border, font and
 * padding values, and scales lengths by the screen density. signature() joins the update time and
 * the entry count, so a fresh copy counts as changed when either of them differs.
 */
package li.yapp.sdk.model.gson.fragmented;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.model.gson.YLBaseParsedCategory;
import li.yapp.sdk.model.gson.YLCategoryList;
import li.yapp.sdk.model.gson.YLCommonJSON;
import li.yapp.sdk.model.gson.YLContent;
import li.yapp.sdk.model.gson.YLEntry;
import li.yapp.sdk.model.gson.YLFeed;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.util.YLStringUtil;

/**
 * The favourites feed: cards with an image, title and summary, each with a toolbar of actions.
 */
public class YLFavoriteJSON extends YLCommonJSON {

  public Feed feed = new Feed();

  @Override
  public String signature() {
    // String.valueOf turns a null update time into "null" instead of throwing. A feed with the
    // same update time but 3 entries instead of 4 gives a different signature.
    return String.valueOf(feed.updated) + feed.entry.size();
  }

  public static class Feed extends YLFeed<Entry> {
    private transient ParsedFeedCategory parsedCategory = null;

    /**
     * The result is kept after the first call, so a later context or a change to the categories
     * does not cause a reparse.
     */
    public ParsedFeedCategory getParsedCategory(Context context) {
      if (parsedCategory == null) {
        parsedCategory = new ParsedFeedCategory();
        parsedCategory.parse(context, category);
      }
      return parsedCategory;
    }
  }

  public static class Entry extends YLEntry {
    /**
     * Defaults to an empty list, so an entry without toolbar data has no actions rather than null.
     */
    public List<Toolbar> toolbar = new ArrayList<>();

    private transient ParsedEntryCategory parsedCategory = null;

    /** One cell layout serves every card. */
    public int getViewType() {
      return 0;
    }

    public ParsedEntryCategory getParsedCategory(Context context) {
      if (parsedCategory == null) {
        parsedCategory = new ParsedEntryCategory();
        parsedCategory.parse(context, category);
      }
      return parsedCategory;
    }
  }

  public static class Toolbar {
    public YLContent content = new YLContent();
    public List<YLLink> link = new ArrayList<>();
  }

  public static class ParsedFeedCategory extends YLBaseParsedCategory {}

  /**
   * A card's look. Sizes in the feed are in dp (font sizes in sp) and are turned into pixels here.
   */
  public static class ParsedEntryCategory extends YLBaseParsedCategory {
    public float corner_radius = 0;
    public int border_width = 0;
    public int border_color = Color.LTGRAY;
    public float title_font_size = 14;
    public float detail_text_font_size = 12;
    /**
     * Four values, all zero unless a "padding" appearance is present.
     */
    public int[] padding = {0, 0, 0, 0};

    @Override
    public void parse(Context context, YLCategoryList categories) {
      super.parse(context, categories);
      float density = YLApplication.getDensity(context);
      // Unlike the base class, these parses are not guarded, so a malformed number or colour
      // throws out of parse.
      if (categories.hasCategoryAppearance(context, "corner-radius")) {
        // A radius of "4" at density 2 becomes 8.0 pixels.
        corner_radius = Float.parseFloat(categories.getCategoryAppearance(context, "corner-radius")) * density;
      }
      if (categories.hasCategoryAppearance(context, "border-width")) {
        // The result is truncated to an int: "1.5" at density 3 gives 4.5 and then 4 pixels.
        border_width = (int) (Float.parseFloat(categories.getCategoryAppearance(context, "border-width")) * density);
      }
      if (categories.hasCategoryAppearance(context, "border-color")) {
        border_color = Color.parseColor(categories.getCategoryAppearance(context, "border-color"));
      }
      if (categories.hasCategoryAppearance(context, "title-font-size")) {
        // Font sizes stay in sp and are not multiplied by density.
        title_font_size = Float.parseFloat(categories.getCategoryAppearance(context, "title-font-size"));
      }
      if (categories.hasCategoryAppearance(context, "detailtext-font-size")) {
        detail_text_font_size = Float.parseFloat(categories.getCategoryAppearance(context, "detailtext-font-size"));
      }
      if (categories.hasCategoryAppearance(context, "padding")) {
        // The padding conversion, density included, is left to YLStringUtil.
        padding = YLStringUtil.cssPositionToAndroidPosition(categories.getCategoryAppearance(context, "padding"), density);
      }
    }
  }
}
