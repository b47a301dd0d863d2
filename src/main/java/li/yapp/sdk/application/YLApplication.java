package li.yapp.sdk.application;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.cookpad.puree.Puree;
import com.cookpad.puree.PureeConfiguration;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import li.yapp.GCMIntentService;
import li.yapp.sdk.R;
import li.yapp.sdk.config.YLActivationCodeManager;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.model.YLMusicPlayer;
import li.yapp.sdk.model.YLNotifier;
import li.yapp.sdk.model.orma.OrmaDatabase;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLTabbarJSON;
import li.yapp.sdk.model.puree.YLFavoriteLog;
import li.yapp.sdk.model.puree.YLOutApi;
import li.yapp.sdk.module.AppComponent;
import li.yapp.sdk.module.DaggerAppComponent;
import li.yapp.sdk.module.OkHttpClientModule;
import li.yapp.sdk.module.RequestCacheObservableModule;
import li.yapp.sdk.rx.Gsonizer;
import li.yapp.sdk.rx.request.RequestCacheObservable;
import li.yapp.sdk.util.YLAPIUtil;
import li.yapp.sdk.util.YLMarketingCloudSdk;
import li.yapp.sdk.view.YLTabBar;

import okhttp3.Request;

/**
 * The app's Application: it holds the injection graph, the tab bar feed that every screen builds
 * its bars from, the music player, and the display helpers.
 */
public class YLApplication extends Application {
    private static YLApplication instance;

    /** true when a tab of the current tab bar feed is a music screen */
    public boolean hasMusic = false;
    /** true while the More list is showing */
    public boolean isMore = false;
    public YLTabBar tabBar;

    private AppComponent applicationComponent;
    private String componentIdentifier;
    private YLTabbarJSON tabbarJson;
    private String tabbarActivationCode;
    private final List<OnRetrieveTabbarJSONListener> pendingListeners = new ArrayList<>();
    private YLMusicPlayer musicPlayer;
    private Tracker tracker;

    public interface OnRetrieveTabbarJSONListener {
        void onRetrieve(YLTabbarJSON json);

