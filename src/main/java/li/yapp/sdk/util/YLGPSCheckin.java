/*
 * Runs a location-based shop check-in on top of a host fragment, with every dialog shown in that
 * fragment's child fragment manager under a fixed tag after removing any dialog already under that
 * tag. startCheckin shows a search dialog; its permission callback starts GPS and network location
 * updates plus a timeout timer. The first fix more accurate than 500 m stops both and sends
 * latitude and longitude to the stored URL, and the returned entries open a shop-list dialog.
 * Picking a shop sends its analytics log and opens a check-in dialog whose completion redirects
 * through YLRedirectConfig. The listeners share locationManager and timeoutDisposable, and both
 * are cleaned up when the search dialog closes.
 */
package li.yapp.sdk.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

import li.yapp.sdk.fragment.YLBaseFragment;
import li.yapp.sdk.fragment.checkin.YLCheckinDialog;
import li.yapp.sdk.fragment.checkin.YLCheckinErrorDialog;
import li.yapp.sdk.fragment.checkin.YLGPSDialog;
import li.yapp.sdk.fragment.checkin.YLShopListDialog;
import li.yapp.sdk.interfaces.YLProgressDialogInterface;
import li.yapp.sdk.model.YLAnalytics;
import li.yapp.sdk.model.YLRedirectConfig;
import li.yapp.sdk.model.gson.fragmented.YLGPSCheckinJSON;
import li.yapp.sdk.rx.request.RequestCacheObservable;
import li.yapp.sdk.rx.request.RequestObservable;

import okhttp3.Request;
import okhttp3.Response;

public class YLGPSCheckin {
    static final String TAG = YLGPSCheckin.class.getSimpleName();

    /**
     * Host fragment that supplies the activity, context, child fragment manager and request cache
     * for every step of the flow.
     */
    YLBaseFragment fragment;
    /**
     * Base check-in endpoint; send appends the coordinate query string to it with a leading "?".
     */
    private String url;

