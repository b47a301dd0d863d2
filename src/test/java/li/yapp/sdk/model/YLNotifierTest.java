/*
 * Tests the gate rules on notification entries parsed from JSON as the feed gives them. The
 * category helper builds each rule as a category whose scheme ends in the rule's name and whose
 * term holds its value. The first two tests decide through isNotDisturbedAndSetLastNotify on the
 * notifier from getInstance, and the third checks a region beacon's canNotify.
 */
package li.yapp.sdk.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import li.yapp.sdk.model.gson.fragmented.YLNotifyNotificationJSON;
import li.yapp.sdk.service.YLBeaconJobServiceTest;
import li.yapp.sdk.util.YLGsonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules a notification passes before it shows: do-not-disturb, frequency, region beacons. */
@RunWith(RobolectricTestRunner.class)
public class YLNotifierTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The notifier comes from getInstance, and the tests use separate entry ids, n:8 and n:9.
     */
    private final YLNotifier notifier = YLNotifier.getInstance(app);

    private static YLNotifyNotificationJSON.Entry entry(String json) {
        return YLGsonUtil.gson().fromJson(json, YLNotifyNotificationJSON.Entry.class);
    }

    private static String category(String name, String term) {
        // Builds a category in the notification namespace with "?name" as the rule and the term as
        // its value, for example frequency with P1H.
        return "{\"_scheme\":\"https://app.example/ns/notification?" + name + "\",\"_term\":\"" + term + "\"}";
    }

    @Test
    public void aFrequencyLetsOneThroughPerWindowCountingOnlyRecordedSends() {
        YLNotifyNotificationJSON.Entry hourly = entry("{\"id\":\"urn:app:n:8\",\"summary\":\"s\",\"category\":["
                + category("type", "geofence") + "," + category("frequency", "P1H") + "]}");
        // Trace: the first call, with true, passes and opens no window; the first call with false
        // passes and records the send; the next call with false falls within the one-hour window
        // and is refused.
        assertTrue(notifier.isNotDisturbedAndSetLastNotify(hourly, true));
        assertTrue(notifier.isNotDisturbedAndSetLastNotify(hourly, false));
        assertFalse(notifier.isNotDisturbedAndSetLastNotify(hourly, false));
    }

    @Test
    public void doNotDisturbBlocksInsideItsTermWithoutStartingAWindow() {
        String type = category("type", "geofence") + "," + category("frequency", "P1H");
        // Both entries share one id and one frequency; the do-not-disturb term is a start/end
        // interval, one spanning now and one long past.
        YLNotifyNotificationJSON.Entry quiet = entry("{\"id\":\"urn:app:n:9\",\"category\":[" + type + ","
                + category("do-not-disturb", "2000-01-01T00:00:00+0900/2100-01-01T00:00:00+0900") + "]}");
        YLNotifyNotificationJSON.Entry past = entry("{\"id\":\"urn:app:n:9\",\"category\":[" + type + ","
                + category("do-not-disturb", "2000-01-01T00:00:00+0900/2000-01-02T00:00:00+0900") + "]}");
        // Refused inside the interval without recording a send, since the next call with the same
        // id still passes despite the one-hour frequency.
        assertFalse(notifier.isNotDisturbedAndSetLastNotify(quiet, false));
        assertTrue(notifier.isNotDisturbedAndSetLastNotify(past, false));
    }

    @Test
    public void aRegionBeaconNotifiesOnlyInTheForeground() {
        YLBeacon beacon = new YLBeacon(app);
        // The beacon entry comes from the beacon service test's helper, with "region" as its last
        // field.
        beacon.setEntry(entry(YLBeaconJobServiceTest.beacon(7, YLBeaconJobServiceTest.UUID_A, "", "", "3", "region")));
        // Until region detection is turned on, the region beacon may not notify.
        assertFalse(beacon.canNotify());
        beacon.setCanDetectRegion(true);
        assertTrue(beacon.canNotify());
    }
}
