/*
 * Runs the activation and email sign-in requests and tells the rest of the app when they end. Each
 * request method builds a cold Observable that resolves an API URL and sends the request through
 * the activity's RequestCacheObservable on the io scheduler. It parses the body with Gsonizer,
 * delivers the result on the main thread and then broadcasts
 * YLActivationCenterDidFinishActivatingNotification locally. A static instance holds the activity,
 * so defaultCenter must be called with a live activity before any request method.
 */
package li.yapp.sdk.model;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;

import li.yapp.sdk.config.YLActivationCodeManager;
import li.yapp.sdk.model.gson.fragmented.YLAppJSON;
import li.yapp.sdk.model.gson.fragmented.YLTabbarJSON;
import li.yapp.sdk.rx.Gsonizer;
import li.yapp.sdk.util.YLAPIUtil;
import li.yapp.sdk.view.YLSupportFragmentActivity;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class YLActivationCenter {
    private static final String TAG = "YLActivationCenter";
    /**
     * Both defaultCenter and the public constructor overwrite this, so constructing directly
     * replaces the instance that defaultCenter returns.
     */
    private static YLActivationCenter instance;

    private YLSupportFragmentActivity activity;

    public YLActivationCenter() {
        instance = this;
    }

    /**
     * Reuses the one instance but always swaps in the given activity, so later requests and
     * broadcasts use the most recently passed activity.
     */
    public static YLActivationCenter defaultCenter(YLSupportFragmentActivity activity) {
        if (instance == null) {
            instance = new YLActivationCenter();
        }

        instance.activity = activity;

        return instance;
    }

    public void didFinishActivatingNotification() {
        Intent notification = new Intent("YLActivationCenterDidFinishActivatingNotification");
        // Sent through LocalBroadcastManager, so only receivers in this process registered for
        // this action string see it.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(notification);
    }

    public Observable<YLTabbarJSON> activateWithActivationCodeObservable(String activationCode) {
        // Stored as soon as this method is called, before any subscription, so the code is kept
        // even if the request never runs or fails.
        YLActivationCodeManager.getInstance(activity).setActivationCode(activationCode);

        // Observable.just emits on the subscribing thread; observeOn(io) moves the request and
        // parsing off it, and the later observeOn returns the result to the main thread.
        return Observable.just(YLAPIUtil.getAbsoluteUrl(activity, "api/tabbar"))
                .observeOn(Schedulers.io())
                .flatMap(new Function<String, ObservableSource<Response>>() {
                    @Override
                    public ObservableSource<Response> apply(String url) {
                        return activity.getRequestCacheObservable()
                                .create(activity, new Request.Builder()
                                        .url(url)
                                        .method("GET", (RequestBody) null));
                    }
                })
                .map(new Function<Response, YLTabbarJSON>() {
                    @Override
                    public YLTabbarJSON apply(Response response) throws IOException, IllegalAccessException, InstantiationException {
                        return new Gsonizer<>(YLTabbarJSON.class).apply(response);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(new Action() {
                    @Override
                    public void run() {
                        YLActivationCenter.this.didFinishActivatingNotification();
                    }
                });
    }

    public Observable<YLAppJSON> authorizeWithEmailObservable(final String email, final String password) {
        if (email == null || password == null) {
            // Missing credentials reach the subscriber as an IllegalArgumentException through
            // onError rather than being thrown here; this stream has no doFinally, so no broadcast
            // follows.
            return Observable.just(new Object()).map(new Function<Object, YLAppJSON>(){
                @Override
                public YLAppJSON apply(Object o) {
                    throw new IllegalArgumentException("email or password is not found");
                }
            });
        }

        return Observable.just(YLAPIUtil.getAbsoluteUrl(activity, "api/app"))
                .observeOn(Schedulers.io())
                .flatMap(new Function<String, ObservableSource<Response>>() {
                    @Override
                    public ObservableSource<Response> apply(String url) {
                        return activity.getRequestCacheObservable().create(activity,
                                new Request.Builder()
                                        .url(url)
                                        .method("POST", new FormBody.Builder()
                                                .add("email", email)
                                                .add("password", password)
                                                .build()));
                    }
                })
                .map(new Function<Response, YLAppJSON>() {
                    @Override
                    public YLAppJSON apply(Response response) throws IOException, IllegalAccessException, InstantiationException {
                        return new Gsonizer<>(YLAppJSON.class).apply(response);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(new Action() {
                    @Override
                    public void run() {
                        YLActivationCenter.this.didFinishActivatingNotification();
                    }
                });
    }
}
