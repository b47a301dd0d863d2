/*
 * Dagger members injector that fills the two injectable fields of YLSupportFragmentActivity from
 * providers. injectMembers calls one provider get per field, first the HTTP client and then the
 * request cache. The static inject methods can be used alone and write the fields directly, which
 * works because both fields are package-private in the same package.
 */
package li.yapp.sdk.view;

import dagger.MembersInjector;

import javax.inject.Provider;

import li.yapp.sdk.rx.request.RequestCacheObservable;

import okhttp3.OkHttpClient;

public final class YLSupportFragmentActivity_MembersInjector implements MembersInjector<YLSupportFragmentActivity> {

    private final Provider<OkHttpClient> okHttpClientProvider;
    private final Provider<RequestCacheObservable> requestCacheObservableProvider;

    public YLSupportFragmentActivity_MembersInjector(Provider<OkHttpClient> okHttpClientProvider, Provider<RequestCacheObservable> requestCacheObservableProvider) {
        this.okHttpClientProvider = okHttpClientProvider;
        this.requestCacheObservableProvider = requestCacheObservableProvider;
    }

    public static MembersInjector<YLSupportFragmentActivity> create(Provider<OkHttpClient> okHttpClientProvider, Provider<RequestCacheObservable> requestCacheObservableProvider) {
        return new YLSupportFragmentActivity_MembersInjector(okHttpClientProvider, requestCacheObservableProvider);
    }

    @Override
    public final void injectMembers(YLSupportFragmentActivity instance) {
        // Each injection calls get again, so the provider decides whether every activity gets the
        // same instance or a new one.
        injectClient(instance, okHttpClientProvider.get());
        injectRequestCacheObservable(instance, requestCacheObservableProvider.get());
    }

    public static void injectClient(YLSupportFragmentActivity instance, OkHttpClient okHttpClient) {
        instance.okHttpClient = okHttpClient;
    }

    public static void injectRequestCacheObservable(YLSupportFragmentActivity instance, RequestCacheObservable requestCacheObservable) {
        instance.requestCacheObservable = requestCacheObservable;
    }
}
