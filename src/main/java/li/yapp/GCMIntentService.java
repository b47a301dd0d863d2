package li.yapp;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import io.reactivex.functions.Consumer;

import li.yapp.sdk.config.YLDefaultManager;
import li.yapp.sdk.model.YLNotifier;
import li.yapp.sdk.module.DaggerAppComponent;
import li.yapp.sdk.module.OkHttpClientModule;
import li.yapp.sdk.module.RequestCacheObservableModule;
import li.yapp.sdk.rx.request.RequestCacheObservable;
import li.yapp.sdk.util.YLAPIUtil;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class GCMIntentService extends GCMBaseIntentService {
    /**
     * Passed to the base class constructor as the sender to register with.
     */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Its dependencies come from the injection in the constructor; both the registration request
     * and silent notifications use it.
     */
    RequestCacheObservable requestCache = new RequestCacheObservable();

    public GCMIntentService() {
        super(SENDER_ID);
        // OkHttpClientModule receives this service as its context, and the built component fills
        // requestCache's injected members.
        DaggerAppComponent.builder()
                .okHttpClientModule(new OkHttpClientModule(this, false))
                .requestCacheObservableModule(new RequestCacheObservableModule())
                .build()
                .inject(requestCache);
    }

    @Override
    public void onRegistered(Context context, String registerId) {
        // アプリサーバのendpointを取得
        YLAPIUtil.Endpoint endpoint = YLAPIUtil.endpoint(context);
        String scheme = endpoint.getScheme();
        String host = endpoint.getHost();
        int port = endpoint.getPort();
        String referrer = YLDefaultManager.getInstance(context).getReferrer();

        String pushURL = null;
        // With no host nothing is sent and an error is logged; with no token nothing is sent and
        // nothing is logged.
        if (host != null && !host.isEmpty()) {
            if (registerId != null && !registerId.isEmpty()) {
                HttpUrl.Builder builder = new HttpUrl.Builder();
                // E.g. token abc and referrer r produce the path /api/device/register with the
                // query ?token=abc&referrer=r on the endpoint's scheme, host and port.
                builder.host(host).scheme(scheme).port(port).addPathSegment("api").addPathSegment("device").addPathSegment("register").addQueryParameter("token", registerId);
                if (referrer != null && !referrer.isEmpty()) {
                    builder.addQueryParameter("referrer", referrer);
                }
                pushURL = builder.build().toString();
            }
        } else {
            Log.e("gcm_host error", "undefined host");
        }

        // pushURL stays null exactly when the host or token was missing, so the request is
        // skipped.
        if (pushURL == null || pushURL.isEmpty()) return;

        // An explicit GET with no body; the cast selects the method overload that takes a
        // RequestBody.
        Request.Builder request = new Request.Builder().url(pushURL).method("GET", (RequestBody)null);
        // The request goes through requestCache; failures reach the second consumer and are logged
        // with the exception.
        requestCache.create(context, request)
                .subscribe(new Consumer<Response>() {
                    @Override
                    public void accept(Response response) {
                        new StringBuilder("response = ").append(response);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable error) {
                        Log.e("gcm_register error", "device register request failed", error);
                    }
                });
    }

    @Override
    public void onUnregistered(Context context, String registerId) {
        // デバイスが削除されたときの処理があればここに記述
    }

    @Override
    public void onMessage(Context context, Intent intent) {
        // intentからメッセージの情報を取得
        final String message = intent.getStringExtra("message");
        final String pushID = intent.getStringExtra("id");
        final String available = intent.getStringExtra("content-available");
        
        // messageがcontent-availableの場合サイレント通知をおこなう
        if(null != available && available.equals("1")){
            // Silent pushes return here, so no message notification is shown even when an id is
            // present.
            YLNotifier.getInstance(context).notifyGCMSilent(requestCache);
            return;
        }

        // 通知バーにメッセージだすタイプ
        if (null != pushID && !pushID.isEmpty()) {
            // message may be null if the push carried none; it is passed on unchanged.
            YLNotifier.getInstance(context).notifyGCMMessage(pushID, message);
        }
    }

    @Override
    public void onError(Context context, String errorId) {
        // エラーメッセージの表示をしたい場合はここに記述
    }
}
