/*
 * One category of a feed or entry; all three fields start empty rather than null.
 */
package li.yapp.sdk.model.gson;

public class YLCategory {
    public String _scheme;
    public String _term;
    public String _label;

    public YLCategory() {
        _scheme = "";
        _term = "";
        _label = "";
    }
}
