/*
 * Abstract base for share screens. onCreate inflates the ershareactivity layout into
 * BaseActivity's erBaseActivityFragment container, finds the child view and the please-wait and
 * saved indicators, and wires the Save and Share buttons to the subclass's startSave and
 * startShare. It then copies the message, subject and age rules from the intent into protected
 * fields for the subclass. Views are looked up by resource name at run time through getIdentifier,
 * so the layout and ids must exist in the host app's package under exactly those names.
 */
package com.talnelix;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.talnelix.AndroidSceneGraph.BaseActivity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A share screen: the bar of BaseActivity over a child view that the subclass fills, with Save and
 * Share buttons. The intent gives the text to share and the age rules: "global13required" (only
 * under 13s are refused) or "minageforcountry" (a HashMap of country code to minimum age). The
 * subclass's cleanup() runs when the screen closes.
 */
public abstract class ShareActivity extends BaseActivity {

    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_SUBJECT = "subject";
    public static final String EXTRA_GLOBAL_13_REQUIRED = "global13required";
    public static final String EXTRA_MIN_AGE_FOR_COUNTRY = "minageforcountry";

    protected ViewGroup mShareChildView = null;
    protected boolean mGlobal13Required = false;
    protected Map<String, Integer> mMinAgeForCountry = new HashMap<String, Integer>();
    protected String mMessage = null;
    protected String mSubject = null;

    private View mPleaseWait = null;
    private View mSaved = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String thePackageName = getPackageName();
        Resources theResources = getResources();
        ViewGroup theContainer = (ViewGroup) findViewById(theResources.getIdentifier("erBaseActivityFragment", "id", thePackageName));
        // Attaching to theContainer (true) must happen before the findViewById calls below, which
        // search the activity's whole view tree.
        getLayoutInflater().inflate(theResources.getIdentifier("ershareactivity", "layout", thePackageName), theContainer, true);

        mShareChildView = (ViewGroup) findViewById(theResources.getIdentifier("erShareChildView", "id", thePackageName));
        mPleaseWait = findViewById(theResources.getIdentifier("erPleaseWait", "id", thePackageName));
        mSaved = findViewById(theResources.getIdentifier("erSaved", "id", thePackageName));

        findViewById(theResources.getIdentifier("erSaveButton", "id", thePackageName)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSave();
            }
        });
        findViewById(theResources.getIdentifier("erShareButton", "id", thePackageName)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startShare();
            }
        });

        Intent theIntent = getIntent();
        mMessage = theIntent.getStringExtra(EXTRA_MESSAGE);
        mSubject = theIntent.getStringExtra(EXTRA_SUBJECT);
        // Without the extra, no global under-13 rule applies.
        mGlobal13Required = theIntent.getBooleanExtra(EXTRA_GLOBAL_13_REQUIRED, false);
        Serializable theAges = theIntent.getSerializableExtra(EXTRA_MIN_AGE_FOR_COUNTRY);
        // Without the extra the field keeps its empty HashMap, so subclasses never see null; the
        // cast checks only that the value is a Map, not its key and value types.
        if (theAges != null) {
            mMinAgeForCountry = (Map<String, Integer>) theAges;
        }
    }

    public abstract void startSave();

    public abstract void startShare();

    public void showPleaseWait(boolean show) {
        // GONE, not INVISIBLE, so a hidden indicator takes no space in the layout.
        mPleaseWait.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showSaved(boolean show) {
        mSaved.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void cleanup() {
    }

    @Override
    protected void onDestroy() {
        // isFinishing keeps cleanup from running when the activity is destroyed only to be
        // recreated, as on rotation.
        if (isFinishing()) {
            cleanup();
        }
        super.onDestroy();
    }
}
