/*
 * A video's type and source, both empty strings by default.
 */
package li.yapp.sdk.model.gson;

public class YLVideo {
    public String _type;
    public String _src;

    public YLVideo() {
        _type = "";
        _src = "";
    }
}
