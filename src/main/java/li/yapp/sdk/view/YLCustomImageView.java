package li.yapp.sdk.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import li.yapp.sdk.module.GlideApp;

/**
 * An icon loaded from a URL and tinted with one colour, or with a second colour while selected.
 */
public class YLCustomImageView extends AppCompatImageView {
    public interface OnLoadListener {
        void onLoaded(boolean success);
    }

    private boolean select = false;

    public YLCustomImageView(Context context) {
        super(context);
    }

    public YLCustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void load(String url, int color, int selectedColor, @Nullable final OnLoadListener listener) {
        ImageViewCompat.setImageTintList(this, new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}},
                new int[]{selectedColor, color}));
        GlideApp.with(getContext()).load(url).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                if (listener != null) listener.onLoaded(false);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if (listener != null) listener.onLoaded(true);
                return false;
            }
        }).into(this);
    }

    public void select(boolean select) {
        this.select = select;
        setSelected(select);
    }

    public boolean isSelect() {
        return select;
    }
}
