/*
 * Dagger members injector that fills the fragment's two @Inject fields. injectMembers takes one
 * instance from each provider and assigns it straight to the fields, which works only because
 * those fields are package-visible and this class is in the same package.
 */
package li.yapp.sdk.fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

import li.yapp.sdk.rx.request.RequestCacheObservable;

import okhttp3.OkHttpClient;

public final class YLFullScreenMapFragment_MembersInjector implements MembersInjector<YLFullScreenMapFragment> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<RequestCacheObservable> requestCacheObservableProvider;

  public YLFullScreenMapFragment_MembersInjector(
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<RequestCacheObservable> requestCacheObservableProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.requestCacheObservableProvider = requestCacheObservableProvider;
  }

  public static MembersInjector<YLFullScreenMapFragment> create(
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<RequestCacheObservable> requestCacheObservableProvider) {
    return new YLFullScreenMapFragment_MembersInjector(
        okHttpClientProvider, requestCacheObservableProvider);
  }

  /**
   * Provider.get() is called on every injection, so each injected fragment gets whatever instance
   * the provider's scope hands out.
   */
  @Override
  public void injectMembers(YLFullScreenMapFragment instance) {
    injectClient(instance, okHttpClientProvider.get());
    injectRequestCacheObservable(instance, requestCacheObservableProvider.get());
  }

  /**
   * The static setters allow a single field to be injected without creating an injector instance.
   */
  public static void injectClient(YLFullScreenMapFragment instance, OkHttpClient client) {
    instance.okHttpClient = client;
  }

  public static void injectRequestCacheObservable(YLFullScreenMapFragment instance, RequestCacheObservable requestCacheObservable) {
    instance.requestCacheObservable = requestCacheObservable;
  }
}
