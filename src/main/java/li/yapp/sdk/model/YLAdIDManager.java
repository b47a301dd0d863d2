/*
 * Keeps one process-wide copy of the advertising ID. getAndRefreshIfNone fetches the info once
 * through AdvertisingIdClient on the io scheduler while the calling thread blocks, stores it as
 * present or absent and copies a present value into the cache. getFromCache returns the ID only
 * when one is cached and limited ad tracking is off; otherwise it returns an empty string. The
 * public instance methods are synchronized, so a fetch holds off the other calls until it ends.
 */
package li.yapp.sdk.model;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.common.base.Optional;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.NoSuchElementException;

public class YLAdIDManager {

    private static final String TAG = "YLAdIDManager";

    /**
     * 唯一のインスタンス
     */
    private static YLAdIDManager instance;

    /**
     * AdInfo の情報.
     * null の場合は未取得、absent の場合は取得失敗
     */
    private Optional<AdvertisingIdClient.Info> info = null;

    /**
     * 最後に生成された info を記憶しておくためのキャッシュデータ
     */
    private AdvertisingIdClient.Info _cache_info = null;


    public static final synchronized YLAdIDManager getInstance() {

        if ( instance == null)
            instance = new YLAdIDManager();

        return instance;
    }


    private synchronized void refresh ( final Context context ) {

        // Play Services and I/O failures are caught and logged and become Optional.absent()
        // instead of an error, so a failed lookup is stored like a successful one.
        Observable<Optional<AdvertisingIdClient.Info>> infoObservable =
                Observable.just(context)
                        .observeOn(Schedulers.io())
                            .map(new Function<Context, Optional<AdvertisingIdClient.Info>>() {
                                @Override
                                public Optional<AdvertisingIdClient.Info> apply(Context context)
                                {
                                    AdvertisingIdClient.Info info = null;

                                    try {
                                        info = AdvertisingIdClient.getAdvertisingIdInfo
                                                (context);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } catch (GooglePlayServicesNotAvailableException e) {
                                        e.printStackTrace();
                                    } catch (GooglePlayServicesRepairableException e) {
                                        e.printStackTrace();
                                    }

                                    return (info == null) ? Optional.absent() : Optional.of(info);
                                }

                            });


        // blockingGet waits for the io thread; an empty result throws NoSuchElementException and
        // leaves info untouched.
        Optional<AdvertisingIdClient.Info> result =
                infoObservable.singleElement().blockingGet();
        if (result == null) {
            throw new NoSuchElementException();
        }
        info = result;

    }


    public synchronized String getAndRefreshIfNone ( final Context context ) {

        // invalidated による処理
        if ( info == null ){
            // info is assigned only in refresh, so once it is set, even to absent, later calls do
            // not fetch again.
            refresh(context);
        }

        // 有効なデータが取れてきた場合はここでチェック
        if ( info.isPresent() ) {
            // An absent result leaves any earlier cached info in place.
            _cache_info = info.get();
        }

        return getFromCache();
    }


    public synchronized String getFromCache () {

        if ( _cache_info != null && !_cache_info.isLimitAdTrackingEnabled() )
            return _cache_info.getId();

        return "";
    }


    /**
     * 保持している Info を削除します
     */
    public synchronized void clear ( ) {

        // Only the cache is cleared and info is kept, so the next getAndRefreshIfNone refills the
        // cache from info without a new fetch when it is present.
        this._cache_info = null;
    }


}
