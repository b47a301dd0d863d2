/*
 * Describes one routed screen: its title, icon, entry and link data, and the fragment class to
 * show. getFragment builds that fragment on the first call and caches it, so later calls return
 * the same object. setInstance replaces or clears the cache, and a null cache makes the next
 * getFragment build anew.
 */
package li.yapp.sdk.model;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import li.yapp.sdk.fragment.YLPDFFragment;
import li.yapp.sdk.fragment.YLStreamingVideoFragment;
import li.yapp.sdk.model.gson.YLEntry;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.util.YLGsonUtil;

public class YLRouteitem {
    public String title;
    public String icon_url;
    private Fragment instance;
    public int icon;
    public YLEntry entry;
    public YLLink link;

    public Fragment getInstance() {
        return instance;
    }
    public void setInstance(Fragment f) {
        instance = f;
    }
    public Class<?> clss;

    /**
     * Returns the cached fragment if there is one, so the bundle is read only on the call that
     * builds it. The video branch reads link._href, so link must be set for that class. If
     * reflective creation throws, the error is printed, null is returned and the next call tries
     * again.
     */
    public Fragment getFragment(Bundle bundle) {
        if(instance == null) {
            try {
                if (clss == YLStreamingVideoFragment.class) {
                    // The player takes its stream and starts at once.
                    instance = YLStreamingVideoFragment.newInstance(link._href, true);
                    return instance;
                }
                instance = (Fragment) clss.newInstance();
                // The added "entry" and "link" keys go into a new Bundle, so the caller's bundle
                // does not gain them.
                Bundle fragBundle = new Bundle(bundle);
                if(entry != null){
                    fragBundle.putString("entry", YLGsonUtil.gson().toJson(entry));
                }
                if(link != null){
                    fragBundle.putString("link", YLGsonUtil.gson().toJson(link));
                    // the PDF screen shows the document of its item's link
                    if (instance instanceof YLPDFFragment) {
                        fragBundle.putString("item_ylink", YLGsonUtil.gson().toJson(link));
                    }
                }
                instance.setArguments(fragBundle);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return instance;
    }
}
