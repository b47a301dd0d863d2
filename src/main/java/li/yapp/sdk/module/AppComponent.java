package li.yapp.sdk.module;

import li.yapp.sdk.YLDebugLogsActivity;
import li.yapp.sdk.fragment.YLBaseFragment;
import li.yapp.sdk.fragment.YLFullScreenMapFragment;
import li.yapp.sdk.fragment.YLNotificationDialogFragment;
import li.yapp.sdk.model.YLBeaconManager;
import li.yapp.sdk.rx.request.RequestCacheObservable;
import li.yapp.sdk.view.YLSupportFragmentActivity;

/**
 * The injection graph: one OkHttpClient per component (built by OkHttpClientModule) and a new
 * RequestCacheObservable per injection. DaggerAppComponent implements it.
 */
public interface AppComponent {
    void inject(RequestCacheObservable requestCacheObservable);

    void inject(YLSupportFragmentActivity activity);

    void inject(YLBaseFragment fragment);

    void inject(YLNotificationDialogFragment fragment);

    void inject(YLFullScreenMapFragment fragment);

    void inject(YLBeaconManager beaconManager);

    void inject(YLDebugLogsActivity.RequestCacheFragment fragment);

    void inject(MyGlideModule glideModule);
}
