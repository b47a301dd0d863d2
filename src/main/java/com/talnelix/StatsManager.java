/*
 * Static entry point to native statistics code. init records that setup ran, points the native
 * side at SceneGraph's packages directory and passes app and device details; sessions and events
 * are then posted through the native calls.
 */
package com.talnelix;

import android.os.Build;

public class StatsManager {

    private static boolean mIsInited = false;

    private native static void nativeInit(String packagesDirectory);
    private native static void nativeSetGlobalData(String appName, String appVersion, String platformName, String osVersion, String deviceModel);

    public static void init(String appName) {
        init(appName, SceneGraph.getPackageVersionName());
    }

    public static boolean isInited() {
        return mIsInited;
    }

    /**
     * The device model joins manufacturer and model with a space, so "Acme" and "X1" give "Acme
     * X1".
     */
    public static void init(String appName, String appVersion) {
        mIsInited = true;
        nativeInit(SceneGraph.getUIPackagesDirectory());
        nativeSetGlobalData(appName, appVersion, "android", android.os.Build.VERSION.RELEASE, Build.MANUFACTURER + " " + android.os.Build.MODEL);
    }

    public static native void appSessionStart();
    public static native void appSessionEnd();
    public static native void persistAppSession();
    /**
     * The returned id is what postZapSessionEnd and postCustomEvent take to refer to that zap
     * session.
     */
    public static native long postZapSessionStart(String zapCode);
    public static native void postZapSessionEnd(long sessionId);
    public static native void postCustomEvent(long sessionId, String customEvent);
    public static native boolean isFirstRun();
    public static native void submitStats();
}
