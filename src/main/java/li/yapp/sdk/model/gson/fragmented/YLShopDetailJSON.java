package li.yapp.sdk.model.gson.fragmented;

import li.yapp.sdk.model.gson.YLCommonJSON;

/**
 * One shop: the feed's links give its image and place, its entries the rows under it.
 */
public class YLShopDetailJSON extends YLCommonJSON {
    public YLShopJSON.Feed feed = new YLShopJSON.Feed();

    @Override
    public String signature() {
        return feed.updated.toString();
    }
}
