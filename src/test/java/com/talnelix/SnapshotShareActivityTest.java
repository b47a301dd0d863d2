/*
 * Tests the snapshot share screen's Save and Share paths. Save is followed through the separate
 * permissions activity and back, with a stub provider under the media authority capturing the
 * scanned path. Share is followed through the age check dialog, filled by AgeCheckTest.answer, to
 * either a chooser intent or a refusal. Each test starts the screen with a small snapshot file in
 * the cache folder, a message and one country's age limit.
 */
package com.talnelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import li.yapp.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SnapshotShareActivityTest {

    /**
     * Five known bytes, so the saved copy can be compared byte for byte.
     */
    private static final byte[] SNAPSHOT = {1, 2, 3, 4, 5};

    /** The device's media scanner: records the path it is asked to scan. */
    public static class MediaScanner extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance; the test reads the last path
         * passed to call.
         */
        static String scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Keeps the path it was given and answers with a media content URI under EXTRA_STREAM.
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        /**
         * The remaining methods return empty values; the test relies only on call.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private SnapshotShareActivity start(boolean global13Required, String country, int minAge) throws Exception {
        File snapshot = new File(RuntimeEnvironment.getApplication().getCacheDir(), "snapshot.jpg");
        // Rewritten on every start, so each test begins with the same bytes.
        Files.write(snapshot.toPath(), SNAPSHOT);
        // Holds one country's limit; the map travels in the intent as a serializable extra.
        HashMap<String, Integer> ages = new HashMap<String, Integer>();
        ages.put(country, minAge);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SnapshotShareActivity.class)
                .putExtra(SnapshotShareActivity.EXTRA_SNAPSHOT_FILENAME, snapshot.getAbsolutePath())
                .putExtra(ShareActivity.EXTRA_MESSAGE, "Look at this")
                .putExtra(ShareActivity.EXTRA_GLOBAL_13_REQUIRED, global13Required)
                .putExtra(ShareActivity.EXTRA_MIN_AGE_FOR_COUNTRY, ages);
        return Robolectric.buildActivity(SnapshotShareActivity.class, intent).setup().get();
    }

    private static void answerAgeCheck(SnapshotShareActivity activity, int years, String country) {
        activity.findViewById(R.id.erShareButton).performClick();
        // With no stored age, Share must show the dialog first rather than start the chooser.
        assertNull(shadowOf(activity).getNextStartedActivity());
        AgeCheckTest.answer(activity, ShadowDialog.getLatestDialog(), years, 0, country);
    }

    @Test
    public void saveAsksForStorageThroughPermissionsActivityThenCopiesIntoPicturesAndScans() throws Exception {
        Robolectric.setupContentProvider(MediaScanner.class, "media");
        SnapshotShareActivity activity = start(false, "US", 13);

        activity.findViewById(R.id.erSaveButton).performClick();
        // Save first starts PermissionsActivity for a result, naming the storage permission, and
        // nothing is written yet.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PermissionsActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, ask.getStringExtra("permission"));
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The Pictures folder may not exist yet, and a missing folder counts as empty.
        assertEquals(0, pictures.exists() ? pictures.list().length : 0);

        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, ask).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(permissions).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // The permission is granted in the shadow application before the result is delivered, so
        // later checks see it as held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(permissions.isFinishing());
        // Hands the permissions activity's result code and intent back to the share screen, which
        // then carries out the save.
        shadowOf(activity).receiveResult(ask, shadowOf(permissions).getResultCode(), shadowOf(permissions).getResultIntent());

        File[] saved = pictures.listFiles();
        assertEquals(1, saved.length);
        // Exactly one file, with the expected name prefix, holding the snapshot bytes unchanged.
        assertTrue(saved[0].getName().startsWith("Lumetra-Snapshot-"));
        assertArrayEquals(SNAPSHOT, Files.readAllBytes(saved[0].toPath()));
        View savedLabel = activity.findViewById(R.id.erSaved);
        // Waits at most 100 turns of 50 ms, five seconds in all, draining the main looper each
        // turn, so the label may be set by work posted after the click returns.
        for (int i = 0; i < 100 && savedLabel.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, savedLabel.getVisibility());
        // The scanner was asked about the copy in Pictures, not the cache original.
        assertEquals(saved[0].getAbsolutePath(), MediaScanner.scanned);
    }

    @Test
    public void shareGoesThroughTheAgeCheckThenOffersTheSnapshotThroughTheProvider() throws Exception {
        SnapshotShareActivity activity = start(false, "DE", 16);
        // A 20-year-old is above the German limit of 16 set in start, so sharing goes ahead.
        answerAgeCheck(activity, 20, "DE");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream is a content URI built from the provider authority and the cache-relative
        // name, not a plain file path.
        assertEquals("content://li.yapp.sdk.erprovider/cache/snapshot.jpg", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertEquals("Look at this", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theAgeCheckRefusesBelowTheCountryLimit() throws Exception {
        SnapshotShareActivity activity = start(false, "DE", 16);
        answerAgeCheck(activity, 15, "DE");

        assertNull(shadowOf(activity).getNextStartedActivity());
        // Refused at 15 against a limit of 16, so no activity starts and an alert shows the fail
        // message.
        assertEquals(activity.getString(R.string.erAgeCheckFailMessage),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void withGlobal13RequiredAnUnder13IsRefusedWhateverTheCountryAllows() throws Exception {
        // The country limit is 0, yet the global flag still stops a 12-year-old.
        SnapshotShareActivity activity = start(true, "DE", 0);
        answerAgeCheck(activity, 12, "DE");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
