/*
 * Drives the legacy android.hardware.Camera for a SurfaceView preview and hands each preview frame
 * to native code with a mirroring flag and a rotation. Surface callbacks gate the session:
 * surfaceCreated opens the camera, surfaceChanged sets size, scene, flash, frame rate and buffers
 * and starts the preview, and surfaceDestroyed releases it. Camera switching and enable/disable
 * close and reopen through updateSession on the UI thread. Focus uses either a continuous mode or
 * a repeating autofocus loop run on a main-looper Handler. Failures while opening or configuring
 * show a dialog that ends the activity.
 */
package com.talnelix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;
import java.util.List;

public class FroyoCamera implements AutoFocusCallback, PreviewCallback, SurfaceHolder.Callback {
	
    /**
     * Two preview buffers circulate: while native code holds one frame, the camera can fill the
     * other.
     */
    private static final int BUFFER_NUM = 2;
	byte [][] mBuffer;
	private Camera mCamera = null;
	private Parameters mParameters = null;
	private Activity mActivity = null;
	SurfaceView mCameraPreview;
	boolean mSurfaceCreated = false;
	/**
	 * Camera index, where 0 is the back camera and 1 the front; onPreviewFrame reports frames as
	 * mirrored only when this is 1.
	 */
	int mCurrentCamera = 0;
	/**
	 * Set in open() on API 9 and up, and passed unchanged with every frame to processData.
	 */
	int mCurrentCameraRotation = 0;
	int mMeteringAreas = 0;
	boolean mCanFocus = false;
	/**
	 * True while an autoFocus call is pending, so doFocusIntensive does not start a second call on
	 * top of it.
	 */
	boolean mIsFocussing = false;
	boolean mCanPictureFocus = false;
	boolean mCanVideoFocus = false;
	/**
	 * Keeps the autofocus loop going: onAutoFocus reposts a new focus pass only while this stays
	 * true.
	 */
	boolean mIntensiveFocus = false;
	boolean mFlashSupported = false;
	boolean mFlashOn = false;
    boolean mEnabled = true;
	/**
	 * Bound to the main looper, so refocus runnables run on the UI thread no matter which thread
	 * the autofocus callback arrives on.
	 */
	private final Handler mFocusHandler = new Handler(Looper.getMainLooper());

	public FroyoCamera(Activity activity, SurfaceView cameraPreview) {
		super();
		mActivity = activity;
		mCameraPreview = cameraPreview;
		mCameraPreview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Registering for surface callbacks is what opens, configures and releases the camera;
		// nothing else in the constructor touches the camera.
		mCameraPreview.getHolder().addCallback(this);
	}

	private native void setCameraDimensions(int width, int height);

    @SuppressLint("NewApi")
	public boolean supportsFrontCamera() {
		// Below API 9 there is no camera count, so such devices are treated as back-camera only.
		return (android.os.Build.VERSION.SDK_INT >= 9) && (Camera.getNumberOfCameras()>1);
	}
	
    /**
     * Always releases first, so the camera is reopened with the current index and enabled state;
     * when disabled it stays closed.
     */
    public void updateSession() {
        close();
        if (mEnabled) {
            open();
        }
    }

