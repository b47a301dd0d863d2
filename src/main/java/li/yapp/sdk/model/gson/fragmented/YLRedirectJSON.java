package li.yapp.sdk.model.gson.fragmented;

import li.yapp.sdk.model.gson.YLCommonJSON;

/**
 * The answer of a redirect link: only its HTTP response (getResponse) is read.
 */
public class YLRedirectJSON extends YLCommonJSON {
    @Override
    public String signature() {
        return "";
    }
}
