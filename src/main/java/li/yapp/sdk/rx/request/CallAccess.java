package li.yapp.sdk.rx.request;

import io.reactivex.Observable;

import li.yapp.sdk.interfaces.YLProgressDialogInterface;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Runs a request and emits its response.
 */
public interface CallAccess {
    Observable<Response> call(Request.Builder requestBuilder);

    /**
     * Runs the request through the screen's injected client (its User-Agent, cookies and cache).
     */
    class Impl implements CallAccess {
        private final YLProgressDialogInterface progressDialogInterface;

        public Impl(YLProgressDialogInterface progressDialogInterface) {
            this.progressDialogInterface = progressDialogInterface;
        }

        @Override
        public Observable<Response> call(Request.Builder requestBuilder) {
            return progressDialogInterface.callRequestCache(requestBuilder);
        }
    }
}
