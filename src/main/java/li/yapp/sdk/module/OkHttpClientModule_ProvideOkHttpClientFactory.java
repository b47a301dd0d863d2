/*
 * Dagger factory that hands out the OkHttpClient from OkHttpClientModule: create wraps a module,
 * and get asks that module for a client.
 */
package li.yapp.sdk.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

public final class OkHttpClientModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  private final OkHttpClientModule module;

  public OkHttpClientModule_ProvideOkHttpClientFactory(OkHttpClientModule module) {
    this.module = module;
  }

  @Override
  public OkHttpClient get() {
    // Calls provideOkHttpClient on every get and keeps nothing here; a null result throws a
    // NullPointerException with this message.
    return Preconditions.checkNotNull(module.provideOkHttpClient(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<OkHttpClient> create(OkHttpClientModule module) {
    return new OkHttpClientModule_ProvideOkHttpClientFactory(module);
  }
}
