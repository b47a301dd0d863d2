package li.yapp.sdk.delegate;

import java.util.List;

import li.yapp.sdk.model.gson.fragmented.YLProductDetailJSON;

/**
 * What a product's image page tells the product detail screen: the image that came to rest, the
 * images that loaded, and a tap on an image.
 */
public interface YLProductDetailItemDelegate {
    void productDetailItemDidFocus(YLProductDetailJSON.Entry entry, int entrySize);

    void productDetailItemDidLoad(String httpUrl, List<YLProductDetailJSON.Entry> entries);

    void productDetailItemDidClick(YLProductDetailJSON.Entry entry);
}
