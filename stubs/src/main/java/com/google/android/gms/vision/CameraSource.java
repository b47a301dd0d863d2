// Stand-in for play-services-vision's CameraSource (not served before AndroidX; the camera is a
// device). Its "camera" is the image file that the system property "camera.image" names: while
// started it reads that file as a frame and hands it to the detector, again every 100 ms, on the
// main thread.
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource {
    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;
    public static final String IMAGE_PROPERTY = "camera.image";

    private final Detector<?> detector;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int facing = CAMERA_FACING_BACK;
    private int width = 1024;
    private int height = 768;
    private float fps = 30.0f;
    private boolean autoFocus;
    private boolean started;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            String path = System.getProperty(IMAGE_PROPERTY);
            Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
            if (bitmap != null) {
                detector.receiveFrame(new Frame.Builder().setBitmap(bitmap).build());
            }
            if (started) {
                handler.postDelayed(this, 100);
            }
        }
    };

    /** Fails as a camera that can't be opened does when no image file is named. */
    public CameraSource start(SurfaceHolder holder) throws IOException {
        if (System.getProperty(IMAGE_PROPERTY) == null) {
            throw new IOException("no camera: set " + IMAGE_PROPERTY);
        }
        if (!started) {
            started = true;
            handler.post(nextFrame);
        }
        return this;
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(nextFrame);
    }

    public void release() {
        stop();
        detector.release();
    }

    public static class Builder {
        private final CameraSource source;

        public Builder(Context context, Detector<?> detector) {
            source = new CameraSource(detector);
        }

        public Builder setFacing(int facing) {
            source.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            source.width = width;
            source.height = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            source.fps = fps;
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocus) {
            source.autoFocus = autoFocus;
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }
}
