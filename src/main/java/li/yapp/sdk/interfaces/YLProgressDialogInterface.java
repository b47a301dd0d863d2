package li.yapp.sdk.interfaces;

import io.reactivex.Observable;

import okhttp3.Request;
import okhttp3.Response;

/**
 * What RequestObservable needs from the screen it loads for: progress display and the screen's
 * request runner.
 */
public interface YLProgressDialogInterface {
    void showProgressDialog();

    void hideProgressDialog();

    Observable<Response> callRequestCache(Request.Builder requestBuilder);
}