	public void useFrontCamera(final boolean front) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!supportsFrontCamera()) {
					return;
				}
				
				int nextCameraIndex = front ? 1 : 0;
				// Asking for the camera already in use does nothing, which avoids a needless
				// release and reopen.
				if (nextCameraIndex != mCurrentCamera) {
					mCurrentCamera = nextCameraIndex;
                    updateSession();
				}
			}
		});
	}

    public void enable(final boolean enable) {
        // The flag changes on the calling thread, but the camera restart is posted to the UI
        // thread.
        if (mEnabled != enable) {
            mEnabled = enable;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateSession();
                }
            });
        }
    }

	public boolean isFrontCamera() {
		return mCurrentCamera == 1;
	}

	@SuppressLint("NewApi")
	void open() {
		try {
			// Does nothing to the camera until the surface exists, or if a camera is already held;
			// surfaceCreated calls open() again once the surface appears.
			if (mSurfaceCreated && mCamera == null) {
				if (android.os.Build.VERSION.SDK_INT >= 9) {
					mCamera = Camera.open(mCurrentCamera);
					android.hardware.Camera.CameraInfo camInfo = new android.hardware.Camera.CameraInfo();
					android.hardware.Camera.getCameraInfo(mCurrentCamera, camInfo);
					
					int displayRotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
					int rotationBeforeMirror = 0;
					switch(displayRotation) {
					case Surface.ROTATION_0:
						rotationBeforeMirror = 0;
						break;
					case Surface.ROTATION_90:
						rotationBeforeMirror = 90;
						break;
					case Surface.ROTATION_180:
						rotationBeforeMirror = 180;
						break;
					case Surface.ROTATION_270:
						rotationBeforeMirror = 270;
						break;
					}
					// Example: ROTATION_0 gives 90 here; a back camera with orientation 90 then
					// yields (90 - 90 + 360) % 360 = 0, and a front camera with orientation 270 is
					// mirrored to 90 and also yields 0.
					rotationBeforeMirror = (rotationBeforeMirror + 90) % 360;
					
					int rotationAfterMirror = camInfo.orientation;
					if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						rotationAfterMirror = (360 - rotationAfterMirror) % 360;
					}

					mCurrentCameraRotation = (rotationAfterMirror - rotationBeforeMirror + 360) % 360;
					
					String debugLogText = "Screen rotation: " + rotationBeforeMirror + ", " +
					                      "Camera orientation raw: " + camInfo.orientation + ", " +
							              "Camera orientation with mirror: " + rotationAfterMirror + ", " +
					                      "Computed rotation: " + mCurrentCameraRotation;
					// Other results, such as 270 for ROTATION_90 with a back camera at 90, are
					// logged but still used.
					if (mCurrentCameraRotation != 0 && mCurrentCameraRotation != 180) {
						Log.e("ASG", "Unexpected camera rotation of " + mCurrentCameraRotation + ", should be 0 or 180");
					}
				} else {
					mCamera = Camera.open();
				}
				
				try {
					mCamera.setPreviewDisplay(mCameraPreview.getHolder());
				} catch (IOException e) {
					e.printStackTrace();
					mCamera.release();
					mCamera = null;
					throw e;
				}
			}
			// Reached on every call that does not throw, including when the camera was already
			// open or the surface is not ready yet; close() hides the view again.
			mCameraPreview.setVisibility(View.VISIBLE);
		} catch (final Exception e) {
			// Both buttons finish the activity; the email option first sends the OS release,
			// manufacturer, model and any error message.
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle("Unable to Open Camera");
			builder.setMessage("It looks like we can't access the camera :-( Please check that this app has camera permission, then restart your device. If you still see this message it would be great if you could email support and tell us the make and model of your device.");
			builder.setPositiveButton("Email Support", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					Intent emailIntent = new Intent(Intent.ACTION_SEND); 
					emailIntent.setType("text/html");
					emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@vendor.example"});
					String message = "My device is: " + android.os.Build.VERSION.RELEASE + "; " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + "\n\n";
					String localizedMessage = e.getLocalizedMessage();
					if (localizedMessage != null) {
						message += "The error was:\n" + localizedMessage;
					}
					emailIntent.putExtra(Intent.EXTRA_TEXT, message);
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Unsupported Camera");
					mActivity.startActivity(emailIntent);
					mActivity.finish();
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					mActivity.finish();
				}
			});
			builder.show();			
		}
	}
	
	void openIfNecessary() {
        // The native side is opened before the camera session restarts, and closeAll shuts the two
        // down in the reverse order.
        nativeOpen();
        updateSession();
	}
	
	void closeAll() {
        nativeClose();
		close();
	}
	
	void close() {
		mIntensiveFocus = false;
		// Pending refocus runnables are dropped before release, so none calls autoFocus on a
		// released camera.
		mFocusHandler.removeCallbacksAndMessages(null);
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		mIsFocussing = false;
		// A null mParameters makes setTorchActive return early until startPreview reads the
		// parameters again.
		mParameters = null;
		mCameraPreview.setVisibility(View.INVISIBLE);
	}
	
	private native void processData(byte[] data, boolean isMirrored, int rotation);
	
	@Override
	@SuppressLint("NewApi")
	public void onPreviewFrame(final byte[] data, final Camera camera) {
		processData(data, mCurrentCamera == 1, mCurrentCameraRotation);
		// Handing the buffer back keeps the two-buffer queue full; without it the camera runs out
		// of buffers and no more frames arrive.
		camera.addCallbackBuffer(data);
	}
	
	@SuppressLint("InlinedApi")
	public void doFocusIntensive(boolean auto) {
		if (mCamera==null )
			return;
		
		if (auto) {
			// Continuous picture focus wins over the loop; when only plain autofocus exists, the
			// loop starts with one autoFocus call that onAutoFocus then repeats.
			if (mCanPictureFocus) {
				mParameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				mCamera.setParameters(mParameters);
				return;
			} else if (mCanFocus) {
				mIntensiveFocus = true;
				if (!mIsFocussing) {
					mFocusHandler.removeCallbacksAndMessages(null);
					mIsFocussing = true;
					mCamera.autoFocus(this);
				}
			}
		} else {
			if (mCanVideoFocus) {
				mParameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				mCamera.setParameters(mParameters);
				return;
			}
			// Without continuous video focus, clearing the flag ends the loop after the pass in
			// progress.
			mIntensiveFocus=false;
		}
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		mIsFocussing = false;
		if (mIntensiveFocus) {
			// Retries every 1500 ms; the runnable checks the flag again because close() or
			// doFocusIntensive(false) may have cleared it in the meantime.
			mFocusHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!mIntensiveFocus) {
						return;
					}
					mIsFocussing = true;
					mCamera.autoFocus(FroyoCamera.this);
				}
			}, 1500);
		}
	}

	public boolean supportsTorch() {
		return mFlashSupported;
	}
	
	public void setTorchActive(boolean on) {
		if (mCamera == null) {
			return;
		}
		if (!supportsTorch()) {
			return;
		}
		if (mParameters == null) {
			return;
		}
		// Takes effect right away through setParameters, only when the last configuration listed
		// TORCH.
		if (on) {
			mParameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
		} else {
			mParameters.setFlashMode(Parameters.FLASH_MODE_OFF);
		}		
		mCamera.setParameters(mParameters);
	}
	
	public void setCameraPointOfInterest(float x, float y) {
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
		// Called for every surface change, so the preview is set up again each time from fresh
		// parameters; it expects open() to have set mCamera.
		startPreview();
	}
	
	@SuppressLint("NewApi")
	private void startPreview() {
		try {
			mParameters = mCamera.getParameters();
			List<Size> sizes = mParameters.getSupportedPreviewSizes();
			boolean useHigherResolution = false;
			// On API 14 and up 640x480 is used whenever listed; on any level it is also used when
			// 320x240 is not listed. Example: an API 10 device listing both gets 320x240.
			if (android.os.Build.VERSION.SDK_INT >= 14) {
				if (sizes.contains(mCamera.new Size(640,480))) {
					useHigherResolution = true;
				}
				mMeteringAreas = mParameters.getMaxNumMeteringAreas();
			}
			if (!sizes.contains(mCamera.new Size(320,240))) {
				useHigherResolution = true;
			}
			
			if (useHigherResolution) {
				mParameters.setPreviewSize(640, 480);
				setCameraDimensions(640, 480);
				// 1.5 bytes per pixel, as in the default preview format: 640 * 480 * 3 / 2 =
				// 460800 bytes per buffer.
				mBuffer = new byte[BUFFER_NUM][640 * 480 * 3 / 2];
			} else {
				mParameters.setPreviewSize(320, 240);
				setCameraDimensions(320, 240);
				mBuffer = new byte[BUFFER_NUM][320 * 240 * 3 / 2];
			}
			
			boolean autoExposure = true;
			List<String> sceneModes = mParameters.getSupportedSceneModes();
			
			if (sceneModes!=null) {
				String sceneMode = "";
				// When both modes are listed, the one that comes later in the list wins.
				for(int i = 0; i < sceneModes.size(); i++) {
					if (sceneModes.get(i).equals(Parameters.SCENE_MODE_ACTION)){
						sceneMode = Parameters.SCENE_MODE_ACTION;
					} else if (sceneModes.get(i).equals(Parameters.SCENE_MODE_SPORTS)) {
						sceneMode = Parameters.SCENE_MODE_SPORTS;
					}
				}

				if (sceneMode.length() > 0) {
					mParameters.setSceneMode(sceneMode);
					autoExposure = false;
				}
			}
			if (autoExposure) {
				int exposureCompensation;
				exposureCompensation = mParameters.getMaxExposureCompensation();
				exposureCompensation = mParameters.getMinExposureCompensation();			
			}
			
			List<String> flashModes = mParameters.getSupportedFlashModes();
			// Reset each time so a change of camera does not keep the last camera's torch support.
			mFlashSupported = false;
			if (flashModes != null) {
				if (flashModes.contains(Parameters.FLASH_MODE_TORCH)) {
					mFlashSupported = true;
				}
				if (flashModes.contains(Parameters.FLASH_MODE_OFF)) {
					// The flash starts off whenever OFF is supported. mFlashSupported depends only
					// on TORCH being listed.
					mParameters.setFlashMode(Parameters.FLASH_MODE_OFF);
				}
			}

			// Recording hint on Nexus 4
			if (Build.VERSION.SDK_INT >= 14 && Build.MODEL.compareTo("Nexus 4") == 0) {
				mParameters.setRecordingHint(true);
			}

			if (android.os.Build.VERSION.SDK_INT >= 9) {
				// Use the last supported preview frame-rate range
				List<int[]> rates = mParameters.getSupportedPreviewFpsRange();
				int best = rates.size()-1;
				int minFps = rates.get(best)[0];
				int maxFps = rates.get(best)[1];
				mParameters.setPreviewFpsRange(minFps, maxFps);
			}
			
			// Parameters, then buffers, then the callback, and only after that the preview starts,
			// so the first frames land in buffers of the size set above.
			mCamera.setParameters(mParameters);
						
	        for (int i = 0; i < mBuffer.length; i++) {
				mCamera.addCallbackBuffer(mBuffer[i]);				
	        }
	        
			mCamera.setPreviewCallbackWithBuffer(this);
			mCamera.startPreview();
			
			List<String> modes = mParameters.getSupportedFocusModes();
			// Focus support is worked out again for each preview start, and focusing starts only
			// after the preview is running.
			mCanFocus = false;
			mCanPictureFocus = false;
			mCanVideoFocus = false;
			if (android.os.Build.VERSION.SDK_INT >= 14) {
				if (modes.contains(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					mCanPictureFocus = true;
				}
				if (modes.contains(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
					mCanVideoFocus = true;
				}
			}
			if (modes.contains(Parameters.FOCUS_MODE_AUTO)) {
				mCanFocus = true;
			}
			
			mIsFocussing = false;
			doFocusIntensive(true);
			
		} catch (final Exception e) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle("Unsupported Camera");
			builder.setMessage("It looks like we can't access the camera :-( It would be great if you could email support and tell us the make and model of your device.");
			builder.setPositiveButton("Email Support", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					Intent emailIntent = new Intent(Intent.ACTION_SEND); 
					emailIntent.setType("text/html");
					emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@vendor.example"});
					String message = "My device is: " + android.os.Build.VERSION.RELEASE + "; " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + "\n\n";
					String localizedMessage = e.getLocalizedMessage();
					if (localizedMessage != null) {
						message += "The error was:\n" + localizedMessage;
					}
					emailIntent.putExtra(Intent.EXTRA_TEXT, message);
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Unsupported Camera");
					mActivity.startActivity(emailIntent);
					mActivity.finish();
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					mActivity.finish();
				}
			});
			builder.show();			
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
		// The flag must be set before open(), which does nothing without it.
		mSurfaceCreated = true;
		open();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		// Cleared first so a later open() waits for the next surfaceCreated.
		mSurfaceCreated = false;
		close();
	}

    private native void nativeOpen();

    private native void nativeClose();

}
