/*
 * Fetches the app's notification feed, turns entries tagged as iBeacon notifications into YLBeacon
 * objects, and runs timed Bluetooth LE scan windows that match advertisements against them. detect
 * starts a cycle: it either reuses the registered beacons or requests the feed first. _startScan
 * then resets beacon state, starts the platform scanner and posts afterScan on the handler after a
 * window length read from resources. Scan callbacks feed findBeaconByBytes, which parses UUID,
 * major and minor and marks matching beacons; afterScan stops the scan, settles beacons and
 * reports to the OnDetectListener. The registered beacons live in a static map shared by every
 * instance, and getNextInterval tells the caller how long to wait before the next detect.
 */
package li.yapp.sdk.model;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import li.yapp.sdk.R;
import li.yapp.sdk.model.gson.YLCategory;
import li.yapp.sdk.model.gson.fragmented.YLNotifyNotificationJSON;
import li.yapp.sdk.module.AppComponent;
import li.yapp.sdk.module.DaggerAppComponent;
import li.yapp.sdk.module.OkHttpClientModule;
import li.yapp.sdk.module.RequestCacheObservableModule;
import li.yapp.sdk.rx.request.RequestCacheObservable;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.util.YLAPIUtil;

public class YLBeaconManager {
    private static final String TAG = "YLBeaconManager";

    /**
     * Keyed by notification entry id; being static, clear() on any instance empties it for all
     * instances.
     */
    private static volatile Map<String, YLBeacon> beacons = new HashMap();

    BluetoothAdapter _adapter;

    BluetoothLeScanner leScanner;

    private Context context;

    /**
     * Set once the feed has been turned into beacons, even when no entry qualified; while true,
     * detect skips the network request and scans at once.
     */
    private boolean isCreatedBeacon = false;

    public interface OnDetectListener {
        void onDetect(YLBeacon[] detectedBeacons);
    }

    private OnDetectListener listener;

    private Map<String, YLBeacon> detectedBeacons = new HashMap();
    /**
     * Raw 20-byte UUID/major/minor buffers already handled in the current window, so each
     * advertiser is processed once per window; cleared when a window starts and when it ends.
     */
    HashSet<ByteBuffer> detectedBeaconHash = new HashSet<>();

    private AppComponent applicationComponent;

    @Inject
    RequestCacheObservable requestCacheObservable;

    Disposable requestSubscription;

    /**
     * Set during a window when a matched beacon canNotify(); _startScan reads it to size the next
     * window, and getNextInterval reads it to pick the delay before the next detect.
     */
    private boolean leastOneMatch = false;

    public boolean canDetectRegion = false;

    /**
     * -1 means not yet read from resources; the getters below fill these lazily.
     */
    int _scan_length_with_least_one = -1;
    int _scan_length_with_nothing = -1;

    //bluetooth os service restart
    private int beaconsZeroCount = 0;
    private static boolean CanBluetoothDeviceRestart;
    private boolean canResetBluetoothDevice = true;

    /**
     * Created without a looper argument, so afterScan runs on the looper of the thread that built
     * the manager.
     */
    private Handler handler;
    private BluetoothManager bluetoothManager;
    /* scanCallbackの定義 */
    /* Build.VERSION.SDK_INT >= 21の場合 ScanCallbackを、それ以外はBluetoothAdapter.LeScanCallbackを使う */
    public Object scanCallback;

