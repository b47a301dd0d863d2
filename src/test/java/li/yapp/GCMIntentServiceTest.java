package li.yapp;

import static li.yapp.sdk.HostRunner.follow;
import static li.yapp.sdk.HostRunner.launch;
import static li.yapp.sdk.HostRunner.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

import li.yapp.sdk.HostRunner;
import li.yapp.sdk.R;
import li.yapp.sdk.YLMainActivity;
import li.yapp.sdk.YLSplashActivity;
import li.yapp.sdk.service.YLBeaconJobService;
import li.yapp.sdk.service.YLBeaconJobServiceTest;
import li.yapp.stub.server.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private ContentServer server;
    private File data;

    @Before
    public void startTheServerForTheSampleApp() throws Exception {
        // A fresh copy for each test, so the silent-push test can write its feed without touching
        // the shared sample data.
        data = HostRunner.copyOfSampleData();
        // Started on HostRunner.PORT, the port where the app looks for its server.
        server = ContentServer.start(data, HostRunner.PORT);
        HostRunner.activate("sampleapp");
        // Screens left by earlier tests in this process would show (and clear) notifications in-app.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @After
    public void stopTheServer() {
        // Stopping frees the port for the next test's server.
        server.stop();
    }

    /** Hands the intent to the app's GCM service, as the device's push channel does. */
    private void deliver(Intent intent) {
        // startCommand gets no flags and start id 1.
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
    }

    private static Intent message(String key, String value) {
        // Carries the push receive action and one extra; callers chain further extras onto it.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra(key, value);
    }

    @Test
    public void theStartRegistersAndSendsTheTokenWithTheStoredReferrer() {
        // The referrer is stored before the registration is delivered, so the token request sent
        // afterwards carries "spring".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("referrer", "spring").apply();
        // The registration intent is the service start the app made itself; it is handed to the
        // service unchanged.
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTRATION", registration.getAction());
        deliver(registration);
        // The expected log entry gives the method, the path with token and referrer, the app code
        // and the status.
        String sent = "GET /api/device/register?token=" + registration.getStringExtra("registration_id") + "&referrer=spring sampleapp 200";
        // waitUntil returns quietly after 10 s, so the assert after it is what reports a missing
        // request.
        waitUntil(() -> server.log().contains(sent));
        assertTrue(server.log().contains(sent));
    }

    @Test
    public void theChannelsExistFromTheStart() {
        // The three channel ids must exist before any push has arrived.
        for (String id : new String[]{"NOTIFICATION_CHANNEL_NORMAL", "NOTIFICATION_CHANNEL_VIBRATE", "NOTIFICATION_CHANNEL_SILENT"}) {
            assertNotNull(notifications.getNotificationChannel(id));
        }
    }

    @Test
    public void aPushShowsANotificationWhoseTapShowsTheEntryInTheDialog() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The push carries only an id and the message text; the dialog's title "New coupon" is not
        // in the push.
        deliver(message("id", "2").putExtra("message", "A new coupon is out."));
        waitUntil(() -> shadowOf(notifications).size() > 0);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("A new coupon is out.", shadowOf(shown).getContentText());

        // The tap's saved intent targets the splash activity; launching it and following the
        // activities it starts leads to the main screen.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(YLSplashActivity.class.getName(), tap.getComponent().getClassName());
        YLMainActivity main = (YLMainActivity) follow(launch(tap));
        // The dialog is added later, so the test waits for its tag before reading the title.
        waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("NotificationDialogFragment") != null);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("NotificationDialogFragment");
        assertEquals("New coupon", ((TextView) dialog.getDialog().findViewById(R.id.titleText)).getText().toString());
    }

    @Test
    public void aSilentPushRefreshesTheFeedAndStartsScanningForItsBeacons() throws Exception {
        YLBeaconJobServiceTest.feed(data, YLBeaconJobServiceTest.beacon(4, YLBeaconJobServiceTest.UUID_A, "1", "2", "", "Hello"));
        // A push with content-available and no message; the test then expects a notification
        // request in the server log and a beacon job.
        deliver(message("content-available", "1"));
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job is waited on first; the server log must already hold the feed request by then.
        waitUntil(() -> !jobs.getAllPendingJobs().isEmpty());
        assertTrue(server.log().contains("GET /api/notification sampleapp 200"));
        assertEquals(YLBeaconJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
    }
}
