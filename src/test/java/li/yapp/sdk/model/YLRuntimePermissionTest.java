/*
 * Checks how checkGranted judges a permission result against the kind of permission a
 * YLRuntimePermission was made for. Each test builds one for a request type on the Robolectric
 * application and passes arrays shaped like those given to onRequestPermissionsResult.
 */
package li.yapp.sdk.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YLRuntimePermissionTest {
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    private YLRuntimePermission permission(int type) {
        return new YLRuntimePermission(RuntimeEnvironment.getApplication(), type);
    }

    @Test
    public void uploadNeedsStorageAndCameraBothGranted() {
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        YLRuntimePermission upload = permission(YLRuntimePermission.TYPE_WEBVIEW_UPLOAD);
        assertTrue(upload.checkGranted(asked, new int[]{GRANTED, GRANTED}));
        // One denied entry is enough to refuse the upload type, even with the other granted.
        assertFalse(upload.checkGranted(asked, new int[]{DENIED, GRANTED}));
    }

    @Test
    public void permissionMissingFromTheResultIsNotGranted() {
        // A result granting only CAMERA holds no fine-location entry, so the location type is not
        // granted.
        assertFalse(permission(YLRuntimePermission.TYPE_FINE_LOCATION)
                .checkGranted(new String[]{Manifest.permission.CAMERA}, new int[]{GRANTED}));
    }
}