        /** Called instead when the feed could not be loaded. */
        default void onError(Throwable error) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The analytics tracker of the app's tracking id; screen views and events go to it.
        String trackingId = getString(R.string.ga_trackingId);
        if (!trackingId.isEmpty()) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(trackingId);
            tracker.enableAdvertisingIdCollection(true);
        }
        // Favourite logs are buffered and posted to the log API in batches.
        RequestCacheObservable logRequests = new RequestCacheObservable();
        getApplicationComponent().inject(logRequests);
        Puree.initialize(new PureeConfiguration.Builder(this)
                .register(YLFavoriteLog.class, new YLOutApi(this, logRequests))
                .build());
        YLNotifier.getInstance(this).createNotificationChannel();
        GCMRegistrar.register(this, GCMIntentService.SENDER_ID);
        YLMarketingCloudSdk.initialize(this);
    }

    /**
     * The graph is built again when the activation code changes, so each app gets its own client
     * and disk cache.
     */
    public synchronized AppComponent getApplicationComponent() {
        String identifier = YLAPIUtil.getApplicationUniqueIdentifier(this);
        if (applicationComponent == null || !identifier.equals(componentIdentifier)) {
            componentIdentifier = identifier;
            applicationComponent = DaggerAppComponent.builder()
                    .okHttpClientModule(new OkHttpClientModule(this))
                    .requestCacheObservableModule(new RequestCacheObservableModule())
                    .build();
        }
        return applicationComponent;
    }

    /**
     * Hands the tab bar feed to the listener on the main thread: the one already loaded for the
     * current activation code, else GET api/tabbar. Listeners wait while a load runs; when the load
     * fails they get onError.
     */
    public void getAndSetupTabbarJSON(OnRetrieveTabbarJSONListener listener) {
        String code = YLActivationCodeManager.getInstance(this).getActivationCode();
        if (tabbarJson != null && code != null && code.equals(tabbarActivationCode)) {
            listener.onRetrieve(tabbarJson);
            return;
        }
        pendingListeners.add(listener);
        if (pendingListeners.size() > 1) {
            return;
        }
        final RequestCacheObservable requestCacheObservable = new RequestCacheObservable();
        getApplicationComponent().inject(requestCacheObservable);
        final String url = YLAPIUtil.getAbsoluteUrl(this, "api/tabbar");
        Observable.just(url)
                .subscribeOn(Schedulers.io())
                .flatMap(u -> requestCacheObservable.create(this, new Request.Builder().url(u).get()))
                .map(new Gsonizer<>(YLTabbarJSON.class))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<YLTabbarJSON>() {
                    @Override
                    public void accept(YLTabbarJSON json) {
                        tabbarActivationCode = code;
                        setTabbarJson(json);
                        for (OnRetrieveTabbarJSONListener l : takePendingListeners()) {
                            l.onRetrieve(json);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                        for (OnRetrieveTabbarJSONListener l : takePendingListeners()) {
                            l.onError(throwable);
                        }
                    }
                });
    }

    private List<OnRetrieveTabbarJSONListener> takePendingListeners() {
        List<OnRetrieveTabbarJSONListener> listeners = new ArrayList<>(pendingListeners);
        pendingListeners.clear();
        return listeners;
    }

    public void setTabbarJson(YLTabbarJSON tabbarJson) {
        this.tabbarJson = tabbarJson;
        hasMusic = false;
        for (YLTabbarJSON.Entry entry : tabbarJson.feed.entry) {
            for (YLLink link : entry.link) {
                Class<?> fragmentClass = YLRouter.getFragmentClass(this, link._href);
                if (fragmentClass != null && fragmentClass.getSimpleName().equals("YLMusicFragment")) {
                    hasMusic = true;
                }
            }
        }
    }

    /**
     * A colour of the tab bar feed's appearance categories, such as "tabbar-tint-color"; "" when
     * the feed has none.
     */
    public String getConfig(String key) {
        if (tabbarJson == null || !tabbarJson.feed.category.hasCategoryAppearance(this, key)) {
            return "";
        }
        return tabbarJson.feed.category.getCategoryAppearance(this, key);
    }

    public YLMusicPlayer getMusicPlayer() {
        if (musicPlayer == null) {
            musicPlayer = new YLMusicPlayer(this);
        }
        return musicPlayer;
    }

    public void clearMusicPlayer() {
        musicPlayer = null;
    }

    /** The analytics tracker; null while no tracking id is set up. */
    public Tracker getTracker() {
        return tracker;
    }

    /** Preview builds are the sign-in flavour that can show any app of the signed-in user. */
    public boolean isPreview() {
        return isPreview(this);
    }

    public static boolean isPreview(Context context) {
        return context.getResources().getBoolean(R.bool.preview);
    }

    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDisplayHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /** One dp in whole pixels: what a full-width image reaches past its cell on each side. */
    public static int getAdditionalPadding(Context context) {
        return (int) Math.ceil(getDensity(context));
    }

    /** Tab and list icons are served from the API host; absolute URLs stay as they are. */
    public static String getIconPath(String name) {
        if (name == null || name.isEmpty() || name.startsWith("http")) {
            return name;
        }
        return YLAPIUtil.getAbsoluteUrl(instance, "static/2x/icon/" + name);
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    @SuppressWarnings("deprecation")
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** The tokens that web pages of their origin are sent (model/orma/Token), opened on first use. */
    public synchronized OrmaDatabase getOrmaDatabase() {
        if (ormaDatabase == null) {
            ormaDatabase = OrmaDatabase.builder(this).build();
        }
        return ormaDatabase;
    }

    private OrmaDatabase ormaDatabase;
}
