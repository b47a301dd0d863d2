/*
 * Shows a snapshot image named by an intent extra and lets the user save a public copy or share
 * it. Saving first secures external-storage permission through PermissionsActivity, whose reply
 * re-enters startSave. It then copies the file into the shared Pictures folder and asks the media
 * scanner to index it; the scanner callbacks end the wait indicator and report success. Sharing
 * runs age checks that can show a dialog and resume through onAgeCheckComplete, then offers the
 * private file to other apps through a FileProvider URI. cleanup deletes only the private file.
 */
package com.talnelix;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SnapshotShareActivity extends ShareActivity
                                implements MediaScannerConnection.MediaScannerConnectionClient,
                                            AgeCheck.CheckCompleteListener {

    /**
     * Matched in onActivityResult to recognise the permission screen's reply.
     */
    private static final int REQUESTCODE_SNAPSHOT_PERMISSIONS = 3;
    public static final String EXTRA_SNAPSHOT_FILENAME = "snapshotfilename";

    private MediaScannerConnection mScanner = null;
    private String mSnapshotFilename = null;
    /**
     * Path of the public copy; it is kept once the copy succeeds, so later saves skip copying and
     * only rescan.
     */
    private String mPublicSnapshotFilename = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageView theImageView = new ImageView(this);
        theImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The image is decoded straight from the path given by the launching code; the same path
        // is later shared and deleted.
        mSnapshotFilename = getIntent().getExtras().getString(EXTRA_SNAPSHOT_FILENAME);
        Bitmap theBitmap = BitmapFactory.decodeFile(mSnapshotFilename);
        theImageView.setImageBitmap(theBitmap);

        mShareChildView.addView(theImageView);
    }

    /**
     * Called once connect() in startSave completes; a null MIME type lets the scanner infer the
     * type from the file extension.
     */
    public void onMediaScannerConnected() {
        try {
            mScanner.scanFile(mPublicSnapshotFilename, null);
        }
        catch (Exception e) {}
    }

    public void startSave() {

        // Without the permission, the save stops here and resumes from onActivityResult only if
        // the permission screen reports it was granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            Intent theIntent = new Intent(this, PermissionsActivity.class);
            String thePackageName = getPackageName();
            Resources theResources = getResources();

            int titleId = theResources.getIdentifier("erExternalStoragePermissionRequired", "string", thePackageName);
            int contentId = theResources.getIdentifier("erExternalStoragePermissionDetail", "string", thePackageName);

            theIntent.putExtra("title", theResources.getString(titleId));
            theIntent.putExtra("description", theResources.getString(contentId));
            theIntent.putExtra("permission", Manifest.permission.WRITE_EXTERNAL_STORAGE);

            startActivityForResult(theIntent, REQUESTCODE_SNAPSHOT_PERMISSIONS);
            return;
        }

        if (mPublicSnapshotFilename == null) {

            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (dir == null) {
                return;
            }
            dir.mkdirs();
            // Names carry the day, month, two-digit year, 12-hour-clock hour, minutes, seconds and
            // milliseconds, so morning and afternoon saves share hour digits and the milliseconds
            // separate saves made within one second.
            SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy-hhmmss-SSS");
            mPublicSnapshotFilename = dir.getAbsoluteFile() + "/Lumetra-Snapshot-" + sdf.format(new Date()) + ".jpg";

            // A failed copy removes the partial file and ends the save; the next save retries
            try {
                InputStream in = new FileInputStream(mSnapshotFilename);
                try {
                    OutputStream out = new FileOutputStream(mPublicSnapshotFilename);
                    try {
                        byte[] buf = new byte[2048];
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                    }
                    finally {
                        out.close();
                    }
                }
                finally {
                    in.close();
                }
            }
            catch (Exception e) {
                new File(mPublicSnapshotFilename).delete();
                mPublicSnapshotFilename = null;
                return;
            }
        }

        // The wait indicator stays up until onScanCompleted hands the result back to the UI
        // thread.
        showPleaseWait(true);

        mScanner = new MediaScannerConnection(this, this);
        mScanner.connect();
    }

    public void startShare() {

        // The age check dialog returns through onAgeCheckComplete, which calls this method again
        // so every check below runs with the new answer.
        if (AgeCheck.needsAgeCheck(this)) {
            AgeCheck.getAgeCheckDialog(this, this).show();
            return;
        }

        // A global under-13 rule replaces the per-country minimum age; failing either check shows
        // the failure dialog and stops the share.
        if (mGlobal13Required) {
            if (AgeCheck.isUnder13(this)) {
                AgeCheck.getAgeCheckFailedDialog(this).show();
                return;
            }
        }
        else {
            if (!AgeCheck.isPermittedForAgeSet(this, mMinAgeForCountry)){
                AgeCheck.getAgeCheckFailedDialog(this).show();
                return;
            }
        }

        doShare();
    }

    @Override
    public void onAgeCheckComplete() {
        startShare();
    }

    public void doShare() {

        Intent theShareIntent = new Intent(android.content.Intent.ACTION_SEND);

        // Shares the private snapshot, not the public copy; the authority is the package name plus
        // ".erprovider", for example com.example.app.erprovider, and must match a FileProvider
        // declared for the app.
        Uri theUri = FileProvider.getUriForFile(this, getPackageName() + ".erprovider", new File(mSnapshotFilename));

        theShareIntent.setType("image/jpeg");

        // On API 19 and lower, read access is also granted directly to each activity that can
        // receive the send intent, in addition to the flag set below.
        if (Build.VERSION.SDK_INT <= 19) {
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(theShareIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, theUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }

        theShareIntent.putExtra(android.content.Intent.EXTRA_STREAM, theUri);
        theShareIntent.putExtra(Intent.EXTRA_TEXT, mMessage);
        theShareIntent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
        // setFlags replaces any earlier flags; the read grant travels with the intent to the
        // chosen app.
        theShareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        String thePackageName = getPackageName();
        Resources theResources = getResources();
        int theId = theResources.getIdentifier("erShareImageUsing", "string", thePackageName);

        startActivity(Intent.createChooser(theShareIntent, getString(theId)));
    }

    public void onScanCompleted(String path, Uri uri) {
        // A null URI means the scanner did not index the file, which is reported as a failed save.
        final boolean greatSuccess = uri != null ? true : false;
        mScanner.disconnect();
        // The scanner callback may arrive off the UI thread, so the view updates are posted to it.
        runOnUiThread(new Runnable() {
            public void run() {
                onCompleteUITHread(greatSuccess);
            }
        });
    }

    private void onCompleteUITHread(boolean success) {
        showPleaseWait(false);
        showSaved(success);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only the permission request is handled here; other request codes are left to the
        // superclass call above.
        switch (requestCode) {

            case REQUESTCODE_SNAPSHOT_PERMISSIONS: {

                boolean hasPermission = data.getBooleanExtra("permissiongranted", false);
                if (hasPermission == true) {
                    startSave();
                }

                break;
            }
        };
    }

    @Override
    public void cleanup() {
        // Removes only the private snapshot; a saved public copy remains.
        File toDelete = new File(mSnapshotFilename);
        toDelete.delete();
    }
}
