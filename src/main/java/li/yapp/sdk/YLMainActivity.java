/*
 * Main tabbed screen of the app. onCreate asks the application for the tab bar JSON, and the
 * callback runs setupMain, which builds the layout, tab bar, action bar and ads, follows a launch
 * URI and keeps the launch notification identifier. On each resume the app re-activates with the
 * stored activation code; a changed tab config rebuilds the screen through setupMain, then the
 * startup message is sent and notifications and the badge are refreshed. Beacon scanning and the
 * sound-ball receiver are switched on in onResume and off in onPause.
 */
package li.yapp.sdk;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import io.reactivex.functions.Consumer;

import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.config.YLActivationCodeManager;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.model.YLActivationCenter;
import li.yapp.sdk.model.YLMusicPlayer;
import li.yapp.sdk.model.YLNotifier;
import li.yapp.sdk.model.YLRuntimePermission;
import li.yapp.sdk.model.gson.fragmented.YLTabbarJSON;
import li.yapp.sdk.service.YLBeaconJobService;
import li.yapp.sdk.service.YLBeaconService;
import li.yapp.sdk.util.YLFacebook;
import li.yapp.sdk.view.YLActionBar;
import li.yapp.sdk.view.YLCustomView;
import li.yapp.sdk.view.YLTabBar;

public class YLMainActivity extends YLFragmentActivity {

