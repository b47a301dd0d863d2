/*
 * Hosts one fragment at a time beneath a custom title bar, inflating its layout and finding its
 * views by resource name at run time. onCreate loads the layout, then tints the bar from an
 * optional int extra. Subclasses swap fragments into the container with replaceFragment or
 * moveToFragment, and the bar's left button walks back through the fragment back stack before
 * finishing the activity.
 */
package com.talnelix.AndroidSceneGraph;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BaseActivity extends FragmentActivity implements View.OnClickListener {

    public static final String EXTRA_BAR_COLOR = "barcolor";

    private TextView mTitle = null;
    private RelativeLayout mActionBar = null;
    private ImageButton mLeftButton = null;
    private int mFragmentLayoutId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // loadLayout must run before the color step, since it is what assigns mActionBar.
        loadLayout();

        Bundle theArgs = getIntent().getExtras();
        int defaultBarColor = Color.rgb(181, 25, 2);
        int theBarColor = defaultBarColor;

        if (theArgs != null) {
            // With the key present, the default is used only if the stored value is not an int.
            if (theArgs.containsKey(EXTRA_BAR_COLOR)) {
                theBarColor = theArgs.getInt(EXTRA_BAR_COLOR, defaultBarColor);
            }
        }

        if (mActionBar != null) {
            mActionBar.setBackgroundColor(theBarColor);
        }
    }

    /**
     * Names are resolved with getIdentifier against the app's own package, so the layout and ids
     * come from whichever app bundles this code; the null checks cover views the layout lacks.
     */
    protected void loadLayout() {

        String thePackageName = getPackageName();
        Resources theResources = getResources();

        setContentView(theResources.getIdentifier("erbaseactivity", "layout", thePackageName));

        mFragmentLayoutId = theResources.getIdentifier("erBaseActivityFragment", "id", thePackageName);
        mTitle = (TextView) findViewById(theResources.getIdentifier("erBaseActivityTitle", "id", thePackageName));
        mActionBar = (RelativeLayout) findViewById(theResources.getIdentifier("erActionBar", "id", thePackageName));
        mLeftButton = (ImageButton) findViewById(theResources.getIdentifier("erLeftButton", "id", thePackageName));

        if (mLeftButton != null) {
            mLeftButton.setOnClickListener(this);
        }
    }

    @Override
    public void setTitle(CharSequence theTitle) {
        if (mTitle != null) {
            mTitle.setText(theTitle);
        }
        super.setTitle(theTitle);
    }

    /**
     * Swaps without a back stack entry, so the left button cannot return to the previous fragment.
     */
    protected void replaceFragment(Fragment theFragment) {
        FragmentTransaction theTransaction = getSupportFragmentManager().beginTransaction();
        theTransaction.replace(mFragmentLayoutId, theFragment);
        theTransaction.commit();
    }

    /**
     * Records the swap on the back stack, so one left-button press pops back to the fragment shown
     * before.
     */
    protected void moveToFragment(Fragment theFragment) {
        FragmentTransaction theTransaction = getSupportFragmentManager().beginTransaction();
        theTransaction.addToBackStack(null);
        theTransaction.replace(mFragmentLayoutId, theFragment);
        theTransaction.commit();
    }

    @Override
    public void onClick(View v) {

        FragmentManager theManager = getSupportFragmentManager();

        // With no entries left, for example after only replaceFragment calls, the press closes the
        // activity and reports RESULT_CANCELED.
        if (theManager.getBackStackEntryCount() == 0) {
            setResult((RESULT_CANCELED));
            finish();
        }
        else {
            theManager.popBackStack();
        }
    }
}
