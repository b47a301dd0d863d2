package li.yapp.sdk.model.gson.fragmented;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import li.yapp.sdk.model.gson.YLCommonJSON;

/**
 * The user's stamp cards, newest first, each a link to its card.
 */
public class YLStampcardListJSON extends YLCommonJSON {

    public Feed feed = new Feed();

    @Override
    public String signature() {
        return feed.updated.toString();
    }

    public static class Feed {
        public String id;
        public String title;
        public Date updated;
        public List<YLStampcardEntryJSON> entry = new ArrayList<>();
    }
}
