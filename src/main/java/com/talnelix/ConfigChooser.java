/*
 * Chooses an EGL framebuffer configuration for GLSurfaceView by trying four depth and stencil
 * preferences in turn. Each preference requires at least 8 red bits, the renderable bit for the
 * requested GL ES version and, if given, the requested surface type bits. getConfigFor asks EGL
 * for every configuration and returns the first one in EGL's order that passes. getExtensions
 * reuses the chooser to build a throwaway GL ES 1 context on a small pbuffer, reads the extension
 * string and puts back the previously current context; release does that teardown on its error
 * paths.
 */
package com.talnelix;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class ConfigChooser implements GLSurfaceView.EGLConfigChooser
{
    /**
     * Client version 1, 2 or 3 selects which renderable bit a configuration must have; any other
     * value skips that check.
     */
    private int mEGLContextClientVersion = 1;
    private int mSurfaceType             = 0;   // required EGL_SURFACE_TYPE bits (0 = any)

    public final static int EGL_OPENGL_ES_BIT     = 0x0001;   // GL ES 1
    public final static int EGL_OPENGL_ES2_BIT    = 0x0004;   // GL ES 2

    public final static int EGL_OPENGL_ES3_BIT_KHR= 0x00000040;   // GL ES 3


    public ConfigChooser (int eglContextClientVersion, int surfaceType)
    {
        mEGLContextClientVersion = eglContextClientVersion;
        mSurfaceType             = surfaceType;
    }

    @Override
    public EGLConfig chooseConfig (EGL10 egl, EGLDisplay display)
    {
        // Depth 24 is preferred over 16. At each depth, a configuration with zero stencil bits is
        // tried before one with any stencil size.
        EGLConfig config = null;

        config = getConfigFor (egl, display, 24, 8,  0);    // exact match with stencil
        if (config != null)     return config;

        config = getConfigFor (egl, display, 24, 8, -1);    // accept any stencil
        if (config != null)     return config;

        config = getConfigFor (egl, display, 16, 8,  0);
        if (config != null)     return config;

        config = getConfigFor (egl, display, 16, 8, -1);
        if (config != null)     return config;

        // Null when nothing qualifies, for example on a display whose configurations all have
        // fewer than 16 depth bits.
        return null;
    }


    private EGLConfig getConfigFor (EGL10 egl, EGLDisplay display, int minDepth, int minRed, int stencil)
    {
        int[]       buffer    = new int[1];
        int         numConfig = 0;

        // The first call, with a null array, only reports the count, which sizes the array for the
        // second call.
        egl.eglGetConfigs (display, null, 0, buffer);
        numConfig = buffer[0];
        EGLConfig[] allConfigs = new EGLConfig[numConfig];

        egl.eglGetConfigs (display, allConfigs, numConfig, buffer);

        EGLConfig choosenConfigs = null;

        for (int p=0; p<allConfigs.length; p++)     // check each EGL configuration for a match
        {
            int[]     depth   = new int[1];
            int[]     red     = new int[1];
            int[]     stenc   = new int[1];
            int[]     surface = new int[1];
            int[]     render  = new int[1];

            // get the full details of configuration
            egl.eglGetConfigAttrib (display, allConfigs[p], EGL10.EGL_DEPTH_SIZE, depth);
            egl.eglGetConfigAttrib (display, allConfigs[p], EGL10.EGL_RED_SIZE, red);
            egl.eglGetConfigAttrib (display, allConfigs[p], EGL10.EGL_STENCIL_SIZE, stenc);
            egl.eglGetConfigAttrib (display, allConfigs[p], EGL10.EGL_RENDERABLE_TYPE, render);
            egl.eglGetConfigAttrib (display, allConfigs[p], EGL10.EGL_SURFACE_TYPE, surface);

            // Example: depth 24, red 8, stencil 8 fails the first pass from chooseConfig, which
            // asks for stencil 0, and passes the second, which passes -1.
            if (stencil == -1)
            {   // match only on depth and color (not stencil)
                if (depth[0] >= minDepth && red[0] >= minRed) choosenConfigs = allConfigs[p];
            }
            else
            {   // fully match format
                if (depth[0] >= minDepth && red[0] >= minRed && stenc[0] == stencil) choosenConfigs = allConfigs[p];
            }

            // A format match is dropped if the configuration cannot render the requested GL ES
            // version.
            if (choosenConfigs != null)
            {
                if (mEGLContextClientVersion == 1 && ((render[0] & EGL_OPENGL_ES_BIT)  == 0))    choosenConfigs = null;
                if (mEGLContextClientVersion == 2 && ((render[0] & EGL_OPENGL_ES2_BIT) == 0))    choosenConfigs = null;
                if (mEGLContextClientVersion == 3 && ((render[0] & EGL_OPENGL_ES3_BIT_KHR) == 0))choosenConfigs = null;
            }

            if (choosenConfigs != null && mSurfaceType != 0)
            {
                if ((surface[0] & mSurfaceType) == 0)   choosenConfigs = null;  // check for required surface operations
            }

            // The first passing configuration wins, so the result depends on the order EGL lists
            // them, not on which is closest to the minimums.
            if (choosenConfigs != null)   return choosenConfigs;    // full match
        }

        return null;
    }


    /**
     * Returns the GL extension names split on whitespace, or a single "Err:" entry holding the EGL
     * error code of the step that failed. The caller's current display, surfaces and context are
     * saved first and rebound by the success path and by each release call.
     */
    public static String[] getExtensions ()
    {
        EGL10     egl               =     (EGL10)EGLContext.getEGL();

        EGLContext oldContext       = egl.eglGetCurrentContext();
        EGLDisplay oldDisplay       = egl.eglGetCurrentDisplay();
        EGLSurface oldDrawSurface   = egl.eglGetCurrentSurface (EGL10.EGL_DRAW);
        EGLSurface oldReadSurface   = egl.eglGetCurrentSurface (EGL10.EGL_READ);

        EGLDisplay display  = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize      (display, null);

        int error = egl.eglGetError ();
        if (error != EGL10.EGL_SUCCESS)   return new String[]{"Err:" + error};

        ConfigChooser cf = new ConfigChooser (1, EGL10.EGL_PBUFFER_BIT);  // need render to pbuffer support
        EGLConfig config = cf.chooseConfig (egl, display);

        EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, null);
        error = egl.eglGetError ();

        if (error != EGL10.EGL_SUCCESS)   return release (egl, display, context, null, new String[]{"Err:" + error}, oldDisplay, oldDrawSurface, oldReadSurface, oldContext);

        // The pbuffer only has to exist so the context can be made current. EGL_LARGEST_PBUFFER
        // asks for the largest size available, up to 32x32, if that size cannot be allocated.
        int[]    attrib = { EGL10.EGL_WIDTH, 32, EGL10.EGL_HEIGHT, 32, EGL10.EGL_LARGEST_PBUFFER, 1, EGL10.EGL_NONE };
        EGLSurface bogusSurface = egl.eglCreatePbufferSurface (display, config, attrib);
        error = egl.eglGetError ();

        if (error != EGL10.EGL_SUCCESS)   return release (egl, display, context, bogusSurface, new String[]{"Err:" + error}, oldDisplay, oldDrawSurface, oldReadSurface, oldContext);

        egl.eglMakeCurrent (display, bogusSurface, bogusSurface, context);
        error = egl.eglGetError ();

        if (error != EGL10.EGL_SUCCESS)   return release (egl, display, context, bogusSurface, new String[]{"Err:" + error}, oldDisplay, oldDrawSurface, oldReadSurface, oldContext);

        GL10   gl         = (GL10)context.getGL ();
        String extensions = gl.glGetString     (GL10.GL_EXTENSIONS);
        gl.glGetString     (GL10.GL_VERSION);

        // A null extension string gives a one-element array instead of null.
        String[] split = (extensions != null) ? extensions.split("\\s+") : new String[] {""};

        egl.eglMakeCurrent (display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);

        egl.eglTerminate       (display);

        egl.eglMakeCurrent (oldDisplay, oldDrawSurface, oldReadSurface, oldContext);    // restore previous context

        return split;
    }

    /**
     * Common exit for failures after eglInitialize. It unbinds, destroys whichever of the surface
     * and context were created, terminates the display, rebinds the caller's previous context and
     * returns result unchanged so callers can return it directly.
     */
    private static String[] release (EGL10 egl, EGLDisplay display, EGLContext context, EGLSurface surface, String[] result,
                                     EGLDisplay oldDisplay, EGLSurface oldDrawSurface, EGLSurface oldReadSurface, EGLContext oldContext)
    {
        egl.eglMakeCurrent (display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        if (surface != null && surface != EGL10.EGL_NO_SURFACE)   egl.eglDestroySurface (display, surface);
        if (context != null && context != EGL10.EGL_NO_CONTEXT)   egl.eglDestroyContext (display, context);
        egl.eglTerminate       (display);
        egl.eglMakeCurrent (oldDisplay, oldDrawSurface, oldReadSurface, oldContext);    // restore previous context
        return result;
    }
}
