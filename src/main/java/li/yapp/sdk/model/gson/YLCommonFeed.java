/*
 * Generic feed model that Gson fills with a list of typed entries plus feed metadata;
 * updateComparison tells whether another feed carries a different updated time.
 */
package li.yapp.sdk.model.gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class YLCommonFeed<T extends YLCommonEntry> {
    public List<T> entry;

    public String id;
    public Date updated;
    public String title;
    public String subtitle;
    public List<YLLink> link;
    public List<YLContributor> contributor;
    public YLCategoryList category;

    public boolean is_welcome;

    /**
     * id, updated and title stay null unless the JSON supplies them.
     */
    public YLCommonFeed () {
        entry = new ArrayList<>();
        category = new YLCategoryList();
        subtitle = "";
        link = new ArrayList<>();
        contributor = new ArrayList<>();

        is_welcome = false;
    }

    /**
     * Returns true only when both feeds have an updated date and the two differ. A null argument
     * or a missing date on either side gives false, so an undated feed never counts as changed.
     */
    public
    boolean updateComparison(YLCommonFeed feed) {
        if (updated == null || feed == null) {
            return false;
        }
        if (feed.updated == null) {
            return false;
        }
        return updated.compareTo(feed.updated) != 0;
    }
}
