/*
 * Answers key lookups over the list's categories by turning each scheme into a short key and
 * mapping it to the category's term. The map is built once, on the first lookup, and reused after
 * that.
 */
package li.yapp.sdk.model.gson;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The categories of a feed or an entry. Values have schemes ending in "/ns/<key>" (for example
 * ".../ns/notification?type"), appearances have the URL fragment "!/appearance?<key>".
 */
public class YLCategoryList extends ArrayList<YLCategory> {
    private static final String VALUE_PREFIX = "/ns/";
    private static final String APPEARANCE_PREFIX = "#!/appearance?";

    /** key ("notification?type", "appearance?margin") to term, built on first lookup */
    public transient Map<String, String> cacheCategory;

    /**
     * Appearance schemes are tested before value schemes, and lastIndexOf takes the last match. A
     * later category with the same key replaces an earlier term. Entries added after the first
     * lookup are not seen unless cacheCategory is set back to null.
     */
    private Map<String, String> categories() {
        if (cacheCategory == null) {
            cacheCategory = new HashMap<>();
            for (YLCategory category : this) {
                if (category == null || category._scheme == null || category._term == null) continue;
                String scheme = category._scheme;
                int appearance = scheme.lastIndexOf(APPEARANCE_PREFIX);
                int value = scheme.lastIndexOf(VALUE_PREFIX);
                if (appearance >= 0) {
                    // The offset of 3 skips "#!/", so ".../#!/appearance?margin" gives the key
                    // "appearance?margin", which is the form the appearance getters prepend.
                    cacheCategory.put(scheme.substring(appearance + 3), category._term);
                } else if (value >= 0) {
                    cacheCategory.put(scheme.substring(value + VALUE_PREFIX.length()), category._term);
                }
            }
        }
        return cacheCategory;
    }

    public boolean hasCategoryValue(Context context, String key) {
        return categories().containsKey(key);
    }

    public String getCategoryValue(Context context, String key) {
        return categories().get(key);
    }

    public boolean hasCategoryAppearance(Context context, String key) {
        return categories().containsKey("appearance?" + key);
    }

    public String getCategoryAppearance(Context context, String key) {
        return categories().get("appearance?" + key);
    }
}
