/*
 * Holds one camera source at a time: start attaches it to the surface's holder, stop halts its
 * frames, and release frees it and forgets it, so a later stop or release does nothing. Layout
 * stretches the surface, the only child, over the whole view.
 */
package li.yapp.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

/**
 * Shows the camera's preview on a surface that fills this view, and starts, stops and releases
 * the camera source that feeds the barcode detector.
 */
public class YLCameraSourcePreview extends ViewGroup {
    private SurfaceView surfaceView;
    private CameraSource cameraSource;

    public YLCameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource) throws IOException {
        // With null, the current source is stopped first, then the field is cleared below.
        if (cameraSource == null) {
            stop();
        }
        this.cameraSource = cameraSource;
        if (this.cameraSource != null) {
            // Opening the camera may throw IOException, which goes to the caller.
            this.cameraSource.start(surfaceView.getHolder());
        }
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
