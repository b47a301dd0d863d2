/*
 * Streams camera frames into native code through the camera2 API. open and setActivity lead to
 * tryCameraOpen, which first obtains the camera permission through a separate activity and then
 * posts the real open to a private looper thread. The device, session and image callbacks are
 * registered with null handlers from that thread, so they run there too and share its fields
 * without locking. A successful open builds a 640x480 YUV ImageReader and a preview request, the
 * configured session starts a repeating request, and each frame goes to processData. close tears
 * this down and bumps mOpenCount so callbacks from an earlier open can tell they are stale.
 */
package com.talnelix;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class Camera2
{
    private Context       mContext       = null;
    private Activity      mActivity      = null;
    private CameraManager mCameraManager = null;    // requires API level 21+
    private CameraThread  mCameraThread  = null;    // camera events in their own thread

    private CameraDevice               mCameraDevice     = null;
    private CameraCaptureSession       mSession          = null;
    private CaptureRequest.Builder     mRequestBuilder   = null;
    private ImageReader                mImageReader      = null;
    /**
     * Generation counter. close increments it, and each DeviceStateCallback keeps the value
     * current at its openCamera call, so a mismatch inside a callback means close ran in between.
     */
    private int                        mOpenCount        = 0;
    /**
     * True from the openCamera call until a device callback arrives. It stops a second posted open
     * from issuing another openCamera in the meantime.
     */
    private boolean                    mOpening          = false;

    /**
     * Set by open and cleared by close on the caller's thread. tryCameraOpen does nothing while it
     * is false, which is what ends retries after a stale open.
     */
    private boolean mCameraShouldBeOpen                  = false;
    private boolean mUseFrontCamera                      = false;
    private boolean mMirrorFrames                        = false;
    private boolean mEnabled                             = true;
    private boolean mTorchActive                         = false;    // torch vs flash
    /**
     * Lets each activity launch the permission request once. If the permission is still missing on
     * a later try, tryCameraOpen finishes the activity instead; setActivity resets it.
     */
    private boolean mTriedPermissionThisActivity         = false;

    /**
     * Clockwise degrees computed at open time from the display rotation and sensor orientation,
     * passed with every frame to processData.
     */
    private int mCameraRotation                          = 0;


    public Camera2 (Context context)
    {
        mContext = context;

        // The thread sets mHandler only once it runs, so the constructor waits until it is set
        // before any method can post to it.
        mCameraThread = new CameraThread(new Runnable()
        {
            @Override
            public void run()
            {
            }
        });

        mCameraThread.start();
        while (mCameraThread.mHandler == null) Thread.yield ();
    }


    /**
     * Records that the camera is wanted and tries to open it. If there is no activity yet, a later
     * setActivity call retries.
     */
    public void open ()
    {
        mCameraShouldBeOpen = true;
        tryCameraOpen();
    }


    /**
     * A new activity gets a fresh permission attempt, and the open is retried because
     * tryCameraOpen needs an activity both for the permission prompt and for reading the display
     * rotation.
     */
    public void setActivity (Activity activity)
    {
        mActivity = activity;
        mTriedPermissionThisActivity = false;
        tryCameraOpen ();
    }


    public void tryCameraOpen ()
    {
        if (!mCameraShouldBeOpen)               return;
        if (mActivity == null)                  return;

        // Without permission, the first try for this activity launches PermissionsActivity with a
        // title and description from string resources looked up by name. A second failed try means
        // access was refused, so the activity is finished.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            if (!mTriedPermissionThisActivity)
            {
                // start permission request activity and return
                String  identifier = mContext.getPackageName ();
                Resources res      = mContext.getResources ();
                int prompt = res.getIdentifier ("erCameraPermissionRequired", "string", identifier);
                int detail = res.getIdentifier ("erCameraPermissionDetail",   "string", identifier);
                mTriedPermissionThisActivity = true;

                Intent intent = new Intent (mActivity, PermissionsActivity.class);
                intent.putExtra("title", res.getString(prompt));
                intent.putExtra("description", res.getString(detail));
                intent.putExtra("permission", Manifest.permission.CAMERA);
                // Returns without opening; the camera opens only on a later call to tryCameraOpen
                // once the permission is held.
                mActivity.startActivity (intent);
                return;
            }

            mActivity.finish ();    // refused to give camera access
            return;
        }

        // The open itself runs on the camera thread, so the checks and field updates below are
        // serialised with close and the device callbacks that run there.
        mCameraThread.mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Any of these means an open already succeeded or is pending. Posts run one at
                    // a time, so a second queued open sees them set and does nothing.
                    if (mSession != null)           return; // already open
                    if (mCameraDevice != null)      return;
                    if (mOpening)                   return;

                    if (mCameraManager == null) mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);

                    // Takes the first camera with the wanted facing that offers YUV_420_888
                    // output.
                    CameraInfo camera = getCameraFacing (mUseFrontCamera ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK);
                    if (camera == null)
                    {
                        Log.e ("ASG", "Unable to find suitable camera");
                        return;
                    }


                    // get current rotation of display
                    WindowManager  wm       = mActivity.getWindowManager ();
                    Display        display  = wm.getDefaultDisplay ();
                    int            rotation = display.getRotation ();
                    int            deg      = 0;

                    switch (rotation)
                    {
                        case Surface.ROTATION_90:  deg =  90; break;
                        case Surface.ROTATION_180: deg = 180; break;
                        case Surface.ROTATION_270: deg = 270; break;
                    }


                    // The display angle is turned a further 90 degrees before being combined with
                    // the sensor angle. For example, ROTATION_90 gives 90 then 180, and a back
                    // sensor at 90 degrees yields (90 - 180 + 360) % 360 = 270.
                    deg = (deg + 90) % 360;
                    int offset = camera.info.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    // A front sensor's orientation is reflected before use, so 270 becomes 90 and
                    // 0 stays 0.
                    if (mUseFrontCamera)   offset = (360 - offset) % 360;

                    mMirrorFrames = mUseFrontCamera;
                    // Adding 360 keeps the operand non-negative, since offset minus deg can be as
                    // low as -270.
                    mCameraRotation   = (offset - deg + 360) % 360;

                    // The callback captures the current mOpenCount, and the null handler delivers
                    // its events on this thread's looper. mOpening is set only after openCamera
                    // returns, so a throwing call leaves it false and a later try can start again.
                    mCameraManager.openCamera(camera.id, new DeviceStateCallback (mOpenCount), null);
                    mOpening = true;
                }
                catch (Exception e)
                {
                    Log.e ("ASG", "Unable to open camera");
                }
            }
        });
    }


    /**
     * Clears the wish to be open at once, but the teardown is posted to the camera thread, so it
     * runs after any open already queued there.
     */
    public void close ()
    {
        mCameraShouldBeOpen = false;

        mCameraThread.mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (mSession != null)
                {
                    mSession.close ();
                    mSession = null;
                }

                // Each resource is nulled after closing so that the guards in tryCameraOpen let
                // the next open proceed.
                if (mCameraDevice != null)
                {
                    mCameraDevice.close();
                    mCameraDevice = null;
                }

                if (mImageReader != null)
                {
                    mImageReader.close ();
                    mImageReader = null;
                }

                // Incrementing even when nothing was open marks any device callback still pending
                // from an earlier openCamera as stale, and its onOpened will close that device.
                mOpenCount++;
            }
        });
    }


    /**
     * Restarts only on a real change. close and then open post in that order to the camera thread,
     * so the teardown runs before the new open, and the camera ends up requested open even if it
     * was closed before.
     */
    private void useFrontCamera (boolean useFront)
    {
        if (mUseFrontCamera == useFront)    return;
        mUseFrontCamera = useFront;

        // restart camera
        close ();
        open();
    }


    /**
     * Reports whether the first back-facing camera in the id list has a flash unit. A camera
     * access failure or the absence of a back camera gives false.
     */
    private boolean hasTorch ()
    {
        if (mCameraManager == null) mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);

        try
        {
            String[] ids = mCameraManager.getCameraIdList ();

            for (String id : ids)
            {
                CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics (id);

                if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK)
                {
                    return characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                }
            }
        }
        catch (CameraAccessException e)
        {
            return false;
        }

        return false;
    }


    /**
     * Stores the wanted flash state and applies it from the camera thread. With no session yet,
     * the value is picked up when onConfigured calls updateSession.
     */
    private void useTorch (boolean enabled)
    {
        mTorchActive = enabled;

        mCameraThread.mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                updateSession ();
            }
        });
    }


    /**
     * Reapplies the torch setting by replacing the repeating request, and does nothing without a
     * session or while mEnabled is false. A failure drops the session reference so that later
     * calls return early.
     */
    public void updateSession ()
    {
        if (mSession == null)   return;

        if (mEnabled)
        {
            try
            {
                if (mTorchActive)   mRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                else                mRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);

                mSession.setRepeatingRequest(mRequestBuilder.build(), null, null);
            }
            catch (Exception e)
            {
                Log.e ("ASG", "Unable to start camera stream");
                mSession = null;
            }
        }
    }


    boolean hasFrontCamera ()
    {
        CameraInfo front = getCameraFacing(CameraCharacteristics.LENS_FACING_FRONT);
        return front != null;
    }


    /**
     * Gets the camera manager lazily here too, because hasFrontCamera may run before any open.
     * Returns null if no camera of that facing lists YUV_420_888 sizes or if the id list cannot be
     * read.
     */
    private CameraInfo getCameraFacing (int facing)
    {
        if (mCameraManager == null) mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);

        try
        {
            String[] ids = mCameraManager.getCameraIdList ();

            for (String id : ids)
            {
                CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics (id);

                if (characteristics.get(CameraCharacteristics.LENS_FACING) == facing)
                {
                    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    Size[] resolutions         = map.getOutputSizes (ImageFormat.YUV_420_888);

                    // Cameras without YUV_420_888 output are skipped, because the ImageReader uses
                    // that format.
                    if (resolutions == null)    continue;

                    CameraInfo info = new CameraInfo ();
                    info.id   = id;
                    info.info = characteristics;
                    return     info;
                }
            }
        }
        catch (CameraAccessException e)
        {
        }

        return null;
    }


    /**
     * Pairs a camera id with its characteristics so the open code can read the sensor orientation
     * without querying again.
     */
    private class CameraInfo
    {
        String                id;
        CameraCharacteristics info;
    }


    /**
     * Created from onOpened on the camera thread with a null handler, so these callbacks run there
     * too. On success the session is stored and the first repeating request is issued.
     */
    class SessionStateCallback extends CameraCaptureSession.StateCallback
    {
        @Override
        public void onConfigured (CameraCaptureSession session)
        {
            mSession = session;
            updateSession ();
        }

        @Override
        public void onConfigureFailed (CameraCaptureSession session)
        {
            mSession = null;
        }
    }


    /**
     * Device callbacks tied to the open generation passed in; mCount differing from mOpenCount
     * means close ran after this openCamera call.
     */
    class DeviceStateCallback extends CameraDevice.StateCallback
    {
        private int mCount;

        DeviceStateCallback (int count)
        {
            mCount = count;
        }

        @Override
        public void onOpened (CameraDevice camera)
        {
            mOpening = false;
            // Stale open: the device is released and tryCameraOpen decides again, opening anew
            // only if open was called after that close.
            if (mCount != mOpenCount)
            {
                camera.close ();
                tryCameraOpen ();
                return;
            }

            try
            {
                mCameraDevice = camera;

                // Two buffered images at 640x480. acquireLatestImage below discards older ones, so
                // the native side gets the newest frame.
                mImageReader = ImageReader.newInstance (640, 480, ImageFormat.YUV_420_888, 2);
                mImageReader.setOnImageAvailableListener(new ImageCallback(), null);

                mRequestBuilder = camera.createCaptureRequest (CameraDevice.TEMPLATE_PREVIEW);
                List<Surface> outputs = new ArrayList<Surface> ();

                outputs.add(mImageReader.getSurface ());
                // The reader's surface is both the session's only output and the request target; a
                // target outside the session outputs would make the request fail.
                mRequestBuilder.addTarget (outputs.get(0));

                camera.createCaptureSession (outputs, new SessionStateCallback (), null);
            }
            catch (Exception e)
            {
                Log.e ("ASG", "Unable to create camera session");
                // Clearing mCameraDevice after closing lets a later tryCameraOpen start over.
                camera.close ();
                mCameraDevice = null;
            }
        }

        @Override
        public void onDisconnected (CameraDevice camera)
        {
            // Only a failure during opening is handled here. mOpening is cleared so a new open can
            // run, and a stale generation retries at once.
            if (mOpening)
            {
                mOpening = false;
                if (mCount != mOpenCount) tryCameraOpen ();
            }
        }

        @Override
        public void onError (CameraDevice camera, int error)
        {
            if (mOpening)
            {
                mOpening = false;
                if (mCount != mOpenCount) tryCameraOpen ();
            }
        }
    }


    class ImageCallback implements ImageReader.OnImageAvailableListener
    {
        @Override
        public void onImageAvailable (ImageReader reader)
        {
            Image image = reader.acquireLatestImage ();

            if (image == null)   return;

            Image.Plane[] planes = image.getPlanes ();

            if (planes == null)              return;
            // YUV_420_888 yields one luma plane and two chroma planes; frames with another plane
            // count are skipped.
            if (planes.length != 3)          return;

            ByteBuffer Y = planes[0].getBuffer ();
            int        rY= planes[0].getRowStride ();

            ByteBuffer U = planes[1].getBuffer ();
            int        rU= planes[1].getRowStride ();
            // Only the U pixel stride is passed, since YUV_420_888 gives both chroma planes the
            // same pixel stride.
            int        pU= planes[1].getPixelStride ();

            ByteBuffer V = planes[2].getBuffer ();
            int        rV= planes[2].getRowStride ();

            // The mirror flag and rotation are read for every frame, but they only change when the
            // camera is reopened.
            processData (Y, rY, U, rU, pU, V, rV, mMirrorFrames, mCameraRotation);

            // Closing returns the buffer to the reader, which holds only two images, and the plane
            // buffers are invalid afterwards, so processData must be finished with them by this
            // point.
            image.close ();
        }
    }


    /**
     * Implemented in native code. It receives the plane buffers with their row strides, the shared
     * chroma pixel stride, the mirror flag and the rotation in degrees.
     */
    private native void processData (ByteBuffer Y, int rY, ByteBuffer U, int rU, int pU, ByteBuffer V, int rV, boolean mirror, int rotation);


    /**
     * Looper thread that all camera work is posted to.
     */
    class CameraThread extends Thread
    {
        /**
         * Written once from run and read by other threads, hence volatile; the constructor's wait
         * loop relies on seeing this write.
         */
        public  volatile Handler  mHandler   = null;
        private Runnable mOnStarted = null;

        public CameraThread (Runnable onStarted)
        {
            mOnStarted = onStarted;
        }

        @Override
        public void run()
        {
            // The Handler created next binds to this thread's looper, which must be prepared
            // first; Looper.loop then runs the posted work.
            Looper.prepare();
            mHandler = new Handler();

            if (mOnStarted != null) mOnStarted.run ();

            Looper.loop();
        }
    }
}
