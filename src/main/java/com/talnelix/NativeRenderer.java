/*
 * Connects GLSurfaceView rendering to static native functions: the surface-created, resize and
 * draw callbacks run on the GL thread and call straight into native code. Keystrokes from the UI
 * thread are queued in keyPresses and drained at the start of each frame. Touch state, written
 * under touchLock by the view's touch handler, is copied under that lock before each native
 * render. Pause and resume close or reopen the camera, when there is one, before telling native
 * code.
 */
package com.talnelix;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.SystemClock;
import android.view.SurfaceView;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class NativeRenderer implements GLSurfaceView.Renderer
{
    private static native void nativeSurfaceCreated();

    private static native void nativeResize(int w, int h);

    private static native void nativeRender(boolean f0active, int f0touchX, int f0touchY, boolean f1active, int f1touchX, int f1touchY);

    private static native void nativeOnPause();

    private static native void nativeOnResume();

    private static native void nativeKeyPress(String c);

    private static native void nativeBackspacePress();

    /**
     * A null entry stands for backspace. For example, typing a, backspace, b queues [a, null, b],
     * which is replayed as nativeKeyPress(a), nativeBackspacePress(), nativeKeyPress(b).
     */
    private ArrayList<String> keyPresses = new ArrayList<String>();

    /**
     * Guards the six touch fields below; a coordinate of -1 means no position has been stored yet.
     */
    public Object touchLock = new Object();
    public int f0touchX = -1;
    public int f0touchY = -1;
    public int f1touchX = -1;
    public int f1touchY = -1;
    public boolean f0active = false;
    public boolean f1active = false;
    
    private FroyoCamera mCamera = null;

    /**
     * No camera is made on SDK levels 5, 6 and 7 or when no camera surface is given; mCamera then
     * stays null, and pause and resume skip it.
     */
    public NativeRenderer(Activity activity, SurfaceView cameraSurface)
    {
        // Create the camera on Android Froyo and above
        if (            Build.VERSION.SDK_INT != 7 && 
                        Build.VERSION.SDK_INT != 5 && 
                        Build.VERSION.SDK_INT != 6 && 
                        cameraSurface != null)
        {
            mCamera = new FroyoCamera(activity, cameraSurface);
        }
    }

    public void keyPress(String c)
    {
        synchronized (keyPresses)
        {
            keyPresses.add(c);
        }
    }

    public void backspacePress()
    {
        synchronized (keyPresses)
        {
            keyPresses.add(null);
        }
    }

    public void processPresses()
    {
        // The lock is held while the native calls run, so keyPress on the UI thread waits until
        // the batch is delivered; clearing under the same lock means no key is lost or sent twice.
        synchronized (keyPresses)
        {
            int s = keyPresses.size();
            for (int i = 0; i < s; i++)
            {
                if (keyPresses.get(i) == null)
                {
                    nativeBackspacePress();
                }
                else
                {
                    nativeKeyPress(keyPresses.get(i));
                }
            }

            keyPresses.clear();
        }
    }

    /**
     * Puts elapsedRealtime in the upper 32 bits and adds the wall clock in milliseconds; for
     * example, 5 ms of uptime gives 21474836480 plus currentTimeMillis.
     */
    public long generateUid()
    {
        long lmsb = SystemClock.elapsedRealtime() << 32;
        long timestamp = System.currentTimeMillis();
        return (lmsb + timestamp);
    }

    @Override
    public void onDrawFrame(GL10 unused)
    {
        processPresses();
        boolean a0, a1;
        int x0, y0, x1, y1;
        // Takes one consistent snapshot, then calls native code outside the lock so touch handling
        // does not wait while a frame renders.
        synchronized (touchLock)
        {
            a0 = f0active;
            x0 = f0touchX;
            y0 = f0touchY;
            a1 = f1active;
            x1 = f1touchX;
            y1 = f1touchY;
        }
        nativeRender(a0, x0, y0, a1, x1, y1);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h)
    {
        nativeResize(w, h);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        nativeSurfaceCreated();

        // Get some information about the driver
        String vendor = gl.glGetString(GL10.GL_VENDOR);
        String versionString = "**VENDER : " + vendor + "**";

        String version = gl.glGetString(GL10.GL_VERSION);
        versionString += "\n**VERSION : " + version + "**";

        String extensionsString = gl.glGetString(GL10.GL_EXTENSIONS);

        String[] extensions = extensionsString.split("\\s+");

        for (String extension : extensions)
        {
            versionString += "\n**" + extension + "**";
        }
    }

    public void onPause()
    {
        // Close the camera if we have one
        if (mCamera != null)
        {
            mCamera.closeAll();
        }

        // Send the pause command to the native thread
        nativeOnPause();
    }

    public void onResume()
    {
        // Open the available cameras if required
        if (mCamera != null)
        {
            mCamera.openIfNecessary();
        }

        // Send the resume command to the native thread
        nativeOnResume();
    }
}
