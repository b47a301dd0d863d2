/*
 * Points Glide's network loading at the OkHttpClient that the application component injects. Glide
 * calls registerComponents when it sets itself up, and the client is filled in there just before
 * it is used.
 */
package li.yapp.sdk.module;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;

import javax.inject.Inject;

import li.yapp.sdk.application.YLApplication;

import okhttp3.OkHttpClient;

/**
 * Makes Glide load through the app's OkHttpClient, so images share its User-Agent, cookies and
 * cache.
 */
public final class MyGlideModule extends AppGlideModule {
  @Inject
  OkHttpClient client;

  @Override
  public void registerComponents(Context context, Glide glide, Registry registry) {
    ((YLApplication) context.getApplicationContext()).getApplicationComponent().inject(this);
    // The injection above must come first, or client is still null when the loader factory takes
    // it.
    registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(client));
  }

  @Override
  public boolean isManifestParsingEnabled() {
    // Turns off Glide's search for modules listed in the manifest, so those are not loaded
    // alongside this one.
    return false;
  }
}
