/*
 * Builds the injection graph from two modules and injects each target's fields through that
 * target's MembersInjector. initialize wires one provider per dependency. The client provider is
 * wrapped in DoubleCheck, so its first get() builds the client and later calls return that same
 * client. The RequestCacheObservable provider is not wrapped. Each inject method pulls from these
 * providers, so all targets of one component share a client. Builder.build is the only way to
 * create the component, and it needs an OkHttpClientModule.
 */
package li.yapp.sdk.module;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import li.yapp.sdk.YLDebugLogsActivity;
import li.yapp.sdk.YLDebugLogsActivity_RequestCacheFragment_MembersInjector;
import li.yapp.sdk.fragment.YLBaseFragment;
import li.yapp.sdk.fragment.YLBaseFragment_MembersInjector;
import li.yapp.sdk.fragment.YLFullScreenMapFragment;
import li.yapp.sdk.fragment.YLFullScreenMapFragment_MembersInjector;
import li.yapp.sdk.fragment.YLNotificationDialogFragment;
import li.yapp.sdk.fragment.YLNotificationDialogFragment_MembersInjector;
import li.yapp.sdk.model.YLBeaconManager;
import li.yapp.sdk.model.YLBeaconManager_MembersInjector;
import li.yapp.sdk.rx.request.RequestCacheObservable;
import li.yapp.sdk.rx.request.RequestCacheObservable_MembersInjector;
import li.yapp.sdk.view.YLSupportFragmentActivity;
import li.yapp.sdk.view.YLSupportFragmentActivity_MembersInjector;

import okhttp3.OkHttpClient;

/**
 * Written by hand in the form of a generated component, since no annotation processor runs. The
 * client is scoped to the component, so every injection of one component shares one client and
 * one disk cache.
 */
public final class DaggerAppComponent implements AppComponent {
  private Provider<OkHttpClient> provideOkHttpClientProvider;

  private Provider<RequestCacheObservable> provideRequestCacheObservableProvider;

  private DaggerAppComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {
    // DoubleCheck.provider memoizes the factory with locking, so concurrent first calls still
    // create only one client. Without it, each injection would build its own client.
    this.provideOkHttpClientProvider =
        DoubleCheck.provider(OkHttpClientModule_ProvideOkHttpClientFactory.create(builder.okHttpClientModule));
    // Not memoized: each get() goes back to the factory rather than reusing an earlier result.
    this.provideRequestCacheObservableProvider =
        RequestCacheObservableModule_ProvideRequestCacheObservableFactory.create(builder.requestCacheObservableModule);
  }

  @Override
  public void inject(RequestCacheObservable requestCacheObservable) {
    RequestCacheObservable_MembersInjector.injectClient(requestCacheObservable, provideOkHttpClientProvider.get());
  }

  @Override
  public void inject(YLSupportFragmentActivity activity) {
    YLSupportFragmentActivity_MembersInjector.injectClient(activity, provideOkHttpClientProvider.get());
    // The activity gets the same client as every other target, and its observable comes from a
    // separate get().
    YLSupportFragmentActivity_MembersInjector.injectRequestCacheObservable(activity, provideRequestCacheObservableProvider.get());
  }

  @Override
  public void inject(YLBaseFragment fragment) {
    YLBaseFragment_MembersInjector.injectClient(fragment, provideOkHttpClientProvider.get());
    YLBaseFragment_MembersInjector.injectRequestCacheObservable(fragment, provideRequestCacheObservableProvider.get());
  }

  @Override
  public void inject(YLNotificationDialogFragment fragment) {
    YLNotificationDialogFragment_MembersInjector.injectClient(fragment, provideOkHttpClientProvider.get());
    YLNotificationDialogFragment_MembersInjector.injectRequestCacheObservable(fragment, provideRequestCacheObservableProvider.get());
  }

  @Override
  public void inject(YLFullScreenMapFragment fragment) {
    YLFullScreenMapFragment_MembersInjector.injectClient(fragment, provideOkHttpClientProvider.get());
    YLFullScreenMapFragment_MembersInjector.injectRequestCacheObservable(fragment, provideRequestCacheObservableProvider.get());
  }

  @Override
  public void inject(YLBeaconManager beaconManager) {
    // The beacon manager needs only the observable, so no client is fetched.
    YLBeaconManager_MembersInjector.injectRequestCacheObservable(beaconManager, provideRequestCacheObservableProvider.get());
  }

  @Override
  public void inject(YLDebugLogsActivity.RequestCacheFragment fragment) {
    YLDebugLogsActivity_RequestCacheFragment_MembersInjector.injectRequestCacheObservable(fragment, provideRequestCacheObservableProvider.get());
  }

  @Override
  public void inject(MyGlideModule glideModule) {
    // Glide receives the same scoped client as the screens.
    MyGlideModule_MembersInjector.injectClient(glideModule, provideOkHttpClientProvider.get());
  }

  public static final class Builder {
    private OkHttpClientModule okHttpClientModule;

    private RequestCacheObservableModule requestCacheObservableModule;

    private Builder() {}

    public AppComponent build() {
      // The client module has no default and must be set before build; leaving it out fails here
      // rather than at the first injection.
      if (okHttpClientModule == null) {
        throw new IllegalStateException(OkHttpClientModule.class.getCanonicalName() + " must be set");
      }
      if (requestCacheObservableModule == null) {
        // The observable module has a no-argument default, so setting it is optional.
        this.requestCacheObservableModule = new RequestCacheObservableModule();
      }
      return new DaggerAppComponent(this);
    }

    public Builder okHttpClientModule(OkHttpClientModule okHttpClientModule) {
      // Preconditions.checkNotNull throws NullPointerException on null, so a null module is
      // rejected here instead of being replaced with a default in build.
      this.okHttpClientModule = Preconditions.checkNotNull(okHttpClientModule);
      return this;
    }

    public Builder requestCacheObservableModule(RequestCacheObservableModule requestCacheObservableModule) {
      this.requestCacheObservableModule = Preconditions.checkNotNull(requestCacheObservableModule);
      return this;
    }
  }
}
