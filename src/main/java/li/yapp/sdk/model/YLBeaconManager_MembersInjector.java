/*
 * Dagger members injector for YLBeaconManager: create wraps a Provider, and injectMembers takes
 * one RequestCacheObservable from it per call and assigns it to the manager's package-visible
 * field through injectRequestCacheObservable.
 */
package li.yapp.sdk.model;

import dagger.MembersInjector;

import javax.inject.Provider;

import li.yapp.sdk.rx.request.RequestCacheObservable;

public final class YLBeaconManager_MembersInjector implements MembersInjector<YLBeaconManager> {
  private final Provider<RequestCacheObservable> requestCacheObservableProvider;

  public YLBeaconManager_MembersInjector(
      Provider<RequestCacheObservable> requestCacheObservableProvider) {
    this.requestCacheObservableProvider = requestCacheObservableProvider;
  }

  public static MembersInjector<YLBeaconManager> create(
      Provider<RequestCacheObservable> requestCacheObservableProvider) {
    return new YLBeaconManager_MembersInjector(requestCacheObservableProvider);
  }

  @Override
  public void injectMembers(YLBeaconManager instance) {
    // get() is called on each injection, so whether managers share one observable depends on how
    // the provider is scoped.
    injectRequestCacheObservable(instance, requestCacheObservableProvider.get());
  }

  public static void injectRequestCacheObservable(YLBeaconManager instance,
      RequestCacheObservable requestCacheObservable) {
    instance.requestCacheObservable = requestCacheObservable;
  }
}
