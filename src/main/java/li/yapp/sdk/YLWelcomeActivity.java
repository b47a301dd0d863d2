/*
 * Shows the welcome pages by placing a YLWelcomeFragment, whose arguments are the launching
 * intent's extras, in the content area. It also picks which welcome links are still to show by
 * checking each link's address against the set of loaded welcome URLs that YLDefaultManager
 * stores.
 */
package li.yapp.sdk;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import li.yapp.sdk.config.YLDefaultManager;
import li.yapp.sdk.fragment.webview.YLWelcomeFragment;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.view.YLSupportFragmentActivity;

/**
 * Shows the welcome (introduction) pages full screen. The intent extras ("BUNDLE_KEY_AVAILABLE_LINKS",
 * "BUNDLE_KEY_SHOW_INTRO_AFTER_APP_LAUNCHED", "skipLoadedLink") become YLWelcomeFragment's arguments.
 */
public class YLWelcomeActivity extends YLSupportFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // On recreation the fragment manager restores the fragment already placed here, so adding
        // another one would stack a second copy.
        if (savedInstanceState != null) {
            return;
        }
        Bundle bundle = getIntent().getExtras();
        YLWelcomeFragment fragment = new YLWelcomeFragment();
        // The fragment always gets an arguments bundle, even when the activity was started without
        // extras.
        fragment.setArguments(bundle != null ? bundle : new Bundle());
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content, fragment);
        ft.commit();
    }

    /**
     * The links still to show: with skipLoaded, those whose pages were already shown (see
     * YLWelcomeFragment.setLoaded) are left out.
     */
    public static List<YLLink> availableLinks(Context context, List<YLLink> links, boolean skipLoaded) {
        List<YLLink> available = new ArrayList<>();
        // A null list gives an empty list, never null.
        if (links == null) {
            return available;
        }
        Set<String> loaded = YLDefaultManager.getInstance(context).getStringSet(YLDefaultManager.LOADED_WELCOME_URLS);
        for (YLLink link : links) {
            // Links match by exact _href string. For example, links A and B with loaded set {A}
            // give [B] when skipLoaded is true, and [A, B] when it is false.
            if (!skipLoaded || !loaded.contains(link._href)) {
                available.add(link);
            }
        }
        return available;
    }
}
