/*
 * Keeps the last parsed response in memory and reports every result through one consumer as a
 * StateCacheResponse. bind() must run before call(). call() first replays any cached value at once
 * with flags true and false. It then returns an unstarted RequestObservable whose success handler
 * compares signatures with the previous value, stores the new value and reports it.
 */
package li.yapp.sdk.rx.request;

import io.reactivex.functions.Consumer;

import li.yapp.sdk.model.gson.YLCommonJSON;

public class RequestObservable2<T extends YLCommonJSON> {
    Class<T> type;
    Consumer<? super StateCacheResponse<T>> cacheConsumer;
    Consumer<? super Throwable> errorConsumer;
    String url;
    T cache = null;

    public RequestObservable2(Class<T> type) {
        this.type = type;
    }

    public void bind(String url, Consumer<? super StateCacheResponse<T>> cacheConsumer, Consumer<? super Throwable> errorComsumer) {
        this.url = url;
        this.cacheConsumer = cacheConsumer;
        this.errorConsumer = errorComsumer;
    }

    public T getCache(){
        return this.cache;
    }

    public void setCache(T cache){
        this.cache = cache;
    }

    public RequestObservable<T> call(){

        Consumer<T> onSuccess = new Consumer<T>() {
            @Override
            public void accept(T target) throws Exception {

                T cache = getCache();

                // isDiff is true on the first response, when there is no cache yet, or when
                // signature() differs from the cached one; equal signatures give false.
                boolean isDiff = cache == null || !target.signature().equals(cache.signature());

                setCache(target);

                cacheConsumer.accept(new StateCacheResponse<T>(target,false,isDiff));
            }
        };

        T cache = getCache();

        if(cache!=null) {
            try {
                // Exceptions thrown by the consumer during this replay are swallowed, so the
                // network request is still returned.
                cacheConsumer.accept(new StateCacheResponse<>(cache, true, false));
            }catch (Exception e){

            }
        }


        // Nothing is sent until the caller calls request() on the returned object.
        return new RequestObservable<T>(this.url,type,onSuccess,errorConsumer);

    }
}
