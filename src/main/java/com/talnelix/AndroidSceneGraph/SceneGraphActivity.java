/*
 * Launches a SceneGraph fragment configured from intent extras and keeps a splash view over it
 * until the fragment's UI is reported ready. onCreate picks the module to load and gathers the UI
 * options into a Bundle. The first onPostResume hands both to a new fragment, and onUILoaded then
 * hides the splash after a short delay. mInited makes sure the fragment is added at most once per
 * activity instance, and not at all when the activity is recreated from saved state.
 */
package com.talnelix.AndroidSceneGraph;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.talnelix.SceneGraph;
import com.talnelix.module.Module.LaunchMethod;
import com.talnelix.module.Standard;
import com.talnelix.module.Zapcode;

public class SceneGraphActivity extends FragmentActivity implements SceneGraph.OnUILoaded {

    /**
     * Intent extra keys that callers set; onCreate repackages the values under different keys for
     * the fragment.
     */
    public static final String EXTRA_PACKAGE_NAME       = "packagename";
    public static final String EXTRA_PACKAGES_DIRECTORY = "packagesdirectory";
    public static final String EXTRA_BAR_COLOR          = "barcolor";
    public static final String EXTRA_LAUNCH_DEEP_LINK   = "launchdeeplink";
    public static final String EXTRA_HOST_APP_DATA      = "hostappdata";

    public static final String EXTRA_SHOW_HISTORY_BUTTON    = "showhistorybutton";
    public static final String EXTRA_SHOW_FAVORITE_BUTTON   = "showfavoritebutton";
    public static final String EXTRA_SHOW_RESCAN_BUTTON     = "showrescanbutton";
    public static final String EXTRA_SHOW_FULL_SCREEN       = "showfullscreen";

    private int mFragmentContainerId = 0;
    private boolean mInited = false;
    private Bundle mArgs = null;
    private com.talnelix.module.Module mModule = null;
    private int mSplashContainerId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // A non-null saved state means the fragment manager brings back the existing fragment, so
        // onPostResume must not add another.
        mInited = (savedInstanceState != null);
        super.onCreate(savedInstanceState);

        // Must come before setContentView, which the framework requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        String thePackageName = getPackageName();
        Resources theResources = getResources();
        setContentView(theResources.getIdentifier("eractivity", "layout", thePackageName));

        mFragmentContainerId = theResources.getIdentifier("erFragmentContainer", "id", thePackageName);
        mSplashContainerId = theResources.getIdentifier("erSplashContainer", "id", thePackageName);

        Intent theIntent = getIntent();
        Bundle theExtras = theIntent.getExtras();

        String hostAppData = "";
        int theBarColor = Color.rgb(181, 25, 2);
        boolean historyButton = true;
        boolean favoritesButton = true;
        boolean rescanButton = true;
        boolean fullscreen = false;

        if (theExtras != null) {

            // A package name wins over a deep link when both are present, so extras holding
            // packagename and launchdeeplink yield a Standard module; with neither key, or with no
            // extras at all, a Zapcode with an empty deep link is used.
            if (theExtras.containsKey(EXTRA_PACKAGE_NAME)) {
                String packageName = theExtras.getString(EXTRA_PACKAGE_NAME);
                String packageDir = theExtras.getString(EXTRA_PACKAGES_DIRECTORY);
                mModule = new Standard(packageName, packageDir);
            }
            else if (theExtras.containsKey(EXTRA_LAUNCH_DEEP_LINK)) {
                String deepLink = theExtras.getString(EXTRA_LAUNCH_DEEP_LINK);
                mModule = new Zapcode(deepLink, LaunchMethod.ExternalLink);
            }
            else {
                mModule = new Zapcode("", LaunchMethod.ExternalLink);
            }

            // Each option falls back to the default set above when its extra is missing.
            theBarColor = theIntent.getIntExtra(EXTRA_BAR_COLOR, theBarColor);
            historyButton = theIntent.getBooleanExtra(EXTRA_SHOW_HISTORY_BUTTON, historyButton);
            favoritesButton = theIntent.getBooleanExtra(EXTRA_SHOW_FAVORITE_BUTTON, favoritesButton);
            rescanButton = theIntent.getBooleanExtra(EXTRA_SHOW_RESCAN_BUTTON, rescanButton);
            fullscreen = theIntent.getBooleanExtra(EXTRA_SHOW_FULL_SCREEN, fullscreen);

            if (theExtras.containsKey(EXTRA_HOST_APP_DATA)) {
                hostAppData = theIntent.getStringExtra(EXTRA_HOST_APP_DATA);
            }
        }
        else {
            mModule = new Zapcode("", LaunchMethod.ExternalLink);
        }

        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Fragment argument keys differ from the intent keys, so showfavoritebutton becomes
        // favoriteButton; the module choice travels separately through setModule.
        mArgs = new Bundle();
        mArgs.putBoolean("historyButton", historyButton);
        mArgs.putBoolean("favoriteButton", favoritesButton);
        mArgs.putBoolean("rescanButton", rescanButton);
        mArgs.putInt("barColor", theBarColor);
        mArgs.putString("hostAppData", hostAppData);
    }

    @Override
    protected void onPostResume() {

        super.onPostResume();

        // Runs on every resume, but only the first resume of a fresh instance builds the fragment.
        if (mInited == true) {
            return;
        }
        mInited = true;

        FragmentTransaction theTransaction = getSupportFragmentManager().beginTransaction();

        SceneGraph theFragment = new SceneGraph();
        // Registers this activity as the target whose onUILoaded hides the splash.
        theFragment.setOnUILoadedTarget(this);
        theFragment.setArguments(mArgs);
        theFragment.setModule(mModule);

        theTransaction.replace(mFragmentContainerId, theFragment);
        theTransaction.commit();
    }

    /**
     * Does nothing if the layout has no splash container.
     */
    private void hideSplash() {

        View theSplashContainer = findViewById(mSplashContainerId);
        if (theSplashContainer == null) {
            return;
        }
        theSplashContainer.setVisibility(View.GONE);
    }

    @Override
    public void onUILoaded() {
        // Posting to the main looper keeps the view change on the UI thread whatever thread calls
        // back, and the 200 ms delay leaves the splash up briefly after the UI reports ready.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run() {
                hideSplash();
            }
        }, 200);
    }
}
