/*
 * A support Fragment hosting the native scene renderer. Its static initializer loads the native
 * library before any instance exists, and onCreateView stacks a camera SurfaceView and a MySurface
 * in a FrameLayout. onCreateView also records the app's files directory and version name in static
 * fields for the static getters, so those return empty strings until a first view has been
 * created. onResume and onPause forward to the surface, and every resume, not only the first,
 * calls the UI-loaded target.
 */
package com.talnelix;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talnelix.module.Module;

/**
 * The scene view: the camera preview behind the GL surface that the native renderer draws on. It
 * loads the native library, and tells its target once its UI is up.
 */
public class SceneGraph extends Fragment {

    static {
        System.loadLibrary("scenegraph");
    }

    public interface OnUILoaded {
        void onUILoaded();
    }

    private static String mPackageVersionName = "";
    private static String mUIPackagesDirectory = "";

    private OnUILoaded mOnUILoadedTarget = null;
    private Module mModule = null;
    private MySurface mSurface = null;

    public void setOnUILoadedTarget(OnUILoaded target) {
        mOnUILoadedTarget = target;
    }

    public void setModule(Module module) {
        mModule = module;
    }

    public static String getPackageVersionName() {
        return mPackageVersionName;
    }

    /**
     * Packages are installed into the app's files directory (see PackageManager.installPackage).
     */
    public static String getUIPackagesDirectory() {
        return mUIPackagesDirectory;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Activity theActivity = getActivity();
        mUIPackagesDirectory = theActivity.getFilesDir().getAbsolutePath();
        // A NameNotFoundException is swallowed, leaving the version name at its previous value,
        // which is empty on first use.
        try {
            PackageInfo theInfo = theActivity.getPackageManager().getPackageInfo(theActivity.getPackageName(), 0);
            mPackageVersionName = theInfo.versionName;
        }
        catch (android.content.pm.PackageManager.NameNotFoundException e) {}

        FrameLayout theLayout = new FrameLayout(theActivity);
        SurfaceView theCameraSurface = new SurfaceView(theActivity);
        mSurface = new MySurface(theActivity, theCameraSurface, 2);
        // Added first, the camera surface is the lower child of the FrameLayout.
        theLayout.addView(theCameraSurface);
        theLayout.addView(mSurface);
        return theLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        mSurface.onResume();
        if (mOnUILoadedTarget != null) {
            mOnUILoadedTarget.onUILoaded();
        }
    }

    @Override
    public void onPause() {
        // The surface is paused before the fragment's own pause, the reverse of the order in
        // onResume.
        mSurface.onPause();
        super.onPause();
    }
}
