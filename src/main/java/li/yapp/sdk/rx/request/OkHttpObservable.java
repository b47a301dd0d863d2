/*
 * A function, fit for flatMap, that sends each Request.Builder through its CallAccess and turns
 * each Response into a T.
 */
package li.yapp.sdk.rx.request;

import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import li.yapp.sdk.rx.Gsonizer;

import okhttp3.Request;

/**
 * Turns a request into the observable of its parsed body.
 */
public class OkHttpObservable<T> implements Function<Request.Builder, ObservableSource<T>> {
    private final CallAccess callAccess;
    private final Class<T> type;

    public OkHttpObservable(CallAccess callAccess, Class<T> type) {
        this.callAccess = callAccess;
        this.type = type;
    }

    @Override
    public ObservableSource<T> apply(Request.Builder requestBuilder) {
        // Each emitted Response is mapped through a Gsonizer for the given class, and an error
        // from the call passes through unchanged.
        return callAccess.call(requestBuilder).map(new Gsonizer<>(type));
    }
}
