/*
 * Dagger members injector that fills the requestCacheObservable field of a
 * YLDebugLogsActivity.RequestCacheFragment. injectMembers takes a value from the provider and
 * hands it to the static injectRequestCacheObservable, which writes the field directly, so that
 * field cannot be private.
 */
package li.yapp.sdk;

import dagger.MembersInjector;

import javax.inject.Provider;

import li.yapp.sdk.rx.request.RequestCacheObservable;

public final class YLDebugLogsActivity_RequestCacheFragment_MembersInjector implements MembersInjector<YLDebugLogsActivity.RequestCacheFragment> {
  private final Provider<RequestCacheObservable> requestCacheObservableProvider;

  public YLDebugLogsActivity_RequestCacheFragment_MembersInjector(Provider<RequestCacheObservable> provider) { this.requestCacheObservableProvider = provider; }

  public static MembersInjector<YLDebugLogsActivity.RequestCacheFragment> create(Provider<RequestCacheObservable> provider) {
    return new YLDebugLogsActivity_RequestCacheFragment_MembersInjector(provider);
  }

  public void injectMembers(YLDebugLogsActivity.RequestCacheFragment fragment) {
    // Provider.get() is called once per injection; whether fragments share one observable depends
    // on the provider.
    injectRequestCacheObservable(fragment, this.requestCacheObservableProvider.get());
  }

  public static void injectRequestCacheObservable(YLDebugLogsActivity.RequestCacheFragment fragment, RequestCacheObservable requestCacheObservable) {
    fragment.requestCacheObservable = requestCacheObservable;
  }
}
