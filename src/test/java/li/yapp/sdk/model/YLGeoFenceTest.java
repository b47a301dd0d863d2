/*
 * Covers the geofence model, from the location request at startup to the notification posted when
 * a fence is entered. Before each test the sample app is activated on the local server rule and a
 * YLGeoFence is created for the application. The first test follows the launch flow and checks the
 * fine-location request. It then delivers the grant by hand and inspects the model's private
 * fields by reflection. The second test builds the transition intent itself and runs the intent
 * service directly, then waits on the notification manager.
 */
package li.yapp.sdk.model;

import static li.yapp.sdk.HostRunner.follow;
import static li.yapp.sdk.HostRunner.launch;
import static li.yapp.sdk.HostRunner.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import li.yapp.sdk.HostRunner;
import li.yapp.sdk.model.gson.fragmented.YLNotifyNotificationJSON;
import li.yapp.sdk.service.YLGeoFenceIntentService;
import li.yapp.sdk.util.YLGsonUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class YLGeoFenceTest {
    /**
     * The same array is both expected in the request and granted, so it must match the requested
     * permissions exactly, in order.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};

    @Rule
    public final HostRunner.Server server = new HostRunner.Server();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void activate() {
        HostRunner.activate("sampleapp");
        new YLGeoFence(app);
    }

    @Test
    public void withGeofencesTheStartAsksForLocationAndOnceGrantedConnectsThem() {
        Activity main = follow(launch(new Intent()));
        // The request is made some time after launch, so it is polled for.
        waitUntil(() -> shadowOf(main).getLastRequestedPermission() != null);
        assertEquals(YLRuntimePermission.TYPE_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestCode);
        assertArrayEquals(LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // No location client exists before the grant; the field is private, so reflection reads
        // it.
        assertNull(ReflectionHelpers.getField(YLGeoFence.getInstance(app), "locationClient"));

        shadowOf(app).grantPermissions(LOCATION);
        // Granting on the shadow does not call back the activity, so the result is delivered by
        // hand with the fine-location request code used when asking.
        main.onRequestPermissionsResult(YLRuntimePermission.TYPE_FINE_LOCATION, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED});
        waitUntil(() -> ReflectionHelpers.getField(YLGeoFence.getInstance(app), "locationClient") != null);
        List<?> fenced = ReflectionHelpers.getField(YLGeoFence.getInstance(app), "entries");
        // Once connected, the model holds three entries, from the sample app's data on the server.
        assertEquals(3, fenced.size());
    }

    @Test
    public void enteringAGeofenceOfTheFeedNotifies() throws Exception {
        File feed = new File(server.data, "apps/sampleapp/api/notification.json");
        // The entries handed to the service are parsed from the same notification feed file the
        // server serves, using the app's Gson setup.
        YLNotifyNotificationJSON json = YLGsonUtil.gson().fromJson(new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8), YLNotifyNotificationJSON.class);
        // What Play services hands to the registered PendingIntent when the device enters the fence.
        ArrayList<byte[]> fences = new ArrayList<>();
        // The fence is serialized to parcel bytes, the form in which the geofence list extra
        // carries fences.
        fences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) new Geofence.Builder().setRequestId("urn:app:notification:3")
                .setCircularRegion(35.68, 139.76, 200).setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build()));
        // The transition type and fence list go under the location API's extra keys, and the feed
        // entries go in as JSON under "entries".
        Intent transition = new Intent(app, YLGeoFenceIntentService.class)
                .putExtra("entries", YLGsonUtil.gson().toJson(json.feed.entry))
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences);
        // Starting the built service directly with the intent means no fence has to be registered
        // or crossed.
        Robolectric.buildService(YLGeoFenceIntentService.class, transition).create().startCommand(0, 1);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted asynchronously, so the shadow manager is polled until it
        // holds one.
        waitUntil(() -> shadowOf(notifications).size() > 0);
        assertEquals("Central Shop is close by.", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
    }
}
