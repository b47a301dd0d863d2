/*
 * Dagger injector that fills MyGlideModule's client field with an OkHttpClient taken from a
 * provider.
 */
package li.yapp.sdk.module;

import dagger.MembersInjector;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class MyGlideModule_MembersInjector implements MembersInjector<MyGlideModule> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  public MyGlideModule_MembersInjector(Provider<OkHttpClient> okHttpClientProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public void injectMembers(MyGlideModule instance) {
    // get() is called again on every injection, so whether modules share one client depends on the
    // provider's scope.
    injectClient(instance, okHttpClientProvider.get());
  }

  public static MembersInjector<MyGlideModule> create(Provider<OkHttpClient> okHttpClientProvider) {
    return new MyGlideModule_MembersInjector(okHttpClientProvider);
  }

  public static void injectClient(MyGlideModule instance, OkHttpClient client) {
    instance.client = client;
  }
}
