package li.yapp.sdk.model.gson.fragmented;

import li.yapp.sdk.model.gson.YLCommonJSON;

/**
 * PR feed: the same feed and entries as the bio feed; with an icon it is listed as a timeline.
 */
public class YLPrJSON extends YLCommonJSON {
    public YLBioJSON.Feed feed;

    public YLPrJSON() {
        feed = new YLBioJSON.Feed();
    }

    @Override
    public String signature() {
        return feed.updated.toString();
    }
}
