package li.yapp.sdk.config;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import li.yapp.sdk.R;
import li.yapp.sdk.YLBarcodeReaderActivity;
import li.yapp.sdk.YLFragmentActivity;
import li.yapp.sdk.YLFragmentBaseActivity;
import li.yapp.sdk.YLPhotoViewerActivity;
import li.yapp.sdk.database.YLFavorite;
import li.yapp.sdk.event.YLRouterActionUseEvent;
import li.yapp.sdk.fragment.YLBaseFragment;
import li.yapp.sdk.fragment.YLStreamingVideoFragment;
import li.yapp.sdk.model.YLRedirectConfig;
import li.yapp.sdk.model.gson.YLCommonEntry;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.rx.request.RequestCacheObservable;
import li.yapp.sdk.util.YLBarcodeUtil;
import li.yapp.sdk.util.YLGPSCheckin;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.util.YLUri;

import okhttp3.HttpUrl;
import okhttp3.Request;

import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;

/**
 * Turns links into screens. In-app links ("native:/tab/<kind>/<id>", which YLUri maps onto the
 * API as "/api/tab/<kind>/<id>") open the screen of their kind; "native:/action/<name>" links are
 * actions; web pages of the API host open in the app, other web pages go out to a browser when the
 * config says so; an entry that only links an image opens the photo viewer.
 */
public class YLRouter {
    public static final int ACTION_NONE = 0;
    public static final int ACTION_FINISH = 1;
    public static final int ACTION_REGISTRATION = 2;

    /** screen kind (the path segment after /api/tab/) to its fragment class */
    private static final Map<String, String> SCREENS = new HashMap<>();

    static {
        String fragment = "li.yapp.sdk.fragment.";
        SCREENS.put("bio", fragment + "YLBioFragment");
        SCREENS.put("freelayout", fragment + "YLFreeLayoutFragment");
        SCREENS.put("pr_detail", fragment + "YLPrDetailFragment");
        SCREENS.put("coupon", fragment + "YLCouponFragment");
        SCREENS.put("coupon_detail", fragment + "YLCouponDetailFragment");
        SCREENS.put("stampcard", fragment + "YLStampcardFragment");
        SCREENS.put("scroll_stampcard", fragment + "YLScrollStampcardFragment");
        SCREENS.put("shop", fragment + "YLShopFragment");
        SCREENS.put("shop_detail", fragment + "YLShopDetailFragment");
        SCREENS.put("product", fragment + "YLProductFragment");
        SCREENS.put("product_detail", fragment + "YLProductDetailFragment");
        SCREENS.put("product_detail_vertical", fragment + "YLProductDetailVerticalFragment");
        SCREENS.put("photo", fragment + "YLPhotoFragment");
        SCREENS.put("photo_detail", fragment + "YLPhotoDetailFragment");
        SCREENS.put("music", fragment + "YLMusicFragment");
        SCREENS.put("video", fragment + "YLVideoFragment");
        SCREENS.put("book", fragment + "YLBookFragment");
        SCREENS.put("book_detail", fragment + "YLBookDetailFragment");
        SCREENS.put("favorite", fragment + "YLFavoriteFragment");
        SCREENS.put("notification", fragment + "YLNotificationFragment");
        SCREENS.put("legal", fragment + "YLLegalFragment");
        SCREENS.put("pdf", fragment + "YLPDFFragment");
        SCREENS.put("home", fragment + "home.YLHomeFragment");
        SCREENS.put("mypage", fragment + "webview.YLMypageFragment");
        SCREENS.put("custom", fragment + "webview.YLCustomDetailFragment");
        SCREENS.put("welcome", fragment + "webview.YLWelcomeFragment");
        SCREENS.put("scrollmenu", fragment + "YLScrollMenuFragment");
        SCREENS.put("redirect", fragment + "YLRedirectFragment");
    }

    private static final String WEB_SCREEN = "custom";

