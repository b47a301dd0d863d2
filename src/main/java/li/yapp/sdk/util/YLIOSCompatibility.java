package li.yapp.sdk.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import li.yapp.sdk.application.YLApplication;

/**
 * Sizes given for the 320 point wide screen that the feeds are laid out for, carried over to this
 * screen.
 */
public class YLIOSCompatibility {
    public static final float BASE_WIDTH = 320f;

    /**
     * This screen's width in dp over the base width: 1 on a 320 dp screen, 1.125 on a 360 dp one.
     */
    public static float widthRatio(Context context) {
        return YLApplication.getDisplayWidth(context) / YLApplication.getDensity(context) / BASE_WIDTH;
    }

    /**
     * Fits the view's drawable into the view's height, the width following the drawable's aspect
     * ratio. A view not yet laid out, or without a drawable, is left alone.
     */
    public static void drawableAutoScale(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        int height = imageView.getHeight();
        if (drawable == null || height <= 0 || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.width = height * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
        imageView.setLayoutParams(layoutParams);
    }
}
