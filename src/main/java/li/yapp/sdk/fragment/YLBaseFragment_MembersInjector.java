/*
 * Dagger members injector that sets the OkHttpClient and RequestCacheObservable fields of
 * YLBaseFragment from two providers. injectMembers asks each provider once per call, and the
 * static inject methods write the package-private fields directly, which is why this class sits in
 * the fragment's package.
 */
package li.yapp.sdk.fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

import li.yapp.sdk.rx.request.RequestCacheObservable;

import okhttp3.OkHttpClient;

public final class YLBaseFragment_MembersInjector
  implements MembersInjector<YLBaseFragment>
{
  private final Provider<OkHttpClient> okHttpClientProvider;
  private final Provider<RequestCacheObservable> requestCacheObservableProvider;
  
  public YLBaseFragment_MembersInjector(Provider<OkHttpClient> okHttpClientProvider, Provider<RequestCacheObservable> requestCacheObservableProvider)
  {
    this.okHttpClientProvider = okHttpClientProvider;
    this.requestCacheObservableProvider = requestCacheObservableProvider;
  }
  
  public static MembersInjector<YLBaseFragment> create(Provider<OkHttpClient> okHttpClientProvider, Provider<RequestCacheObservable> requestCacheObservableProvider)
  {
    return new YLBaseFragment_MembersInjector(okHttpClientProvider, requestCacheObservableProvider);
  }
  
  public static void injectClient(YLBaseFragment instance, OkHttpClient client)
  {
    instance.okHttpClient = client;
  }
  
  public static void injectRequestCacheObservable(YLBaseFragment instance, RequestCacheObservable requestCacheObservable)
  {
    instance.requestCacheObservable = requestCacheObservable;
  }
  
  /**
   * The client is set before the request cache; onCreate then injects the request cache object
   * itself.
   */
  public void injectMembers(YLBaseFragment instance)
  {
    injectClient(instance, okHttpClientProvider.get());
    injectRequestCacheObservable(instance, requestCacheObservableProvider.get());
  }
}