    /**
     * Ends a scan window: stops the scanner, may power-cycle the adapter, then settles beacons and
     * reports them to the listener if one is set.
     */
    private Runnable afterScan = new Runnable() {
        @Override
        public void run() {
            stopScan();
            detectedBeaconHash.clear();
            if (CanBluetoothDeviceRestart) {
                if (detectedBeaconHash.size() == 0) {
                    beaconsZeroCount++;
                    // After more than 10 counted windows the adapter is power-cycled;
                    // canResetBluetoothDevice then blocks a second cycle until it is set true
                    // again.
                    if (beaconsZeroCount > 10 && canResetBluetoothDevice) {
                        beaconsZeroCount = 0;
                        canResetBluetoothDevice = false;

                        // restart the bluetooth device
                        beaconsZeroCount = 0;
                        getAdapter().disable();

                        try {
                            // Polls the adapter state up to 10 times at 500 ms, so each wait
                            // blocks the handler's thread for at most about 5 seconds.
                            for (int i = 0; i < 10; i++) {
                                if (getAdapter().getState() == BluetoothAdapter.STATE_OFF) {
                                    break;
                                }
                                Thread.sleep(500);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Dropping the cached adapter and scanner makes getAdapter and
                        // getLeScanner fetch fresh instances after the restart.
                        _adapter = null;
                        leScanner = null;
                        getAdapter().enable();

                        try {
                            for (int i = 0; i < 10; i++) {
                                if (getAdapter().getState() == BluetoothAdapter.STATE_ON) {
                                    break;
                                }
                                Thread.sleep(500);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    beaconsZeroCount = 0;
                    canResetBluetoothDevice = true;
                }
            }
            if (listener != null) {
                for (Map.Entry<String, YLBeacon> beaconPair : beacons.entrySet()) {
                    YLBeacon beacon = beaconPair.getValue();
                    if (beacon.isFinding()) {
                        beacon.detect(false);
                        beacon.resetTransition();
                        beacon.getFenceTransition(); // update transition (1=enter)
                    }
                    // Every registered beacon is put in, matched or not, keyed by getId(), so the
                    // listener receives all of them.
                    detectedBeacons.put(beacon.getId(), beacon);
                }
                if (detectedBeacons.size() > 0) {
                    listener.onDetect(detectedBeacons.values().toArray(new YLBeacon[detectedBeacons.size()]));
                } else {
                    listener.onDetect(new YLBeacon[0]);
                }
            }
        }
    };
    private boolean _isSupported = false;
    private boolean _createdIsSupported = false;

    /**
     * Injects requestCacheObservable first, because the second inject call works on that field.
     * Then builds the scan callback for the OS: ScanCallback on API 21+, LeScanCallback on 18–20,
     * and none below 18, which stopScan checks for.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public YLBeaconManager(Context context) {
        this.context = context;
        handler = new Handler();

        getApplicationComponent(context).inject(this);
        getApplicationComponent(context).inject(requestCacheObservable);

        /* SDK Version とOSのバージョンによって、スキャンの挙動が異なる */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                scanCallback = new ScanCallback() {
                    @Override
                    @SuppressLint("NewApi")
                    public void onScanResult(int callbackType, ScanResult result) {
                        super.onScanResult(callbackType, result);
                        // A result without a parsed scan record has no bytes to match.
                        if (result.getScanRecord() == null) {
                            return;
                        }
                        findBeaconByBytes(result.getRssi(), result.getScanRecord().getBytes());
                    }

                    // Typically, onBatchScanResults() will be called if:
                    // a) The scan mode is SCAN_MODE_OPPORTUNISTIC or
                    // b) Report delay mode is enabled in ScanSettings
                    // In all other cases, onScanResult() is the callback.
                    @Override
                    @SuppressLint("NewApi")
                    public void onBatchScanResults(List<ScanResult> results) {
                        // Batch results are not passed to findBeaconByBytes, so nothing delivered
                        // this way is matched.
                        super.onBatchScanResults(results);
                    }

                    /**
                     * ScanFailedError                       Description
                     * SCAN_FAILED_ALREADY_STARTED           アプリがscanningの開始を試み、scanningはすでに実行中
                     * SCAN_FAILED_APPLICATION_REGISTRATION_FAILED	アプリケーションを登録できなかった原因
                     * SCAN_FAILED_FEATURE_UNSUPPORTED	要求されたされたオプションのBLE機能は、デバイスでサポートされていません。
                     * SCAN_FAILED_INTERNAL_ERROR	Bluetoothスタックの内部エラー
                     */
                    @Override
                    @SuppressLint("NewApi")
                    public void onScanFailed(int errorCode) {
                        // The failure is not reported further; the window still ends when
                        // afterScan runs.
                        super.onScanFailed(errorCode);
                    }
                };
            } else {
                scanCallback = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                        findBeaconByBytes(rssi, scanRecord);
                    }
                };
            }
        }

    }

    /**
     * Builds the Dagger component once per manager and caches it; the context passed on later
     * calls is ignored.
     */
    public AppComponent getApplicationComponent(Context context) {
        if (applicationComponent == null) {
            applicationComponent = DaggerAppComponent
                    .builder()
                    .okHttpClientModule(new OkHttpClientModule(context))
                    .requestCacheObservableModule(new RequestCacheObservableModule())
                    .build();
        }
        return applicationComponent;
    }

