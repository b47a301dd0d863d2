package li.yapp.sdk.rx.request;

/**
 * One delivery of RequestObservable2: the feed, whether it is the kept copy, and whether a fresh
 * copy's signature differs from the kept one.
 */
public class StateCacheResponse<T> {
    public final T json;
    public final boolean isCache;
    public final boolean hasUpdate;

    public StateCacheResponse(T json, boolean isCache, boolean hasUpdate) {
        this.json = json;
        this.isCache = isCache;
        this.hasUpdate = hasUpdate;
    }
}
