/*
 * Walks the user through a series of intro web pages before the app's main flow starts. The links
 * come from a JSON argument or from the application's tab bar feed. They are filtered through
 * YLWelcomeActivity.availableLinks, and the first one is loaded with a client that tracks an index
 * into the list. Each "native" scheme link advances the index, optionally records the page as
 * seen, and then loads the next page, runs a routed action or ends the intro. Ending the intro
 * finishes the activity and, unless the intro was opened after launch, starts the activity chosen
 * by the splash screen.
 */
package li.yapp.sdk.fragment.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import li.yapp.sdk.YLSplashActivity;
import li.yapp.sdk.YLWelcomeActivity;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.config.YLDefaultManager;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.fragment.YLBaseFragment;
import li.yapp.sdk.model.YLAnalytics;
import li.yapp.sdk.model.YLRedirectConfig;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLTabbarJSON;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.util.YLUri;

public class YLWelcomeFragment extends YLCustomDetailFragment {

    @Override
    protected void setupWebview(WebView webView) {
        super.setupWebview(webView);
        // Clearing the key listener leaves key handling, such as back, to the activity instead of
        // the inherited listener.
        webView.setOnKeyListener(null);
    }

    @Override
    protected void updateWebview() {
        // リンクが引数で指定されている場合はそのリンクのみを使って show.
        if(args.containsKey("BUNDLE_KEY_AVAILABLE_LINKS")){
            // The argument holds a JSON array of YLLink, which Gson parses through the TypeToken.
            loadWelcomeLinks(YLGsonUtil.gson().fromJson(args.getString("BUNDLE_KEY_AVAILABLE_LINKS"), new TypeToken<List<YLLink>>(){}.getType()));
        }else{
            // 指定がなければ一旦 tabbarJSON を用意
            ((YLApplication) getActivity().getApplication()).getAndSetupTabbarJSON(new YLApplication.OnRetrieveTabbarJSONListener() {
                @Override
                public void onRetrieve(YLTabbarJSON json) {
                    loadWelcomeLinks(json.feed.link);
                }
            });
        }
    }

    /**
     * With skipLoadedLink set, links already recorded by setLoaded may be filtered out. An empty
     * result skips the intro and returns straight to the main flow.
     */
    private void loadWelcomeLinks(List<YLLink> links){
        FragmentActivity activity = getActivity();
        Bundle args = getArguments();

        boolean skipLoadedLink = false;
        if(args.containsKey("skipLoadedLink")){
            skipLoadedLink = args.getBoolean("skipLoadedLink");
        }
        links = YLWelcomeActivity.availableLinks(activity, links, skipLoadedLink);

        if(links.size() > 0){
            Bundle arguments = getArguments();
            boolean showIntroAfterAppLaunched = arguments.getBoolean("BUNDLE_KEY_SHOW_INTRO_AFTER_APP_LAUNCHED", false);
            // A new client is built per list, so its link index starts at 0 for the page loaded on
            // the next line.
            webView.setWebViewClient(new MyWebViewClient(this, links, skipLoadedLink, showIntroAfterAppLaunched));
            String url = links.get(0)._href;
            loadUrl(activity, webView, url, getExtraHeaders(activity, url));
            isAutoReloading = false;
        }else {
            returnToMainActivity(this);
        }
    }

    protected static void returnToMainActivity(Fragment fragment){
        Activity activity = fragment.getActivity();

        // When the intro was opened after app launch, the activity only closes, which returns the
        // user to the screen below it.
        boolean showIntroAfterAppLaunched = fragment.getArguments().getBoolean("BUNDLE_KEY_SHOW_INTRO_AFTER_APP_LAUNCHED",false);
        if(!showIntroAfterAppLaunched){
            Intent startSplashActivity = YLSplashActivity.getNextIntent(activity, activity.getIntent());
            fragment.startActivity(startSplashActivity);
        }
        activity.finish();
    }

    public static void setLoaded(Context context, YLLink link) {
        // Links with rel "via" are never recorded. Because equals is called on _rel, a non-null
        // link must have a non-null _rel.
        if(link != null && !link._rel.equals("via")){
            YLDefaultManager.getInstance(context).addToStringSet(YLDefaultManager.LOADED_WELCOME_URLS,link._href);
        }
    }

    public static class MyWebViewClient extends YLCustomDetailFragment.BaseWebViewClient{

        List<YLLink> links;
        boolean skipLoaded;
        /**
         * The position in links of the page being shown, advanced once per native link.
         */
        int linkIndex = 0;

        public MyWebViewClient(YLBaseFragment fragment, List<YLLink> links, boolean skipLoaded, boolean showIntroAfterAppLaunched) {
            super(fragment, showIntroAfterAppLaunched);
            this.links = links;
            this.skipLoaded = skipLoaded;
        }

        @Override
        protected boolean overrideUrlLoading(Context context, WebView webView, Uri uri) {
            String url = uri.toString();
            String scheme = uri.getScheme();
            String path = uri.getPath();
            // getScheme() can be null for a relative URI, and equals is called on it here.
            boolean isNative = scheme.equals("native");

            if(!isNative){
                // When the router cannot handle an http(s) yappli URL, the page loads in this web
                // view with the extra headers; every other unhandled URL returns false so the web
                // view loads it itself.
                boolean canRedirectToUrl = YLRouter.redirectToUrl(fragment, uri.toString(), false);
                YLUri yapplibUri = new YLUri(context, url);
                if(!canRedirectToUrl && yapplibUri.isHttpOrHttps() && yapplibUri.isYappli()){
                    webView.loadUrl(url, getExtraHeaders(context, url));
                    return true;
                }
                return canRedirectToUrl;
            }

            // The page just finished is marked as loaded before the index moves on.
            if(skipLoaded && links.size() > linkIndex){
                setLoaded(context, links.get(linkIndex));
            }
            linkIndex++;
            YLLink nextLink = null;
            if(links.size() > linkIndex){
                nextLink = links.get(linkIndex);
            }

            boolean nativeFunc = false;
            // A native link with no path means "next page". For example, with two links and the
            // index at 0, the first such tap loads links[1]. The second tap leaves no next link
            // and falls through to the action routing.
            if(path == null && nextLink != null){
                webView.loadUrl(nextLink._href, YLCustomDetailFragment.getExtraHeaders(context, nextLink._href));
            }else{
                switch (YLRouter.getAction(context, uri.toString())) {
                    case 1:
                        nativeFunc = true;
                        finish();
                        break;
                    case 2:
                        nativeFunc = true;
                        registrationOk(context);
                        break;
                }

                // The URI goes into the activity's intent before finish, so returnToMainActivity
                // passes it to YLSplashActivity.getNextIntent and the main flow can act on it.
                if (!nativeFunc) {
                    if (path != null && !path.isEmpty()) {
                        YLRedirectConfig.from(fragment).fakeEntry(url).redirect();
                    }

                    Activity activity = fragment.getActivity();
                    Bundle arguments = fragment.getArguments();
                    if (activity != null && arguments != null) {
                        boolean showIntroAfterAppLaunched = arguments.getBoolean("BUNDLE_KEY_SHOW_INTRO_AFTER_APP_LAUNCHED", false);
                        Intent intent = activity.getIntent();
                        if (intent != null && !showIntroAfterAppLaunched) {
                            intent.setData(uri);
                        }
                    }
                    finish();
                }
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            FragmentActivity activity = fragment.getActivity();
            if(activity != null){
                YLAnalytics.sendScreenTrackingForIntroduction(activity, url);
            }
        }

        @Override
        protected void finish() {
            YLWelcomeFragment.returnToMainActivity(fragment);
        }
    }
}
