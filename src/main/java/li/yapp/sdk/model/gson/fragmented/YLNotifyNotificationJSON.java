/*
 * Notification feed model with two lookups: by exact entry id, and by the fourth colon-separated
 * segment of the id. Each Entry also offers a view of its category settings that is parsed once
 * and cached on the entry. The cache field is transient, so serialization skips it. Parsing scales
 * a space-separated transform list by screen density and sets a pull flag from the notification
 * type value.
 */
package li.yapp.sdk.model.gson.fragmented;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.model.gson.YLCommonFeed;
import li.yapp.sdk.model.gson.YLEntry;

public class YLNotifyNotificationJSON {
  public Feed feed = new Feed();

  /**
   * Returns the first entry in feed order whose id matches exactly, or null when none does; every
   * entry id must be non-null.
   */
  public Entry findById(String id) {
    for (Entry entry : feed.entry) {
      if (entry.id.equals(id)) return entry;
    }
    return null;
  }

  public List<Entry> findByNumber(String number) {
    List<Entry> results = new ArrayList<>();
    for (Entry entry : feed.entry) {
      // For example, an id "a:b:c:42:x" splits into five parts, ids[3] is "42", so
      // findByNumber("42") includes that entry.
      String[] ids = entry.id.split(":");
      // Ids with fewer than four segments never match; the result keeps feed order and is an empty
      // list when nothing matches.
      if (ids.length > 3 && number.equals(ids[3]))
        results.add(entry);
    }
    return results;
  }

  public static class Feed extends YLCommonFeed<Entry> {}

  public static class Entry extends YLEntry {
    private transient ParsedCategory parsedCategory = null;

    /**
     * The context is used only on the first call; later calls return the cached result whatever
     * context is passed.
     */
    public ParsedCategory getParsedCategory(Context context) {
      if (parsedCategory == null)
        parsedCategory = ParsedCategory.parse(context, this);
      return parsedCategory;
    }

    public static class ParsedCategory {
      public int[] transform = {0, 0, 0, 0, 0, 0};
      public boolean isPull = false;
      public static ParsedCategory parse(Context context, Entry entry) {
        ParsedCategory parsedCategory = new ParsedCategory();
        float density = YLApplication.getDensity(context);

        if(entry.category.hasCategoryAppearance(context, "transform")) {
          String tmp = entry.category.getCategoryAppearance(context, "transform");
          String[] tmpArr = tmp.split(" ");
          // Only the first six tokens are used and missing ones stay 0; for example, "10 20" at
          // density 2.0 gives {20, 40, 0, 0, 0, 0}.
          for(int i = 0; i < tmpArr.length && i < parsedCategory.transform.length; i++) {
            try {
              // A non-integer token leaves its slot at 0; the cast truncates, so "3" at density
              // 1.5 gives 4.
              parsedCategory.transform[i] = (int)(Integer.parseInt(tmpArr[i]) * density);
            }
            catch(NumberFormatException e) {
              // PASS
            }
          }
        }

        // isPull stays false unless the value is exactly "pull".
        if(entry.category.hasCategoryValue(context, "notification?type")) {
          parsedCategory.isPull = entry.category.getCategoryValue(context, "notification?type").equals("pull");
        }

        return parsedCategory;
      }
    }
  }

}
