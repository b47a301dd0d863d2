/*
 * Base entry model shared by the feed types: Gson fills the id, title, updated, summary,
 * cell-type, link and category fields. Helpers then pick links from the link list by MIME type.
 * makeFakeEntry builds an entry in code that carries just one link and the current time, so a bare
 * URL can be handled like a parsed entry.
 */
package li.yapp.sdk.model.gson;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import li.yapp.sdk.util.YLGsonUtil;

public class YLCommonEntry {
    private static final String TAG = YLCommonEntry.class.getSimpleName();

    public String id;
    public String title;
    public
    Date updated;
    public String summary;
    @SerializedName("cell-type") public String cell_type;
    public List<YLLink> link;
    public YLCategoryList category;

    /**
     * Defaults avoid nulls for keys absent from the JSON, but updated is left null, so code
     * reading it must handle a missing date.
     */
    public
    YLCommonEntry () {
        id = "";
        title = "";
        summary = "";
        cell_type = "";
        link = new ArrayList<>();
        category = new YLCategoryList();
    }

    /**
     * Returns the first link, in list order, whose _type starts with "image/". A null list or no
     * match gives null. For example, links typed "text/html" then "image/png" return the second.
     */
    public
    YLLink findImageLink() {
        if (link == null) {
            return null;
        }
        for (YLLink _link : link) {
            if (_link._type.startsWith("image/")) {
                return _link;
            }
        }
        return null;
    }

    /**
     * Null when no loadable link exists, otherwise that link's href; YLLink.canLoadUrl decides
     * what counts as loadable.
     */
    public
    String getUrlLink() {
        YLLink ylLink = getUrlYLLink();
        return ylLink == null ? null : ylLink._href;
    }

    /**
     * Same first-match scan as findImageLink but tested with canLoadUrl, so only a json or html
     * link with a non-empty href qualifies.
     */
    public
    YLLink getUrlYLLink() {
        if (link == null) {
            return null;
        }
        for (YLLink _link : link) {
            if (_link.canLoadUrl()) {
                return _link;
            }
        }
        return null;
    }

    /**
     * True when either title or summary is non-null and non-empty; the bio entry subclass widens
     * this to count its published text too.
     */
    public boolean hasText() {
        return (title != null && !title.isEmpty()) || (summary != null && !summary.isEmpty());
    }

    public void printAllCategory() {
        if (category.cacheCategory == null) {
            return;
        }
        for (Map.Entry<String, String> ent : category.cacheCategory.entrySet()) {
            new StringBuilder().append(ent.getKey()).append(" = ").append(ent.getValue());
        }
    }

    @Override
    public String toString() {
        // Serializes the whole entry with the shared Gson instance, so the output is JSON rather
        // than a field list.
        return YLGsonUtil.gson().toJson(this);
    }

    /**
     * Builds an entry whose only link is typed application/json with the given href, so getUrlLink
     * returns that url. updated is set to now and the other fields keep their constructor
     * defaults.
     */
    public static
    YLCommonEntry makeFakeEntry(final String url) {
        YLCommonEntry entry = new YLCommonEntry();
        entry.updated = new Date();
        YLLink link = new YLLink();
        link._type = "application/json";
        link._href = url;
        entry.link.add(link);

        return entry;
    }

    /**
     * Copies only _type and _href into a new YLLink, so _title and _rel stay empty and later
     * changes to the argument do not reach the entry.
     */
    public static
    YLCommonEntry makeFakeEntry(final YLLink ylLink) {
        YLCommonEntry entry = new YLCommonEntry();
        entry.updated = new Date();
        YLLink link = new YLLink();
        link._type = ylLink._type;
        link._href = ylLink._href;
        entry.link.add(link);

        return entry;
    }
}
