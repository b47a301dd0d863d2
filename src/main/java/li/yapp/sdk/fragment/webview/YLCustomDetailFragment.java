/*
 * Shows the tab's link in a WebView: onCreateView configures the view, and onResume calls
 * reloadData, which runs updateWebview, when auto reload is on or nothing has loaded yet.
 * updateWebview takes one of three paths: a fake custom link loads its "url" parameter, a
 * text/html link loads as it is, and any other link is fetched as a custom feed whose first entry
 * gives a URL or inline HTML. Every URL load carries the headers from getExtraHeaders. The web
 * view clients keep API-host pages inside and hand other links to YLRouter.
 */
package li.yapp.sdk.fragment.webview;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Map;

import li.yapp.sdk.R;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.config.YLDefaultManager;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.fragment.YLBaseFragment;
import li.yapp.sdk.model.gson.fragmented.YLCustomDetailJSON;
import li.yapp.sdk.model.orma.Token;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.util.YLUri;

/**
 * A web page screen. The link is a page itself (text/html, or the fake custom link that carries
 * the page in its "url" parameter) or a custom feed whose first entry links the page.
 */
public class YLCustomDetailFragment extends YLBaseFragment {
    protected WebView webView;
    protected YLCustomDetailJSON.Feed feed;
    /** reload the page each time the screen comes back; a feed may turn it off */
    public boolean isAutoReloading = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_custom_detail, container, false);
        webView = (WebView) view.findViewById(R.id.webview);
        setupWebview(webView);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getUrl() stays null until a load has started, so a screen with auto reload off still
        // loads once.
        if (isAutoReloading || webView.getUrl() == null) {
            reloadData();
        }
    }

    @Override
    public void reloadData() {
        super.reloadData();
        updateWebview();
    }

    protected void updateWebview() {
        // Without a tab link there is nothing to load, and the web view keeps whatever it shows.
        if (tabbarLink == null) return;
        final FragmentActivity activity = getActivity();
        YLUri link = new YLUri(activity, tabbarLink._href);
        // The fake custom check runs first, so the embedded "url" parameter is loaded instead of
        // the link; a missing parameter gives null, which loadUrl skips.
        if (YLUri.isFakeCustom(activity, link.toString())) {
            String url = link.getHttpUrl().queryParameter("url");
            loadUrl(activity, webView, url, getExtraHeaders(activity, url));
            return;
        }
        if (tabbarLink._type.equals("text/html")) {
            loadUrl(activity, webView, link.toString(), getExtraHeaders(activity, link.toString()));
            return;
        }
        // Any other link is fetched as JSON; the consumers run later, when the fragment may have
        // left its activity, hence the activity checks in both.
        setRequestObservable(new RequestObservable<>(link.toString(), YLCustomDetailJSON.class,
                new Consumer<YLCustomDetailJSON>() {
                    @Override
                    public void accept(YLCustomDetailJSON json) {
                        FragmentActivity activity = getActivity();
                        // An empty feed leaves the previous page and settings in place.
                        if (activity == null || json.feed.entry.isEmpty()) return;
                        feed = json.feed;
                        // The category read here decides whether later onResume calls reload the
                        // page.
                        isAutoReloading = feed.getParsedCategory(activity).isAutoReloading;
                        if (feed.getParsedCategory(activity).needsHardwareAcceleration) {
                            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                        }
                        // setupWebview runs again so that the new client holds the fetched feed;
                        // the one set in onCreateView got a null feed.
                        setupWebview(webView);
                        String url = feed.entry.get(0).getUrlLink();
                        if (url != null) {
                            url = new YLUri(activity, url).toString();
                            loadUrl(activity, webView, url, getExtraHeaders(activity, url));
                        } else {
                            // With no URL link, the entry's content is shown as HTML with a null
                            // base URL, so relative references in it have no page to resolve
                            // against.
                            webView.loadDataWithBaseURL(null, feed.entry.get(0).content, "text/html", "utf-8", null);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                        if (getActivity() != null) {
                            // On failure the page already in the view stays; only a long toast
                            // reports it.
                            Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
                        }
                    }
                }));
    }

    protected void setupWebview(WebView webView) {
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are on for every page this view loads, including pages named
        // by a feed.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new MyWebViewClient(this, feed));
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                WebView webView = (WebView) view;
                // Back is taken on key up only, and only while the web view has history; returning
                // false lets Back reach the activity.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
                return false;
            }
        });
    }

    public static void loadUrl(Context context, WebView webView, String url, Map<String, String> headers) {
        // Null or empty URLs are dropped without a load, so callers need no check of their own.
        if (url == null || url.isEmpty()) return;
        webView.loadUrl(url, headers);
    }

    /**
     * The app's device id goes with requests to its own server only. Each stored token of the
     * page's origin goes with it too: a header token as its header, a cookie into the web views'
     * cookie store.
     */
    public static Map<String, String> getExtraHeaders(Context context, String url) {
        Map<String, String> headers = new HashMap<>();
        YLUri uri = new YLUri(context, url);
        // X-UDID is decided from the URI alone, before the parse check below, so it is added even
        // when getHttpUrl is null.
        if (uri.isApiHost() || uri.isYappli()) {
            headers.put("X-UDID", YLDefaultManager.getInstance(context).getUDID_v2());
        }
        if (uri.getHttpUrl() == null) {
            return headers;
        }
        YLApplication application = (YLApplication) context.getApplicationContext();
        // Every stored token is read on each call; when two header tokens share a name, the later
        // one in the list wins, as the map keeps the last put.
        for (Token token : application.getOrmaDatabase().selectFromToken().toList()) {
            if (!token.matchUrl(context, url)) {
                continue;
            }
            if (Token.TOKEN_TYPE_TOKEN_WITH_HEADER.equals(token.type)) {
                headers.put(token.headerName, token.tokenString);
            } else if (Token.TOKEN_TYPE_COOKIE.equals(token.type)) {
                // Cookies go into the shared cookie store rather than into the returned map, so
                // they apply to any web view loading that URL.
                CookieManager.getInstance().setCookie(url, token.tokenString);
            }
        }
        return headers;
    }

    /**
     * Keeps pages of the API host in the web view and hands every other link to the router, like
     * a tap elsewhere in the app.
     */
    public static class BaseWebViewClient extends WebViewClient {
        protected final YLBaseFragment fragment;
        protected final boolean showIntroAfterAppLaunched;

        public BaseWebViewClient(YLBaseFragment fragment) {
            this(fragment, false);
        }

        public BaseWebViewClient(YLBaseFragment fragment, boolean showIntroAfterAppLaunched) {
            this.fragment = fragment;
            this.showIntroAfterAppLaunched = showIntroAfterAppLaunched;
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return overrideUrlLoading(view.getContext(), view, Uri.parse(url));
        }

        protected boolean overrideUrlLoading(Context context, WebView webView, Uri uri) {
            YLUri yluri = new YLUri(context, uri.toString());
            // Example: an https link on the API host with path "/about" stays in the web view
            // (false); "/api/feed" or any other host goes to the router, and true stops the web
            // view loading it.
            if (yluri.isHttpOrHttps() && yluri.isApiHost() && !yluri.getHttpUrl().encodedPath().startsWith("/api/")) {
                return false;
            }
            YLRouter.redirectToUrl(fragment, uri.toString());
            return true;
        }

        /** Closes the screen. */
        protected void finish() {
            Activity activity = fragment.getActivity();
            if (activity != null) {
                activity.finish();
            }
        }

        /** Registration is done: the screens that wait for it (coupons) open up, and the pages close. */
        protected void registrationOk(Context context) {
            YLDefaultManager.getInstance(context).setRegistered(true);
            finish();
        }
    }

    public static class MyWebViewClient extends BaseWebViewClient {
        protected final YLCustomDetailJSON.Feed feed;

        public MyWebViewClient(YLBaseFragment fragment, YLCustomDetailJSON.Feed feed) {
            super(fragment);
            this.feed = feed;
        }
    }
}
