/*
 * Content source tagged with a MIME type; isImage checks for an "image/" prefix and is false for a
 * null type.
 */
package li.yapp.sdk.model.gson;

public class YLContent {
    public String _type;
    public String _src;

    public boolean isImage() {
        if (_type == null) {
            return false;
        }
        return _type.startsWith("image/");
    }
}
