/*
 * Dagger factory that hands out the RequestCacheObservable made by RequestCacheObservableModule.
 */
package li.yapp.sdk.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import li.yapp.sdk.rx.request.RequestCacheObservable;

public final class RequestCacheObservableModule_ProvideRequestCacheObservableFactory implements Factory<RequestCacheObservable> {
  private final RequestCacheObservableModule module;

  public RequestCacheObservableModule_ProvideRequestCacheObservableFactory(RequestCacheObservableModule module) {
    this.module = module;
  }

  @Override
  public RequestCacheObservable get() {
    // The module method is called on each get(); a null result fails with a NullPointerException
    // carrying this message instead of being injected.
    return Preconditions.checkNotNull(module.provideRequestCacheObservable(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<RequestCacheObservable> create(RequestCacheObservableModule module) {
    return new RequestCacheObservableModule_ProvideRequestCacheObservableFactory(module);
  }
}
