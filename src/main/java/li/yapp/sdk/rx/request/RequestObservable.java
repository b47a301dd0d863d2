/*
 * Runs one HTTP request and delivers the parsed result to the callbacks given at construction.
 * request() starts from the stored builder on the main thread and shows the progress dialog. It
 * then switches to an I/O thread, where OkHttpObservable performs the call and yields the given
 * type. It returns to the main thread, hides the dialog when the stream ends, and hands each value
 * to onSuccess or any error to onError. The String constructor prepares a GET request for the URL.
 */
package li.yapp.sdk.rx.request;

import android.content.Context;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.schedulers.Schedulers;

import li.yapp.sdk.interfaces.YLProgressDialogInterface;
import li.yapp.sdk.interfaces.YLSimpleProgressDialogInterface;

import okhttp3.Request;
import okhttp3.RequestBody;

public class RequestObservable<T> {
    Request.Builder requestBuilder;
    Class<T> type;
    Consumer<? super T> onSuccess;
    Consumer<? super Throwable> onError;

    public  RequestObservable(String url, Class<T> type, Consumer<? super T> onSuccess, Consumer<? super Throwable> onError) {
        // GET needs a null body, because OkHttp rejects a request body on GET.
        this(new Request.Builder().url(url).method("GET", (RequestBody)null), type, onSuccess, onError);
    }

    public RequestObservable(Request.Builder requestBuilder, Class<T> type, Consumer<? super T> onSuccess, Consumer<? super Throwable> onError) {
        this.requestBuilder = requestBuilder;
        this.type = type;
        this.onSuccess = onSuccess;
        this.onError = onError;
    }

    public Disposable request(final YLProgressDialogInterface ylpdi) {
        Observable observable = Observable.just(requestBuilder)
                .observeOn(AndroidSchedulers.mainThread());
        // doOnEach calls this for the single onNext and again for onComplete, so
        // showProgressDialog runs twice per request and the dialog interface must accept repeated
        // calls.
        Consumer showProgress = new Consumer(){
            @Override
            public void accept(Object o) throws Exception {
                ylpdi.showProgressDialog();
            }
        };
        ObjectHelper.requireNonNull(showProgress, "consumer is null");
        // 通知ごとにプログレスダイアログを表示する
        return observable.doOnEach(showProgress)
                .observeOn(Schedulers.io())
                .flatMap(new OkHttpObservable(new CallAccess.Impl(ylpdi), type))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .doFinally(new Action(){
                    @Override
                    public void run() throws Exception {
                        ylpdi.hideProgressDialog();
                    }
                })
                .flatMap(new Function(){
                    @Override
                    public Object apply(final Object o) throws Exception {
                        return Observable.create(new ObservableOnSubscribe(){
                            @Override
                            public void subscribe(ObservableEmitter e) throws Exception {
                                if (!e.isDisposed()) {
                                    e.onNext(o);
                                    e.onComplete();
                                }
                            }
                        });
                    }
                })
                .subscribe(onSuccess, onError);
    }

    public Disposable request(Context context, RequestCacheObservable obj) {
        // Builds the progress dialog interface from context and obj, then runs the request as
        // above.
        return this.request(YLSimpleProgressDialogInterface.createInstance(context, obj));
    }
}
