/*
 * Wraps a Glide request manager, bound to a Context or a support Fragment, so that every image
 * load into an ImageView goes through one set of options. Each load method starts from getOptions,
 * which picks the disk cache strategy from the URL. setSizedAlpha then adds a transparent
 * placeholder and a fixed target size when a Size is given. The request is then sent with a
 * thumbnail at 0.2 of the size. The placeholder drawable is built on the first sized call and
 * reused by later calls on the same instance, whatever size those calls pass.
 */
package li.yapp.sdk.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import jp.wasabeef.glide.transformations.CropSquareTransformation;

import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.module.GlideRequests;
import li.yapp.sdk.util.YLAPIUtil;
import li.yapp.sdk.util.YLImageUtil;

// Glide 向けのサポートクラス
// Glide の設定を自動的にするためのラッパー的な役割
public class YLGlideSupport {

    /**
     * Used for the drawable's resources and for the endpoint lookup in getOptions; in the Fragment
     * constructor it is whatever the fragment returns at construction time.
     */
    private Context context;
    private GlideRequests glideRequests;
    /**
     * Stays null until the first setSizedAlpha call with a non-empty size; after that it is kept
     * for the life of this instance.
     */
    private BitmapDrawable placeholderDrawable = null;

    private YLGlideSupport(Context context) {
        this.context = context;

        this.glideRequests = GlideApp.with(context);
        // Must run after glideRequests is set, since it applies the defaults to that request
        // manager.
        applyDefaultOptions();
    }

    private YLGlideSupport(Fragment fragment) {
        this.context = fragment.getContext();
        this.glideRequests = GlideApp.with(fragment);
        applyDefaultOptions();
    }

    /**
     * On API 26 and later, disallowing the hardware config keeps decoded bitmaps in a normal
     * software config, so their pixels can be read and the bitmaps drawn like any other Bitmap.
     */
    private void applyDefaultOptions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // ダウンロードされた画像を Bitmap にする際の設定
            this.glideRequests.applyDefaultRequestOptions(
                    new RequestOptions()
                            .disallowHardwareConfig()
            );
        }
    }

    public static YLGlideSupport with(Context context) {
        return new YLGlideSupport(context);
    }

    public static YLGlideSupport with(Fragment fragment) {
        return new YLGlideSupport(fragment);
    }

    /**
     * Same as the four-argument form with isTransparent false, so the image is fitted, not cropped
     * to a square.
     */
    public void fitCenter(final ImageView imageView, String imageUrl, YLImageUtil.Size size) {
        fitCenter(imageView, imageUrl, size, false);
    }

    /**
     * The transform or fitCenter is set after getOptions' dontTransform, so it is the one in
     * effect. For example, isTransparent true with a 400x300 image gives a 300x300 centre square
     * instead of a letterboxed fit.
     */
    public void fitCenter(final ImageView imageView, String imageUrl, YLImageUtil.Size size, boolean isTransparent) {
        RequestOptions options = setSizedAlpha(size, getOptions(context, imageUrl));
        if (isTransparent) {
            options = options.transform(new CropSquareTransformation());
        } else {
            options = options.fitCenter();
        }

        glideRequests.load(imageUrl)
                .thumbnail(0.2f)
                .fitCenter()
                .apply(options)
                .into(imageView);
    }

    /**
     * The centre crop is chained after apply, so it is set on top of the dontTransform that the
     * options carry.
     */
    public void centerCrop(ImageView imageView, String imageUrl, YLImageUtil.Size size) {
        RequestOptions options = setSizedAlpha(size, getOptions(context, imageUrl));

        glideRequests.load(imageUrl)
                .thumbnail(0.2f)
                .apply(options)
                .centerCrop()
                .into(imageView);
    }

    /**
     * No scale transform is added here, so the image is shown with only the options from
     * getOptions and setSizedAlpha.
     */
    public void load(ImageView imageView, String imageUrl, YLImageUtil.Size size) {
        RequestOptions options = setSizedAlpha(size, getOptions(context, imageUrl));

        glideRequests.load(imageUrl)
                .thumbnail(0.2f)
                .apply(options)
                .into(imageView);
    }

    /**
     * Returns the options unchanged for a null or empty size. Otherwise it adds an ALPHA_8
     * placeholder and a fixed decode size. For example, a 300x200 size makes a 300x200 bitmap of
     * one byte per pixel (60,000 bytes), and override(300, 200) replaces the original-size
     * override from getOptions.
     */
    public RequestOptions setSizedAlpha(YLImageUtil.Size size, RequestOptions options) {
        if (size == null || size.isEmpty()) {
            return options;
        }

        try {
            if (placeholderDrawable == null) {
                Bitmap placeholder = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ALPHA_8);
                // Marks the bitmap as mdpi, so the BitmapDrawable, which takes the screen density
                // from the resources, scales it. At 480 dpi, a 100 px wide placeholder reports 300
                // px wide.
                placeholder.setDensity(DisplayMetrics.DENSITY_DEFAULT);
                placeholderDrawable = new BitmapDrawable(context.getResources(), placeholder);
            }

            return options
                    .placeholder(placeholderDrawable)
                    .override(size.getWidth(), size.getHeight());
        }
        catch (OutOfMemoryError oome) {
            return options;
        }
    }

    /**
     * True only when the URL's host equals the current endpoint's host and its first path segment
     * is exactly "asset". For example, path "/asset/a.png" splits into "", "asset" and "a.png", so
     * index 1 matches. A relative URL has no host and gives false.
     */
    public static boolean canUseCache(Context context, String imageUrl) {
        Uri uri = Uri.parse(imageUrl);

        String host = uri.getHost();
        String path = uri.getPath();

        YLAPIUtil.Endpoint endpoint = YLAPIUtil.endpoint(context);

        if (host != null && host.equals(endpoint.getHost())) {
            if (path != null) {
                String[] pathSegments = path.split("/");
                if (pathSegments.length >= 2) {
                    return pathSegments[1].equals("asset");
                }
            }
        }

        return false;
    }

    /**
     * ALL stores both the source and the resized result on disk; AUTOMATIC lets Glide pick per
     * source. Integer.MIN_VALUE is Glide's marker for loading at the original size. LOW priority
     * puts these loads behind others.
     */
    public static RequestOptions getOptions(Context context, String imageUrl) {
        return new RequestOptions()
                .diskCacheStrategy(canUseCache(context, imageUrl) ? DiskCacheStrategy.ALL : DiskCacheStrategy.AUTOMATIC)
                .dontAnimate()
                .dontTransform()
                .priority(Priority.LOW)
                .override(Integer.MIN_VALUE);
    }
}
