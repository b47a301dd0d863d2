/*
 * Implements YLProgressDialogInterface without any visible progress: showProgressDialog and
 * hideProgressDialog do nothing, and callRequestCache hands the builder to the
 * RequestCacheObservable given at creation, together with the stored Context. Instances come only
 * from createInstance, which wraps the private constructor.
 */
package li.yapp.sdk.interfaces;

import android.content.Context;

import io.reactivex.Observable;

import li.yapp.sdk.rx.request.RequestCacheObservable;

import okhttp3.Request;
import okhttp3.Response;

public class YLSimpleProgressDialogInterface implements YLProgressDialogInterface {

    Context context;
    RequestCacheObservable requestCacheObservable;

    private YLSimpleProgressDialogInterface(Context context, RequestCacheObservable requestCacheObservable) {
        this.context = context;
        this.requestCacheObservable = requestCacheObservable;
    }

    public static YLSimpleProgressDialogInterface createInstance(Context context, RequestCacheObservable rco) {
        return new YLSimpleProgressDialogInterface(context, rco);
    }

    /**
     * Left empty, so callers that show and hide a dialog around a request see nothing on screen.
     */
    @Override
    public void showProgressDialog() {
    }

    @Override
    public void hideProgressDialog() {

    }

    @Override
    public Observable<Response> callRequestCache(Request.Builder requestBuilder) {
        return requestCacheObservable.create(context, requestBuilder);
    }
}