    /**
     * Null until the onCreate callback fills it, and replaced only when activation reports a
     * changed feed; while null, activation never triggers a rebuild.
     */
    YLTabbarJSON tabbarJson;
    /**
     * Non-null only while a pre-O bind is pending; cleared when the service connects or in
     * onDestroy.
     */
    ServiceConnection beaconServiceConnection;
    /**
     * Comes from the launch intent and is cleared by notifyStartupMessage, so only the first call
     * passes the real value and later calls pass null.
     */
    String notificationIdentifier;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        YLApplication app = (YLApplication) getApplication();
        // The layout needs the tab bar JSON, so setupMain runs only from this callback and not
        // directly in onCreate.
        app.getAndSetupTabbarJSON(new YLApplication.OnRetrieveTabbarJSONListener() {
            @Override
            public void onRetrieve(YLTabbarJSON tabbarJSON) {
                tabbarJson = tabbarJSON;
                setupMain();
            }
        });
    }

    protected void setupMain() {
        YLApplication app = (YLApplication) getApplication();

        setContentView(R.layout.activity_main);

        // Inherited flag that records this activity as showing a tab bar.
        hasTabBar =true;

        app.tabBar = new YLTabBar(YLMainActivity.this);
        app.tabBar.draw(tabbarJson);

        this.navigationBar = new YLActionBar(this, tabbarJson);
        this.navigationBar.draw();

        YLCustomView.customActivityView(this);

        // code パラメータを持たない URL から起動された場合はその URL へ遷移する
        Uri uri = getIntent().getData();
        // The isHierarchical check comes first because getQueryParameter throws on opaque URIs;
        // URIs that carry a code parameter are not redirected here.
        if (uri != null && uri.isHierarchical() && uri.getQueryParameter("code") == null) {
            YLRouter.redirectToFakeEntry(this, this.getRequestCacheObservable(), uri.toString());
        }
        YLFacebook.fetchDeferredAppLink(this);

        // notificationIdentifierを受け取ってたらとっておく
        notificationIdentifier = getIntent().getStringExtra("notificationIdentifier");

        setupAd();
    }

    /**
     * ビーコンの読み取りを開始／終了
     * @param enable 開始する場合は true
     */
    private void updateBeaconScanning(boolean enable) {
        // On O and later the enable flag goes to a scheduled job as isForeground; older versions
        // bind to the service and pass it over the binder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final PersistableBundle bundle = new PersistableBundle();
            bundle.putBoolean("isForeground", enable);
            YLBeaconJobService.schedule(this, 0L, bundle);
        } else {
            Intent intent = new Intent(this, YLBeaconService.class);

            final boolean isForeground = enable;
            // One-shot connection that refreshes the beacons, sets region detection and then
            // unbinds itself.
            beaconServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    IYLBeaconService beaconInterface = IYLBeaconService.Stub.asInterface(service);
                    try {
                        beaconInterface.updateBeacons();
                        beaconInterface.canDetectRegion(isForeground);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    // Cleared before unbinding so onDestroy does not unbind the same connection
                    // again.
                    beaconServiceConnection = null;
                    unbindService(this);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };
            bindService(intent, beaconServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        YLActivationCenter center = YLActivationCenter.defaultCenter(this);
        YLActivationCodeManager manager = YLActivationCodeManager.getInstance(this);
        // Failures go to the empty error consumer, so a failed activation skips the rebuild, the
        // startup message and the notification refresh.
        center.activateWithActivationCodeObservable(manager.getActivationCode()).subscribe(new Consumer<YLTabbarJSON>() {
            @Override
            public void accept(YLTabbarJSON tabbarJSON) {
                activationCenterDidFinishActivating(tabbarJSON);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
            }
        });

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        // Only errors the user can resolve produce a notification; other failures are ignored.
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) googleAPI.showErrorNotification(this, result);
        }

        updateBeaconScanning(true);

        // Registered here and unregistered in onPause, so sound-ball updates are handled only
        // while the activity is resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(soundBallDidUpdateReceiver,
                new IntentFilter("YLSoundBallDidUpdateReceiver"));
    }

    @Override
    public void onPause() {
        super.onPause();

        updateBeaconScanning(false);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(soundBallDidUpdateReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        YLApplication app = (YLApplication) getApplication();
        // The player is destroyed and cleared only when the app has music and a player exists.
        if (app.hasMusic) {
            YLMusicPlayer musicPlayer = app.getMusicPlayer();
            if (musicPlayer != null) {
                musicPlayer.destroy();
                app.clearMusicPlayer();
            }
        }

        // Covers a pre-O bind that was still pending when the activity was destroyed.
        if (beaconServiceConnection != null) {
            unbindService(beaconServiceConnection);
            beaconServiceConnection = null;
        }
    }

    /**
     * Passes the kept identifier on, then clears it so it is delivered once.
     */
    private void notifyStartupMessage () {
        YLNotifier.getInstance(this).notifyMessageOnStartup(notificationIdentifier, this.getRequestCacheObservable(), this);
        notificationIdentifier = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        YLRuntimePermission permissionHandler = new YLRuntimePermission(this, requestCode);
        if (permissionHandler.checkGranted(permissions, grantResults)) {
            // A fine-location grant sends the startup message again, with whatever identifier is
            // still kept.
            if (requestCode == YLRuntimePermission.TYPE_FINE_LOCATION) {
                notifyStartupMessage();
            }
            permissionHandler.beforePermissionGranted();
        }
    }

    /**
     * Starts playback at index 0 only when a player exists, is not playing and reports its first
     * play.
     */
    private BroadcastReceiver soundBallDidUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            YLMusicPlayer musicPlayer = ((YLApplication) getApplication()).getMusicPlayer();
            if (musicPlayer != null && !musicPlayer.isPlaying()) {
                if (musicPlayer.getIsFirstMusicPlay()) {
                    musicPlayer.playAtIndex(0, false);
                }
            }
        }
    };

    public void activationCenterDidFinishActivating(YLTabbarJSON tabbarJson) {
        // Rebuilds only when a tab config already exists and the feed's updateComparison against
        // the new feed returns true; the application copy is updated before setupMain redraws.
        if (this.tabbarJson != null && this.tabbarJson.feed.updateComparison(tabbarJson.feed)) {
            YLApplication app = (YLApplication) getApplication();
            app.setTabbarJson(tabbarJson);
            this.tabbarJson = tabbarJson;
            setupMain();
        }

        notifyStartupMessage();

        YLNotifier.getInstance(this)
              .retrieveNotificationJSON(this.getRequestCacheObservable(), new YLNotifier.RetrieveNotificationListener() {
                  @Override
                  public void onCompleteRetrieveNotificationJSON(Boolean receivedNewNotification, Boolean receivedMessageNotification, Integer badgeCount) {
                      // The badge is set only for new notifications, on API 18 and later, and only
                      // while the activity is still alive, since the callback may arrive after
                      // destruction.
                      if (receivedNewNotification && !YLMainActivity.this.isDestroyed() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                          BadgeUtils.setBadge(YLMainActivity.this, badgeCount, false);
                      }
                  }
              });
    }
}
