/*
 * Dagger members injector that sets the notification dialog's client and requestCacheObservable
 * fields from two providers. injectMembers takes one value from each provider per call and assigns
 * it through the static helpers. Those helpers write the fields directly, so the fields must stay
 * visible to this package. create does the same as calling the constructor.
 */
package li.yapp.sdk.fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

import li.yapp.sdk.rx.request.RequestCacheObservable;

import okhttp3.OkHttpClient;

public final class YLNotificationDialogFragment_MembersInjector implements MembersInjector<YLNotificationDialogFragment> {
    private final Provider<OkHttpClient> clientProvider;
    private final Provider<RequestCacheObservable> requestCacheObservableProvider;

    public YLNotificationDialogFragment_MembersInjector(Provider<OkHttpClient> clientProvider, Provider<RequestCacheObservable> requestCacheObservableProvider) {
        this.clientProvider = clientProvider;
        this.requestCacheObservableProvider = requestCacheObservableProvider;
    }

    public static MembersInjector<YLNotificationDialogFragment> create(Provider<OkHttpClient> clientProvider, Provider<RequestCacheObservable> requestCacheObservableProvider) {
        return new YLNotificationDialogFragment_MembersInjector(clientProvider, requestCacheObservableProvider);
    }

    /**
     * The client is set before requestCacheObservable. Whether each call yields a new object
     * depends on how each provider is scoped.
     */
    @Override
    public void injectMembers(YLNotificationDialogFragment instance) {
        injectClient(instance, clientProvider.get());
        injectRequestCacheObservable(instance, requestCacheObservableProvider.get());
    }

    public static void injectClient(YLNotificationDialogFragment instance, OkHttpClient client) {
        instance.client = client;
    }

    public static void injectRequestCacheObservable(YLNotificationDialogFragment instance, RequestCacheObservable requestCacheObservable) {
        instance.requestCacheObservable = requestCacheObservable;
    }
}
