/*
 * Wraps one synchronous OkHttp call in a cold Observable. Each subscription builds a Request from
 * the given builder and executes it on the subscribing thread with the injected client. It emits
 * the response and completes only when the status is successful. The client field is filled by
 * RequestCacheObservable_MembersInjector, so injection must happen before the returned Observable
 * is subscribed.
 */
package li.yapp.sdk.rx.request;

import android.content.Context;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import javax.inject.Inject;

import okhttp3.OkHttpClient;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class RequestCacheObservable {
    static final String TAG = RequestCacheObservable.class.getSimpleName();

    String url;

    @Inject
    OkHttpClient client;

    public void setUrl(String url) {
        this.url = url;
    }

    public OkHttpClient getClient(){
        return client;
    }

    public Observable<Response> create(final Context context, final Request.Builder builder) {

        return Observable.create(new ObservableOnSubscribe<Response>() {
            @Override
            public void subscribe(ObservableEmitter<Response> observableEmitter) throws Exception {

                // A subscriber that is already disposed causes no request to be sent.
                if (observableEmitter.isDisposed()) {
                    return;
                }

                // The builder is built again on every subscription, so resubscribing sends a fresh
                // request that reflects the builder's current state.
                Request request = builder.build();

                try {
                    Call call = getClient().newCall(request);
                    final Response response = call.execute();
                    if (response.isSuccessful()) {
                        // The successful response is passed on unclosed, so the subscriber owns
                        // its body.
                        observableEmitter.onNext(response);
                        observableEmitter.onComplete();

                    }else{
                        // Otherwise the response is closed and only a Throwable with the fixed
                        // text "Cant connect" is passed on, so the status code is lost.
                        response.close();
                        observableEmitter.onError(new Throwable("Cant connect"));
                    }

                } catch (Exception e) {
                    // Failures from newCall or execute() reach the subscriber as onError with the
                    // original exception.
                    observableEmitter.onError(e);
                }
            }
        });



    }


}
