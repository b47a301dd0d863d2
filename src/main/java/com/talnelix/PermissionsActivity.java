/*
 * Asks the system for one runtime permission while showing a plain vertical title and description,
 * and returns the outcome through setResult. onCreate builds the views, then either answers at
 * once when the permission is already held or starts the request. The system's reply arrives in
 * onRequestPermissionsResult, which finishes through the same finishWithAnswer path. The result
 * code is RESULT_OK in every case, so callers must read the boolean extra rather than the result
 * code.
 */
package com.talnelix;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows why a permission is needed (extras "title" and "description") while the system asks for
 * "permission", then finishes with the answer as the boolean extra "permissiongranted".
 */
public class PermissionsActivity extends FragmentActivity {

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_DESCRIPTION = "description";
    public static final String EXTRA_PERMISSION = "permission";
    public static final String EXTRA_PERMISSION_GRANTED = "permissiongranted";

    private static final int REQUESTCODE_PERMISSION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent theIntent = getIntent();
        String thePermission = theIntent.getStringExtra(EXTRA_PERMISSION);

        TextView theTitle = new TextView(this);
        theTitle.setText(theIntent.getStringExtra(EXTRA_TITLE));
        TextView theDescription = new TextView(this);
        theDescription.setText(theIntent.getStringExtra(EXTRA_DESCRIPTION));
        LinearLayout theLayout = new LinearLayout(this);
        theLayout.setOrientation(LinearLayout.VERTICAL);
        theLayout.addView(theTitle);
        theLayout.addView(theDescription);
        setContentView(theLayout);

        // Already granted: no system dialog is shown, and the activity finishes immediately with
        // true.
        if (ContextCompat.checkSelfPermission(this, thePermission) == PackageManager.PERMISSION_GRANTED) {
            finishWithAnswer(true);
            return;
        }
        // Only on first creation; a recreated activity, as after rotation, waits for the result of
        // the request already made instead of asking again.
        if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, new String[] { thePermission }, REQUESTCODE_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUESTCODE_PERMISSION) {
            // An empty grantResults, which the system delivers when the request is cancelled,
            // counts as refused.
            finishWithAnswer(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    private void finishWithAnswer(boolean granted) {
        Intent theResult = new Intent();
        theResult.putExtra(EXTRA_PERMISSION_GRANTED, granted);
        setResult(RESULT_OK, theResult);
        finish();
    }
}
