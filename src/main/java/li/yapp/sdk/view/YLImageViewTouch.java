/*
 * Extends the pinch-zoom image view so one outside listener hears each zoom step and the end of
 * each zoom animation. Each override runs the parent's handling first and then passes on the same
 * scale. When no listener is set, only the parent's handling runs.
 */
package li.yapp.sdk.view;

import android.content.Context;
import android.util.AttributeSet;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/** A pinch-zoomable image that tells its listener the scale as it zooms. */
public class YLImageViewTouch extends ImageViewTouch {
    public interface OnZoomListener {
        void OnZoom(float scale);

        void OnZoomAnimationCompleted(float scale);
    }

    private OnZoomListener zoomListener;

    public YLImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setZoomListener(OnZoomListener listener) {
        zoomListener = listener;
    }

    @Override
    protected void onZoom(float scale) {
        super.onZoom(scale);
        if (zoomListener != null) {
            zoomListener.OnZoom(scale);
        }
    }

    @Override
    protected void onZoomAnimationCompleted(float scale) {
        super.onZoomAnimationCompleted(scale);
        if (zoomListener != null) {
            zoomListener.OnZoomAnimationCompleted(scale);
        }
    }
}
