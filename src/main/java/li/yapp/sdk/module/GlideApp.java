package li.yapp.sdk.module;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.bumptech.glide.Glide;

/**
 * Entry point for image requests. Glide builds its request managers through MyGlideModule's
 * factory, so each one is a GlideRequests on the app's shared OkHttpClient.
 */
public final class GlideApp {
  private GlideApp() {
  }

  public static GlideRequests with(Context context) {
    return (GlideRequests) Glide.with(context);
  }

  public static GlideRequests with(Activity activity) {
    return (GlideRequests) Glide.with(activity);
  }

  public static GlideRequests with(FragmentActivity activity) {
    return (GlideRequests) Glide.with(activity);
  }

  public static GlideRequests with(Fragment fragment) {
    return (GlideRequests) Glide.with(fragment);
  }

  public static GlideRequests with(View view) {
    return (GlideRequests) Glide.with(view);
  }
}