    /**
     * The fragment class that shows the link, or null when it is no screen of this app (an action,
     * an unknown kind, a kind whose screen is not in this build, or no URL).
     */
    public static Class<?> getFragmentClass(Context context, String href) {
        YLUri uri = new YLUri(context, href);
        HttpUrl url = uri.getHttpUrl();
        if (url == null) {
            return null;
        }
        List<String> segments = url.pathSegments();
        String kind = WEB_SCREEN;
        if (uri.isApiHost() && segments.size() > 0 && segments.get(0).equals("api")) {
            if (segments.size() < 3 || !segments.get(1).equals("tab")) {
                return null;
            }
            kind = segments.get(2);
        } else if (url.encodedPath().endsWith(".pdf")) {
            // a PDF document shows in the PDF screen
            kind = "pdf";
        }
        String className = SCREENS.get(kind);
        if (className == null) {
            return null;
        }
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** The fragment class that shows the link: YLStreamingVideoFragment for a video stream, else by its address. */
    public static Class<?> getFragmentClass(Context context, YLLink link) {
        return isStream(link) ? YLStreamingVideoFragment.class : getFragmentClass(context, link._href);
    }

    /** A link to a video file or an HLS playlist, by its type. */
    private static boolean isStream(YLLink link) {
        String type = link._type == null ? "" : link._type.toLowerCase(Locale.US);
        return link._href != null && !link._href.isEmpty() && (type.startsWith("video/") || type.endsWith("mpegurl"));
    }

    private static YLLink streamLink(YLCommonEntry entry) {
        for (YLLink link : entry.link) {
            if (isStream(link)) {
                return link;
            }
        }
        return null;
    }

    /** ACTION_FINISH for "native:/action/finish", ACTION_REGISTRATION for ".../registration". */
    public static int getAction(Context context, String href) {
        String action = actionName(context, href);
        if ("finish".equals(action)) {
            return ACTION_FINISH;
        }
        if ("registration".equals(action)) {
            return ACTION_REGISTRATION;
        }
        return ACTION_NONE;
    }

    /** The link's "transition" parameter (1 flips the points card over), 0 when it has none. */
    public static int getTransition(Context context, String href) {
        HttpUrl url = new YLUri(context, href).getHttpUrl();
        if (url == null || url.queryParameter("transition") == null) {
            return 0;
        }
        try {
            return Integer.parseInt(url.queryParameter("transition"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void redirectToFakeEntry(Context context, RequestCacheObservable requestCacheObservable, String url) {
        YLRedirectConfig.from(context, requestCacheObservable).fakeEntry(url).redirect();
    }

    public static void redirectToFakeEntry(Context context, RequestCacheObservable requestCacheObservable, YLLink link) {
        YLRedirectConfig.from(context, requestCacheObservable).fakeEntry(link).redirect();
    }

    public static void redirectToFakeEntry(YLBaseFragment fragment, String url) {
        YLRedirectConfig.from(fragment).fakeEntry(url).redirect();
    }

    public static void redirectToActivity(YLBaseFragment fragment, YLCommonEntry entry) {
        YLRedirectConfig.from(fragment).entry(entry).redirect();
    }

    public static void redirectToActivity(Context context, RequestCacheObservable requestCacheObservable, YLCommonEntry entry) {
        YLRedirectConfig.from(context, requestCacheObservable).entry(entry).redirect();
    }

    public static void redirectToUrl(YLBaseFragment fragment, String url) {
        redirectToUrl(fragment, url, true);
    }

    /**
     * Opens the URL like a tapped link. Returns false when it is a web page that should stay where
     * it is (sendExternalIntentOnHttp false and no screen of this app shows it).
     */
    public static boolean redirectToUrl(YLBaseFragment fragment, String url, boolean sendExternalIntentOnHttp) {
        YLUri uri = new YLUri(fragment.getContext(), url);
        if (!sendExternalIntentOnHttp && uri.isHttpOrHttps() && !uri.isApiHost()) {
            return false;
        }
        YLRedirectConfig.from(fragment).fakeEntry(url).sendExternalIntentOnHttp(sendExternalIntentOnHttp).build().redirect();
        return true;
    }

    /**
     * Carries out a config: an activity class given by the caller, an action, a link that goes out
     * of the app, or the screen of the link in a new YLFragmentBaseActivity.
     */
    public static void redirectToActivity(YLRedirectConfig config) {
        Context context = config.getContext();
        YLCommonEntry entry = config.getEntry();
        Bundle bundle = config.getBundle() != null ? config.getBundle() : new Bundle();

        if (config.getActivityClass() != null) {
            startActivity(context, entryIntent(context, config.getActivityClass(), bundle, entry));
            return;
        }

        if (streamLink(entry) != null) {
            // A video stream plays in a screen of its own (YLStreamingVideoFragment).
            startActivity(context, entryIntent(context, YLFragmentBaseActivity.class, bundle, entry));
            return;
        }

        String href = entry.getUrlLink();
        if (href == null || href.isEmpty()) {
            // An entry that only links its image (a photo of an album) opens the photo viewer.
            if (entry.findImageLink() != null) {
                startActivity(context, entryIntent(context, YLPhotoViewerActivity.class, bundle, entry));
            }
            return;
        }
        YLUri uri = new YLUri(context, href);
        String action = actionName(context, href);
        if (action != null) {
            runAction(config, uri, action);
            return;
        }
        if (!uri.isHttpOrHttps()) {
            // tel:, mailto:, market: and the like belong to other apps
            startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(href)));
            return;
        }
        if (!uri.isApiHost() && config.isSendExternalIntentOnHttp()) {
            startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString())));
            return;
        }
        if (getFragmentClass(context, href) == null) {
            Toast.makeText(context, R.string.no_data_found, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = entryIntent(context, YLFragmentBaseActivity.class, bundle, entry);
        boolean inCurrentScreen = context instanceof YLFragmentBaseActivity && !config.isSwitchGlobalRootFragment();
        if (inCurrentScreen) {
            // The screen is stacked inside the current one (its back stack) instead of a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        startActivity(context, intent);
        if (config.isSkipBackstack() && context instanceof YLFragmentBaseActivity && !inCurrentScreen) {
            ((YLFragmentBaseActivity) context).finish();
        }
    }

    /** Opens the route from where the device is to the place, in a maps app or else the browser. */
    public static void redirectToRoute(Activity activity, LatLng location) {
        if (location == null) {
            return;
        }
        startActivity(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://www.google.com/maps/dir/?api=1&destination=" + location.latitude + "," + location.longitude)));
    }

    /** An intent to the activity with the config's extras and the entry as JSON. */
    private static Intent entryIntent(Context context, Class<?> activity, Bundle bundle, YLCommonEntry entry) {
        return new Intent(context, activity).putExtras(bundle).putExtra("entry", YLGsonUtil.gson().toJson(entry));
    }

    /** "use" for "native:/action/use?id=..."; null when the link is no action. */
    private static String actionName(Context context, String href) {
        YLUri uri = new YLUri(context, href);
        HttpUrl url = uri.getHttpUrl();
        if (url == null || !uri.isApiHost()) {
            return null;
        }
        List<String> segments = url.pathSegments();
        if (segments.size() < 3 || !segments.get(0).equals("api") || !segments.get(1).equals("action")) {
            return null;
        }
        return segments.get(2);
    }

    /**
     * An action is told to the server (such as a coupon used), "browser" opens its "url" outside
     * the app, "checkin" runs a GPS check-in from the screen it was tapped on, against the action's
     * address, "favorite" toggles the favourite of its "id"; then YLRouterActionUseEvent is posted.
     * "barcode" starts the code reader for the fragment's result, with the formats of its "format"
     * ("qr,ean13") and its "completion" link.
     */
    private static void runAction(YLRedirectConfig config, YLUri uri, String action) {
        Context context = config.getContext();
        if ("barcode".equals(action)) {
            if (config.getFragment() != null) {
                Intent intent = new Intent(context, YLBarcodeReaderActivity.class);
                intent.putExtra(YLBarcodeReaderActivity.EX_BARCODE_FORMATS, YLBarcodeUtil.parseBarcodeType(uri.getHttpUrl().queryParameter("format")));
                intent.putExtra(YLBarcodeReaderActivity.EX_BARCODE_COMPLETION, uri.getHttpUrl().queryParameter("completion"));
                config.getFragment().startActivityForResult(intent, YLFragmentActivity.FLAG_RESULT_BARCODE);
            }
            return;
        }
        if ("browser".equals(action)) {
            String target = uri.getHttpUrl().queryParameter("url");
            if (target != null) {
                startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
            }
        } else if ("checkin".equals(action)) {
            if (config.getFragment() == null) {
                return;
            }
            new YLGPSCheckin(config.getFragment(), uri.toString()).startCheckin();
        } else if ("favorite".equals(action)) {
            // toggles the favourite of the "id"; YLFavorite tells the server
            YLFavorite favorite = YLFavorite.getInstance(context, uri.getHttpUrl().queryParameter("id"));
            if (favorite.has()) {
                favorite.delete(config.getRequestCacheObservable());
            } else {
                favorite.save(config.getRequestCacheObservable());
            }
        } else if (config.getRequestCacheObservable() != null) {
            config.getRequestCacheObservable()
                    .create(context, new Request.Builder().url(uri.toString()).get())
                    .subscribeOn(Schedulers.io())
                    .subscribe(response -> response.close(), Throwable::printStackTrace);
        }
        EventBus.getDefault().post(new YLRouterActionUseEvent(false));
    }

    private static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_data_found, Toast.LENGTH_LONG).show();
        }
    }
}
