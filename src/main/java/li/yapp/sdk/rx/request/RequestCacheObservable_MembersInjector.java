/*
 * Dagger members injector for RequestCacheObservable. It holds a provider of OkHttpClient, and on
 * injectMembers it asks that provider for a client and writes it directly into the package-visible
 * client field.
 */
package li.yapp.sdk.rx.request;

import dagger.MembersInjector;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class RequestCacheObservable_MembersInjector implements MembersInjector<RequestCacheObservable> {

  private final Provider<OkHttpClient> clientProvider;

  public RequestCacheObservable_MembersInjector(Provider<OkHttpClient> clientProvider) {
    this.clientProvider = clientProvider;
  }

  public static MembersInjector<RequestCacheObservable> create(Provider<OkHttpClient> clientProvider) {
    return new RequestCacheObservable_MembersInjector(clientProvider);
  }

  @Override
  public void injectMembers(RequestCacheObservable instance) {
    // get() is called once per injection, so each instance receives whatever the provider yields
    // at that moment.
    injectClient(instance, clientProvider.get());
  }

  public static void injectClient(RequestCacheObservable instance, OkHttpClient client) {
    instance.client = client;
  }
}
