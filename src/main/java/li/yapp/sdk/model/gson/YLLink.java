/*
 * Link model whose canLoadUrl accepts only json or html links with a non-empty href.
 */
package li.yapp.sdk.model.gson;

public class YLLink {
    public String _href;
    public String _type;
    public String _title;
    public String _rel;

    public YLLink() {
        _href = "";
        _type = "";
        _title = "";
        _rel = "";
    }

    /**
     * Returns "" instead of null when the link cannot be loaded.
     */
    public String getUrlIfCanLoad() {
        return canLoadUrl() ? _href : "";
    }

    public boolean canLoadUrl() {
        return (_type.equals("application/json") || _type.equals("text/html")) && _href != null && !_href.isEmpty();
    }
}
