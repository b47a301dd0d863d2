/*
 * Checks that opening a screen through the router logs a screen-view hit carrying that screen's
 * title on the app's tracker. The test activates the sample app on the local server rule, then
 * launches and follows the main activity. It redirects the activity to the my-page tab and polls
 * the log lines tagged "Tracker" until the expected hit appears.
 */
package li.yapp.sdk.model;

import static li.yapp.sdk.HostRunner.follow;
import static li.yapp.sdk.HostRunner.launch;
import static li.yapp.sdk.HostRunner.waitUntil;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.List;
import java.util.stream.Collectors;

import li.yapp.sdk.HostRunner;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.view.YLSupportFragmentActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class YLAnalyticsTest {
    @Rule
    public final HostRunner.Server server = new HostRunner.Server();

    /** The hits that the app's tracker (of ga_trackingId) was given. */
    private static List<String> hits() {
        // Each log line under the tag becomes one hit string, so a hit is matched whole: tracking
        // id, title and parameters together.
        return ShadowLog.getLogsForTag("Tracker").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void aScreenViewSendsTheScreensTitleToTheAppsTracker() {
        HostRunner.activate("sampleapp");
        Activity main = follow(launch(new Intent()));
        YLRouter.redirectToFakeEntry(main, ((YLSupportFragmentActivity) main).getRequestCacheObservable(), "native:/tab/mypage/1");
        follow(main);
        // The hit is logged after the redirect settles, so the log is polled first; the assertion
        // repeats the check so that a failure prints every hit that was logged.
        waitUntil(() -> hits().contains("UA-0000000-1 My page {type=screenview}"));
        assertTrue(hits().toString(), hits().contains("UA-0000000-1 My page {type=screenview}"));
    }
}
