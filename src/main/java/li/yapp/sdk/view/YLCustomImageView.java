/*
 * Two ImageViews are stacked in a FrameLayout and show the same URL with different tints. The
 * plain one is added last and so is drawn on top, and only their alphas decide which one shows.
 * load fetches the picture once for each layer and reports the plain layer's result to the
 * listener.
 */
package li.yapp.sdk.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.widget.ImageViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import li.yapp.sdk.module.GlideApp;

/**
 * An icon loaded from a URL in two tinted layers: child 0 in the selected colour, child 1 in the
 * plain one. select(boolean) shows one of them; the scroll menu cross-fades them itself.
 */
public class YLCustomImageView extends FrameLayout {
    public interface OnLoadListener {
        void onLoaded(boolean success);
    }

    private final ImageView selectedImage;
    private final ImageView image;
    /**
     * Mirrors the selected state for isSelect.
     */
    private boolean select = false;

    public YLCustomImageView(Context context) {
        this(context, null);
    }

    public YLCustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectedImage = new ImageView(context);
        image = new ImageView(context);
        addView(selectedImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Starts with the plain layer showing and the selected one hidden.
        select(false);
    }

    public void load(String url, int color, int selectedColor, @Nullable final OnLoadListener listener) {
        // The tints go on before the requests, so each drawable shows tinted as soon as it
        // arrives. The URL is loaded twice because each layer is its own Glide target.
        ImageViewCompat.setImageTintList(selectedImage, ColorStateList.valueOf(selectedColor));
        ImageViewCompat.setImageTintList(image, ColorStateList.valueOf(color));
        GlideApp.with(getContext()).load(url).into(selectedImage);
        // Only this request carries the listener, so the selected layer's success or failure is
        // never reported; a null listener is allowed.
        GlideApp.with(getContext()).load(url).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                if (listener != null) listener.onLoaded(false);
                // Returning false lets Glide go on to set the error drawable on the view itself,
                // just as false in onResourceReady lets it set the loaded drawable.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if (listener != null) listener.onLoaded(true);
                return false;
            }
        }).into(image);
    }

    public void select(boolean select) {
        this.select = select;
        setSelected(select);
        // setSelected passes the state down to both children, while the alphas, 1 and 0, do the
        // actual switch.
        selectedImage.setAlpha(select ? 1f : 0f);
        image.setAlpha(select ? 0f : 1f);
    }

    public boolean isSelect() {
        return select;
    }
}