    /**
     * Full reset: also empties the shared static beacon map and drops the cached adapter and
     * scanner, so the next detect requests the feed again.
     */
    public void clear() {
        stopScan();
        listener = null;
        isCreatedBeacon = false;
        beacons.clear();
        _adapter = null;
        leScanner = null;
    }

    /**
     * Keeps the registered beacons but clears isCreatedBeacon, so the next detect requests the
     * feed and setContentAsBeacon can reuse the existing beacon objects by entry id.
     */
    public void update() {
        stopScan();
        listener = null;
        isCreatedBeacon = false;
    }

    /**
     * An earlier request still in flight is disposed first, so its result no longer starts a scan.
     * With BLE unsupported or switched off, the listener gets an empty array at once.
     */
    public void detect(final OnDetectListener l) {
        listener = l;

        /* 通知の取得 */
        String url = YLAPIUtil.getAbsoluteUrl(context, "api/notification");

        if (requestSubscription != null && !requestSubscription.isDisposed()) {
            requestSubscription.dispose();
        }

        /* bluetoothが利用不可の場合終了 */
        if (!isBleEnable()) {
            listener.onDetect(new YLBeacon[0]);
            return;
        }

        /*  登録済みのBeaconがある場合は新しいリクエストを作らずにスキャンを始める */
        if (isCreatedBeacon) {
            startScan();
            return;
        }


        requestSubscription = new RequestObservable<YLNotifyNotificationJSON>(
                url,
                YLNotifyNotificationJSON.class,
                new Consumer<YLNotifyNotificationJSON>() {
                    @Override
                    public void accept(YLNotifyNotificationJSON notification) {
                        setContentAsBeacon(notification);
                        startScan();
                    }
                },
                new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                        // On failure the listener still gets an empty result, so the caller is
                        // answered either way.
                        listener.onDetect(new YLBeacon[0]);
                        Toast.makeText(context, R.string.no_data_found, Toast.LENGTH_LONG).show();
                    }
                })
                .request(context, requestCacheObservable);

    }

    /**
     * Rebuilds the beacon map from the feed, reusing existing YLBeacon objects by entry id so
     * their state carries over. Entries with no category or an empty id are skipped. Only the
     * first category whose scheme ends with "/ns/notification?type" and whose term is "ibeacon"
     * makes an entry a beacon.
     */
    private void setContentAsBeacon(YLNotifyNotificationJSON item) {
        Map<String, YLBeacon> oldBeacons = new HashMap<>(beacons);
        beacons.clear();
        for (YLNotifyNotificationJSON.Entry _entry : item.feed.entry) {
            /* ノーマルな通知の場合はスキップ */
            if (_entry.category.size() <= 0) {
                continue;
            }
            /* Beaconのスキャンに必要な情報が欠けていたらスキップ */
            if (_entry.id.isEmpty()) {
                continue;
            }
            String entryId = _entry.id;

            for (YLCategory category : _entry.category) {
                if (category._term.isEmpty() || category._scheme.isEmpty()) {
                    continue;
                }
                /* ibeaconが設定されているかをチェック */
                String _scheme = category._scheme;
                String _term = category._term;
                if (_scheme.endsWith("/ns/notification?type") && _term.equals("ibeacon")) {
                    YLBeacon beacon = null;
                    if (oldBeacons.containsKey(entryId)) {
                        beacon = oldBeacons.get(entryId);
                    } else {
                        beacon = new YLBeacon(context);
                    }
                    if (beacon != null) {
                        // save settings
                        beacon.setEntry(_entry);
                        beacons.put(entryId, beacon);
                    }
                    break;
                }
            }
        }
        // Set even when no entry qualified, so an empty feed is not requested again until update
        // or clear.
        isCreatedBeacon = true;
    }

    /**
     * With beacons registered, a real scan window starts. Otherwise every beacon not already in
     * LEAVE is forced to leave, and afterScan is posted after 100 ms to report them without
     * scanning.
     */
    private void startScan() {
        if (isCreatedBeacon) {
            _startScan();
        } else {
            leastOneMatch = false;
            detectedBeacons.clear();
            for (Map.Entry<String, YLBeacon> beaconPair : beacons.entrySet()) {
                YLBeacon beacon = beaconPair.getValue();
                if (beacon.getFenceTransition() != YLBeacon.BEACONFENCE_TRANSITION_LEAVE) {
                    beacon.forceLeave();
                    detectedBeacons.put(beacon.getId(), beacon);
                }
            }
            if (afterScan != null) handler.postDelayed(afterScan, 100);
        }

    }

    /**
     * Window length in ms used when the previous window matched a notifiable beacon; read from
     * resources once.
     */
    private int getScanLengthWithLeastOne() {
        if (_scan_length_with_least_one == -1) {
            _scan_length_with_least_one = context.getResources().getInteger(R.integer.beacon_scan_length_with_least_one);
        }
        return _scan_length_with_least_one;
    }


    private int getScanLengthWithNothing() {
        if (_scan_length_with_nothing == -1) {
            _scan_length_with_nothing = context.getResources().getInteger(R.integer.beacon_scan_length_with_nothing);
        }
        return _scan_length_with_nothing;
    }


    /**
     * Stops any running scan first so the callback is not registered twice. It then clears
     * per-window state and resets every beacon, passing canDetectRegion on.
     */
    private void _startScan() {
        stopScan();
        detectedBeacons.clear();
        detectedBeaconHash.clear();
        // Snapshot taken before the reset, because findBeaconByBytes sets leastOneMatch again
        // during the new window.
        boolean previousLeastOneMatch = leastOneMatch;
        leastOneMatch = false;
        for (Map.Entry<String, YLBeacon> beaconPair : beacons.entrySet()) {
            YLBeacon beacon = beaconPair.getValue();
            beacon.init();
            beacon.resetRssi();
            beacon.resetTransition();

            beacon.setCanDetectRegion(canDetectRegion);
        }

        /* SDK Version および OSのバージョンによって、スキャンの仕方が異なる */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startScanWithLeScanner();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startScanWithLeScan();
        }

        // The window length follows whether the previous window matched a notifiable beacon.
        int interval = previousLeastOneMatch ? getScanLengthWithLeastOne() : getScanLengthWithNothing();

        if (afterScan != null) {
            handler.postDelayed(afterScan, interval);
        }
    }

    /**
     * Does nothing without an adapter or a callback, as below API 18. On API 21+ the scanner comes
     * fresh from the adapter rather than the cached field, and it is null while Bluetooth is off.
     */
    private void stopScan() {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null || scanCallback == null) {
            return;
        }
        /* スキャンを停止する */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothLeScanner leScanner = adapter.getBluetoothLeScanner();
            if (leScanner != null)
                leScanner.stopScan((ScanCallback) scanCallback);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            adapter.stopLeScan((BluetoothAdapter.LeScanCallback) scanCallback);
        }
    }

    /**
     * Caches the adapter from BluetoothManager; returns null when bluetoothManager was never set,
     * which is the case below API 18.
     */
    @TargetApi(18)
    private BluetoothAdapter getAdapter() {
        if (bluetoothManager == null) {
            _adapter = null;
            return null;
        }

        if (this._adapter == null) {
            _adapter = bluetoothManager.getAdapter();
        }

        return this._adapter;
    }

    /**
     * Caches the scanner. This relies on getAdapter being non-null, which detect checks through
     * isBleEnable before scanning.
     */
    @TargetApi(21)
    private BluetoothLeScanner getLeScanner() {
        if (this.leScanner == null) {
            leScanner = getAdapter().getBluetoothLeScanner();
        }
        return this.leScanner;
    }

    /**
     * An empty filter list and default settings report every advertisement, leaving all matching
     * to findBeaconByBytes.
     */
    @TargetApi(21)
    public void startScanWithLeScanner() {
        List<ScanFilter> filters = new ArrayList();
        ScanFilter.Builder filterBuilder = new ScanFilter.Builder();

        ScanSettings settings = new ScanSettings.Builder().build();
        getLeScanner().startScan(
                filters,
                settings,
                (ScanCallback) scanCallback);
    }

    @TargetApi(18)
    public void startScanWithLeScan() {
        getAdapter().startLeScan((BluetoothAdapter.LeScanCallback) scanCallback);
    }

    /**
     * Reads the 20 bytes at offsets 9–28: a 16-byte UUID as two big-endian longs, then a
     * big-endian major at 16 and minor at 18. Records shorter than 29 bytes are ignored.
     */
    public void findBeaconByBytes(int rssi, byte[] scanRecord) {
        if (scanRecord == null || scanRecord.length < 29) {
            return;
        }
        byte[] bytes = Arrays.copyOfRange(scanRecord, 9, 29);

        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        long high = buffer.getLong();
        long low = buffer.getLong();
        UUID uuid = new UUID(high, low);
        int major = YLBeaconManager.bytesToInteger(bytes, 16);
        int minor = YLBeaconManager.bytesToInteger(bytes, 18);

        // ByteBuffer equality and hashing cover only the bytes from the position on, so the buffer
        // is rewound past the two getLong calls: the set keys on UUID, major and minor.
        buffer.rewind();
        if(detectedBeaconHash.contains(buffer)){
            return;
        }
        detectedBeaconHash.add(buffer);

        for (Map.Entry<String, YLBeacon> beaconPair : beacons.entrySet()) {
            String beaconId = beaconPair.getKey();
            YLBeacon beacon = beaconPair.getValue();

            // Major and minor narrow the match only when the beacon defines them, while the UUID
            // must always be equal. For example, a beacon with major 5 and no minor matches any
            // minor under its UUID with major 5.
            boolean matched = true;
            if (beacon.hasMinor) {
                matched = beacon.minor == minor;
            }
            if (beacon.hasMajor) {
                matched = matched && beacon.major == major;
            }
            matched = beacon.uuid.equals(uuid) && matched;

            if (matched) {
                // 最低ひとつでもビーコンの検知ができた場合は検知できなかったときよりインターバルを短くするための処理
                if (beacon.canNotify()) {
                    leastOneMatch = true;
                }

                // Because of the duplicate check above, each advertiser updates a beacon's RSSI at
                // most once per window.
                beacon.updateRssi(rssi);
                beacon.detect(true);

                detectedBeacons.put(beaconId, beacon);
            }
        }
    }

    /**
     * True only when the device has BLE, a BluetoothManager exists, and the adapter is switched
     * on.
     */
    public boolean isBleEnable() {
        /* bluetooth adapter チェック LOLLIPOP以下は BluetoothLeScannerが未実装 */
        if (!isSupported() || bluetoothManager == null) {
            return false;
        }

        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) {
            return false;
        }
        boolean bluetoothEnable = adapter.isEnabled();

        return bluetoothEnable;
    }

    /**
     * Caches the FEATURE_BLUETOOTH_LE check after the first call; always false below API 18.
     */
    public boolean isSupported() {
        if (_createdIsSupported) return _isSupported;

        boolean createdIsSupported = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            createdIsSupported = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        }
        _createdIsSupported = true;
        _isSupported = createdIsSupported;
        return _isSupported;
    }

    /**
     * -1 means not yet read; a resource value of -1 would be read again on every call.
     */
    int _interval_without_service = -1;
    int _interval_with_least_one = -1;

    private int getIntervalWithoutService() {
        if (_interval_without_service == -1) {
            _interval_without_service = context.getResources().getInteger(R.integer.beacon_interval_without_service);
        }
        return _interval_without_service;
    }

    private int getIntervalWithLeastOne() {
        if (_interval_with_least_one == -1) {
            _interval_with_least_one = context.getResources().getInteger(R.integer.beacon_interval_with_least_one);
        }
        return _interval_with_least_one;
    }

    /**
     * Delay before the next detect: the with-least-one interval only when BLE is on and the latest
     * window matched a notifiable beacon.
     */
    public int getNextInterval() {
        if (!isBleEnable()) {
            return getIntervalWithoutService();
        }
        return leastOneMatch ? getIntervalWithLeastOne() : getIntervalWithoutService();
    }

    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Two uppercase hex digits per byte, high nibble first: {0x0A, 0xFF} gives "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Unsigned big-endian 16-bit value from src[offset] and src[offset+1]: bytes 0x01, 0x02 give
     * 258, and the range is 0–65535.
     */
    public static int bytesToInteger(byte[] src, int offset) {
        int value = 0;
        value = ((src[offset] & 0xFF) << 8)
                | (src[offset + 1] & 0xFF);
        return value;
    }

}
