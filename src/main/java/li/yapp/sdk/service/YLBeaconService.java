/*
 * Android service that scans for beacons on a repeating timer. onStartCommand creates a Handler
 * and, if beacons are supported, posts this Runnable after the manager's next interval. run() asks
 * the manager to detect, lets each detected beacon notify if it matches an event, and posts itself
 * again with the next interval. Bound clients can force an immediate update and scan, or toggle
 * region detection, through the binder. The beacon manager is created lazily and cleared when
 * created and on destroy.
 */
package li.yapp.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import li.yapp.sdk.IYLBeaconService;
import li.yapp.sdk.model.YLBeacon;
import li.yapp.sdk.model.YLBeaconManager;

public class YLBeaconService extends Service implements Runnable {

    private static String tag = YLBeaconService.class.getSimpleName();
    public static final String INTENT_EXTRA_UPDATE_BEACON = "UpdateBeacon";
    private Handler handler;
    private boolean pendingDetect = false;

    private YLBeaconManager beaconManager;

    public YLBeaconManager getBeaconManager() {
        if (beaconManager == null) {
            beaconManager = new YLBeaconManager(getApplicationContext());
            beaconManager.clear();
        }
        return beaconManager;
    }

    private IYLBeaconService.Stub binder = new IYLBeaconService.Stub() {
        @Override
        public void updateBeacons() {
            YLBeaconManager beaconManager = YLBeaconService.this.getBeaconManager();
            // handler stays null until onStartCommand has run, so binding alone never triggers a
            // scan.
            if (beaconManager != null && handler != null) {
                beaconManager.update();
                // Removing pending callbacks first keeps a single scan loop; without it, the
                // immediate post would start a second chain of delayed runs.
                handler.removeCallbacks(YLBeaconService.this);
                handler.postDelayed(YLBeaconService.this, 0);
            }
        }

        @Override
        public void canDetectRegion(boolean flg) {
            YLBeaconService.this.getBeaconManager().canDetectRegion = flg;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        tag = getApplication().getPackageName() + "/" + YLBeaconService.class.getSimpleName();

        // A repeated start command cancels the old handler's pending run before replacing it, so
        // only one loop remains.
        if (handler != null) {
            handler.removeCallbacks(this);
        }
        handler = new Handler();


        // On unsupported devices nothing is scheduled, yet the service is still restarted as
        // sticky.
        if (!getBeaconManager().isSupported()) {
            return START_STICKY;
        }

        handler.postDelayed(this, getBeaconManager().getNextInterval());

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            handler.removeCallbacks(this);
        }
        YLBeaconService.this.getBeaconManager().clear();
        super.onDestroy();
    }

    @Override
    public void run() {
        if (pendingDetect) {
            pendingDetect = false;
        }

        YLBeaconService.this.getBeaconManager().detect(new YLBeaconManager.OnDetectListener() {
            @Override
            public void onDetect(YLBeacon[] beacons) {
                for (int i = 0; i < beacons.length; i++) {
                    beacons[i].notifyIfMatchEvent();
                }
                // The next run is scheduled only inside the detect callback, so the loop stops if
                // the manager never calls onDetect.
                handler.postDelayed(YLBeaconService.this, YLBeaconService.this.getBeaconManager().getNextInterval());
            }
        });
    }

}