    /**
     * Called by YLGPSDialog when its permission request finishes. On a grant it checks the
     * activity, context, fine-location permission and LocationManager in turn, and any failure
     * shows the location error and closes the search dialog before returning.
     */
    private YLGPSDialog.OnRequestPermissionListener permissionListener = new YLGPSDialog.OnRequestPermissionListener() {
        @Override
        public void onRequestPermissionFinished(boolean permitted) {
            if (permitted) {
                Activity activity = fragment.getActivity();
                Context context = fragment.getContext();

                if (activity == null) {
                    showLocationError();
                    dismissDialog();
                    return;
                }

                if (context == null) {
                    showLocationError();
                    dismissDialog();
                    return;
                }

                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    showLocationError();
                    dismissDialog();
                    return;
                }

                locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager == null) {
                    showLocationError();
                    dismissDialog();
                    return;
                }

                boolean gpsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean networkEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                // With both providers off, no update could ever arrive, so the error dialog's
                // positive button opens the system location settings instead of waiting for the
                // timeout.
                if (!gpsEnable && !networkEnable) {
                    showErrorDialog("位置情報取得に失敗しました。\n位置情報をONにして再度お試しください。",
                            "設定", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    fragment.startActivity(intent);
                                }
                            }, "キャンセル");
                    dismissDialog();
                    return;
                }

                // Both providers feed the same listener (at most one update per 1000 ms and 100 m
                // each), so whichever first delivers an accurate enough fix wins.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 100.0f, locationListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 100.0f, locationListener);

                // 一定時間内に位置情報が取得できなければエラーにする
                timeoutDisposable = Observable.timer(LOCATION_REQUEST_TIMEOUT, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer() {
                            @Override
                            public void accept(Object o) throws Exception {
                                // The listener and the close handler dispose this timer once the
                                // flow has moved on, so a disposed or missing timer means no
                                // timeout error should be shown.
                                if (timeoutDisposable == null || timeoutDisposable.isDisposed()) {
                                    return;
                                }
                                timeoutDisposable.dispose();
                                showLocationError();
                                dismissDialog();
                            }
                        });
            } else {
                // 権限が得られなかった場合、ダイアログを閉じる
                dismissDialog();
            }
        }
    };

    /**
     * Looks up the search dialog by its tag and does nothing when it is already gone, so every
     * error path can call it right after showing an error.
     */
    void dismissDialog() {
        Fragment dialogFragment = fragment.getChildFragmentManager().findFragmentByTag("YLGPSDialogFragment");
        if (dialogFragment != null && dialogFragment instanceof YLGPSDialog) {
            ((YLGPSDialog) dialogFragment).dismiss();
        }
    }

    /**
     * Runs when the search dialog closes: it stops location updates and cancels the timeout, so
     * neither can show results or errors after the user has left the dialog.
     */
    private YLGPSDialog.OnDialogCloseListener dialogCloseListener = new YLGPSDialog.OnDialogCloseListener() {
        @Override
        public void onDialogClosed() {
            if (locationManager != null) {
                locationManager.removeUpdates(locationListener);
            }

            if (timeoutDisposable == null || timeoutDisposable.isDisposed()) {
                return;
            }

            timeoutDisposable.dispose();
        }
    };

    /**
     * 取得した JSON の entry 部分の JSON文字列表現を引き渡して、店舗一覧ダイアログを表示します。
     */
    private void setShopListDialog(String title, String shopEntryListString) {
        // Any shop list still shown under the same tag is removed first, so a repeated search
        // never stacks two lists.
        FragmentManager manager = fragment.getChildFragmentManager();
        Fragment dialogFragment = manager.findFragmentByTag("YLShopListDialogFragment");

        if (dialogFragment != null) {
            manager.beginTransaction().remove(dialogFragment).commitAllowingStateLoss();
        }

        YLShopListDialog shopListDialog = YLShopListDialog.newInstance(title, shopEntryListString);
        shopListDialog.setOnShopEntrySelectedListener(shopEntryListener);
        shopListDialog.show(manager, "YLShopListDialogFragment");
    }

    /**
     * Receives the shop the user picked from the list; a null entry is ignored.
     */
    YLShopListDialog.OnShopEntrySelectedListener shopEntryListener = new YLShopListDialog.OnShopEntrySelectedListener() {
        @Override
        public void onShopEntrySelected(YLGPSCheckinJSON.Entry shopEntry) {
            if(shopEntry != null){
                YLAnalytics.YLAnalyticsEvent analytics = shopEntry.analytics;
                sendLog(analytics);
                showCheckinDialog(shopEntry);
            }
        }

        // Sends the entry's analytics log URL as a request whose result is thrown away. The
        // request is skipped when there is no event, the URL is empty, or it has no scheme or
        // path, and failures are only printed.
        private void sendLog(YLAnalytics.YLAnalyticsEvent analytics) {
            if(analytics == null) return;

            String logURL = analytics.logURL();
            // 送信先のURLが不正なら送信しない。
            if (TextUtils.isEmpty(logURL)) return;

            Uri uri = Uri.parse(logURL);
            if (TextUtils.isEmpty(uri.getScheme()) || TextUtils.isEmpty(uri.getPath())){
                return;
            }

            new RequestObservable<>(logURL, String.class,
                    new Consumer() {
                        @Override
                        public void accept(Object o) throws Exception {
                            // 送信成功時は何もしない
                        }
                    },
                    new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            throwable.printStackTrace();
                        }
                    }).request(progressDialogInterface);
        }

        // The check-in dialog needs the entry's transition link, so an entry without a transition
        // shows the check-in failure error instead.
        private void showCheckinDialog(YLGPSCheckinJSON.Entry shopEntry) {
            if (shopEntry == null || shopEntry.transition == null) {
                showErrorDialog("チェックインに失敗しました。\n通信環境をお確かめください。", "OK", null, null);
                return;
            }

            FragmentManager manager = fragment.getChildFragmentManager();
            Fragment dialogFragment = manager.findFragmentByTag("YLCheckinDialogFragment");

            if (dialogFragment != null) {
                manager.beginTransaction().remove(dialogFragment).commitAllowingStateLoss();
            }

            YLCheckinDialog checkinDialog = YLCheckinDialog.newInstance(shopEntry.title, "チェックインしました", shopEntry.transition._href);
            checkinDialog.setOnCheckinCompletionListener(checkinCompletionListener);
            checkinDialog.show(manager, "YLCheckinDialogFragment");
        }
    };

    /**
     * Gets a URL back from the check-in dialog and redirects through a fake entry only when it has
     * a scheme, a path and a non-empty query. The query is held in a variable named hostname, so a
     * URL without any "?" part ends in the communication error.
     */
    private YLCheckinDialog.OnCheckinCompletionListener checkinCompletionListener = new YLCheckinDialog.OnCheckinCompletionListener() {
        @Override
        public void onCheckinCompleted(String url) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String path = uri.getPath();
            String hostname = uri.getQuery();

            if (TextUtils.isEmpty(scheme) || TextUtils.isEmpty(path)  || TextUtils.isEmpty(hostname)) {
                showCommunicationError();
            }else {
                YLRedirectConfig.from(fragment).fakeEntry(url).redirect();
            }

        }
    };

    /**
     * Set by the permission callback; read by the location listener and the close handler to stop
     * updates.
     */
    private LocationManager locationManager = null;

    /**
     * Seconds to wait for an accurate fix before the location error is shown.
     */
    static final int LOCATION_REQUEST_TIMEOUT = 30;
    /**
     * Timeout subscription; stays null until location updates start.
     */
    Disposable timeoutDisposable = null;

    /**
     * Only stores the host fragment and URL; nothing starts until startCheckin is called.
     */
    public YLGPSCheckin(YLBaseFragment fragment, String url) {
        this.fragment = fragment;
        this.url = url;
    }

    /**
     * Entry point: shows the search dialog with the permission and close listeners attached; the
     * rest of the flow starts from the dialog's permission callback.
     */
    public void startCheckin() {
        FragmentManager manager = fragment.getChildFragmentManager();
        Fragment dialogFragment = manager.findFragmentByTag("YLGPSDialogFragment");
        if (dialogFragment != null) {
            manager.beginTransaction().remove(dialogFragment).commitAllowingStateLoss();
        }

        YLGPSDialog dialog = YLGPSDialog.newInstance("店舗を検索中");
        dialog.setOnRequestPermissionListener(permissionListener);
        dialog.setOnDialogCloseListener(dialogCloseListener);
        dialog.show(manager, "YLGPSDialogFragment");
    }

    /**
     * Accepts only a fix with reported accuracy under 500 m. For example, an 800 m fix is ignored
     * and updates continue until the timeout, while a 120 m fix ends the search.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            float accuracy = location.getAccuracy();
            if (accuracy < 500.f) {
                if (locationManager != null) {
                    // Removing updates at once keeps the other provider from triggering a second
                    // send.
                    locationManager.removeUpdates(this);
                }
                if (timeoutDisposable != null && !timeoutDisposable.isDisposed()) {
                    timeoutDisposable.dispose();
                }
                send(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        // Checks the location and the URL, then requests shop entries for the coordinates and
        // parses them as YLGPSCheckinJSON.
        private void send(Location location) {
            if (location == null) {
                showLocationError();
                dismissDialog();
                return;
            }

            if (url == null) {
                showCommunicationError();
                dismissDialog();
                return;
            }

            Uri uri = Uri.parse(url);
            // A base URL with no scheme or path is rejected before any request is built.
            if (TextUtils.isEmpty(uri.getScheme()) || TextUtils.isEmpty(uri.getPath())) {
                showCommunicationError();
                dismissDialog();
                return;
            }

            double lat = location.getLatitude();
            double lon = location.getLongitude();
            // The doubles are appended in their default string form; for example, latitude 1.5 and
            // longitude 2.25 give the base URL plus "?latitude=1.5&longitude=2.25".
            String url = YLGPSCheckin.this.url + "?latitude=" + lat + "&longitude=" + lon;

            new RequestObservable<>(url, YLGPSCheckinJSON.class,
                    new Consumer() {
                        @Override
                        public void accept(Object o) throws Exception {
                            YLGPSCheckinJSON json = (YLGPSCheckinJSON) o;

                            // A response with no feed or no entry list counts as a communication
                            // error, the same as a failed request.
                            if (json == null || json.feed == null || json.feed.entry == null) {
                                showCommunicationError();
                                dismissDialog();
                                return;
                            }


                            // The shop-list dialog takes the entries as a JSON string, so they are
                            // serialized again with the shared Gson settings, including its date
                            // format.
                            String str = YLGsonUtil.gson().toJson(json.feed.entry);
                            setShopListDialog("チェックインする店舗を選択", str);

                            // 店舗一覧ダイアログを開いたタイミングで、検索中に使用したダイアログは閉じる。
                            dismissDialog();
                        }
                    },
                    new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // Network or parse failure: the error is logged, then the
                            // communication error is shown and the search dialog is closed.
                            Log.e(TAG, "[send][error] throwable=" + throwable);
                            throwable.printStackTrace();
                        showCommunicationError();
                            dismissDialog();
                        }
                    }).request(progressDialogInterface);
        }
    };

    /**
     * Passed to every request here. Showing and hiding progress do nothing, because the search
     * dialog already shows that work is going on.
     */
    private YLProgressDialogInterface progressDialogInterface = new YLProgressDialogInterface() {
        @Override
        public void showProgressDialog() {

        }

        @Override
        public void hideProgressDialog() {

        }

        @Override
        public Observable<Response> callRequestCache(Request.Builder request) {
            // Requests go through the fragment's request cache; with no context or no cache, this
            // returns null instead of an observable.
            Context context = fragment.getContext();
            RequestCacheObservable requestCacheObservable = fragment.getRequestCacheObservable();
            if (context == null || requestCacheObservable == null) {
                return null;
            }
            return requestCacheObservable.create(context, request);
        }
    };

    /**
     * 通信エラーのダイアログを表示します。
     * GPSCheckin では、チェックインできないことがそのままエラーになるので呼び出し元では特に意識せずに呼べば OK。
     */
    final void showCommunicationError() {
        // Shown for a missing URL, a bad response or a failed request.
        showErrorDialog("通信エラーです。\n再度お試しください。", "OK", null, null);
    }

    final void showLocationError() {

        // Shown for missing permission or services, a timeout, or a null location.
        showErrorDialog("位置情報の取得に失敗しました。\n通信環境をお確かめください。", "OK", null, null);
    }

    /**
     * Replaces any error dialog already shown, so only the latest error is visible.
     */
    private void showErrorDialog(String title,
                                 String positiveText, View.OnClickListener positiveListener,
                                 String negativeText) {

        FragmentManager manager = fragment.getChildFragmentManager();
        Fragment dialogFragment = manager.findFragmentByTag("YLCheckinErrorDialogFragment");

        if (dialogFragment != null) {
            manager.beginTransaction().remove(dialogFragment).commitAllowingStateLoss();
        }

        YLCheckinErrorDialog errorDialog = YLCheckinErrorDialog.newInstance(title, positiveText, negativeText);
        errorDialog.setOnPositiveClickListener(positiveListener);
        // The negative button gets no click listener; only the positive button can carry an
        // action, such as opening settings.
        errorDialog.setOnNegativeClickListener(null);
        errorDialog.show(manager, "YLCheckinErrorDialogFragment");

    }

}
