/*
 * Entry with a content block whose image URL is resolved once and cached in _url.
 * getContentImageSize and the subclasses' image checks then reuse that cached value.
 */
package li.yapp.sdk.model.gson;

import android.content.Context;

import li.yapp.sdk.util.YLImageUtil;

public class YLEntry extends YLCommonEntry {
    private static final String TAG = YLEntry.class.getSimpleName();

    public YLContent content;

    /**
     * null means not yet resolved; "" means resolved with no usable image.
     */
    String _url;

    public YLEntry () {
        content = new YLContent();
        _url = null;
    }


    /**
     * The first call fixes the result, so later changes to content do not alter the cached value.
     * Null content, non-image content and an empty src all cache "".
     */
    public
    String getContentImageUrl() {
        if (_url != null) {
            return _url;
        }
        if (content == null) {
            _url = "";
            return _url;
        }
        if (!content.isImage() || content._src == null || content._src.isEmpty()) {
            _url = "";
        } else {
            _url = content._src;
        }
        return _url;
    }

    public
    YLImageUtil.Size getContentImageSize(final Context context) {
        return YLImageUtil.parseImageUrlToSize(context, getContentImageUrl());
    }
}
