package li.yapp.sdk.service;

import static li.yapp.sdk.HostRunner.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import li.yapp.sdk.HostRunner;
import li.yapp.sdk.YLMainActivity;
import li.yapp.sdk.model.YLBeaconManager;
import li.yapp.sdk.model.gson.fragmented.YLNotifyNotificationJSON;
import li.yapp.sdk.util.YLGsonUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class YLBeaconJobServiceTest {
    public static final String UUID_A = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
    static final String UUID_B = "74278bda-b644-4520-8f0c-720eaf059935";
    private static final int JOB_ID = 0x5a4d;

    @Rule
    public final HostRunner.Server server = new HostRunner.Server();
    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

    @Before
    public void activate() {
        HostRunner.activate("sampleapp");
        // The beacons live as long as the process; each test is a fresh install.
        new YLBeaconManager(app).clear();
    }

    /** A beacon entry of the notification feed: id fields number:uuid:major:minor:region:eventEnter. */
    public static String beacon(int number, String uuid, String major, String minor, String region, String summary) {
        return "{\"id\":\"urn:app:acc-sampleapp:" + number + ":" + uuid + ":" + major + ":" + minor + ":" + region + ":1\","
                + "\"title\":\"Beacon " + number + "\",\"summary\":\"" + summary + "\",\"updated\":\"2018-06-04T10:00:00+0900\","
                + "\"category\":[{\"_scheme\":\"https://app.example/ns/notification?type\",\"_term\":\"ibeacon\"}]}";
    }

    /** Puts the entries at the head of the served notification feed. */
    public static void feed(File data, String... entries) throws Exception {
        File file = new File(data, "apps/sampleapp/api/notification.json");
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Files.write(file.toPath(), json.replace("\"entry\":[", "\"entry\":[" + String.join(",", entries) + ",")
                .getBytes(StandardCharsets.UTF_8));
    }

    /** An iBeacon advertisement as the scanner reports it. */
    private static ScanResult sighting(String uuid, int major, int minor, int rssi) {
        UUID id = UUID.fromString(uuid);
        ByteBuffer record = ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 0x1a, (byte) 0xff, 0x4c, 0, 2, 0x15})
                .putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59);
        ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, record.array()));
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), scanRecord, rssi, 0L);
    }

    private List<String> notified() {
        List<String> texts = new ArrayList<>();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) texts.add(shadowOf(n).getContentText().toString());
        return texts;
    }

    /** Runs the beacon job once, as the scheduler does, and hands the sightings to its scan. */
    private YLBeaconJobService runJob(ScanResult... sightings) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
        YLBeaconJobService job = Robolectric.buildService(YLBeaconJobService.class).create().get();
        jobs.cancelAll();
        job.onStartJob(null);
        waitUntil(() -> !shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty() || shadowOf(job).getIsJobFinished());
        for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            for (ScanResult sighting : sightings) scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sighting);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        return job;
    }

    @Test
    public void theMainScreensResumeAndPauseScheduleTheJobWithTheForegroundFlag() {
        ActivityController<YLMainActivity> main = Robolectric.buildActivity(YLMainActivity.class).setup();
        assertTrue(jobs.getPendingJob(JOB_ID).getExtras().getBoolean("isForeground"));
        main.pause();
        assertFalse(jobs.getPendingJob(JOB_ID).getExtras().getBoolean("isForeground"));
    }

    @Test
    public void aSightedBeaconOfTheFeedNotifiesAndTheJobGoesOn() throws Exception {
        feed(server.data, beacon(4, UUID_A, "1", "2", "", "Welcome to the shop."));
        YLBeaconJobService job = runJob(sighting(UUID_A, 1, 2, -50));
        assertEquals(List.of("Welcome to the shop."), notified());
        assertTrue(shadowOf(job).getIsJobFinished());
        JobInfo next = jobs.getPendingJob(JOB_ID);
        assertEquals(app.getResources().getInteger(li.yapp.sdk.R.integer.beacon_interval_with_least_one), next.getMinLatencyMillis());
    }

    @Test
    public void withNoBeaconInTheFeedTheJobStops() {
        YLBeaconJobService job = runJob();
        assertTrue(shadowOf(job).getIsJobFinished());
        assertNull(jobs.getPendingJob(JOB_ID));
    }

    @Test
    public void beaconsMatchByUuidMajorAndMinorAndRegionBeaconsWaitForTheForeground() throws Exception {
        feed(server.data,
                beacon(4, UUID_A, "1", "2", "", "A"),
                beacon(5, UUID_B, "1", "2", "", "B"),
                beacon(6, UUID_B, "9", "", "", "other major"),
                beacon(7, UUID_B, "", "", "3", "region"));
        List<String> shown = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(YLGsonUtil.gson().fromJson(intent.getStringExtra("Entry"), YLNotifyNotificationJSON.Entry.class).summary);
            }
        }, new IntentFilter("INTENT_FILTER_NOTIFICATION"));
        runJob(sighting(UUID_B, 1, 2, -70), sighting(UUID_A, 1, 2, -70));
        Collections.sort(shown);
        assertEquals(List.of("A", "B"), shown);
    }
}
