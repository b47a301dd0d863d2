package li.yapp.sdk.module;

import li.yapp.sdk.rx.request.RequestCacheObservable;

/**
 * Provides a new RequestCacheObservable each time. It is not member-injected here, so callers
 * inject its client right after (AppComponent.inject(RequestCacheObservable)).
 */
public class RequestCacheObservableModule {
    public RequestCacheObservable provideRequestCacheObservable() {
        return new RequestCacheObservable();
    }
}
