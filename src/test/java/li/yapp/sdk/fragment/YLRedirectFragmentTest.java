/*
 * Robolectric test of the redirect screen. From the main activity, the router opens
 * native:/tab/redirect/1, and the activity that follows carries the custom/1 API entry instead.
 * That activity goes on to show the about page text served by the local server. follow is applied
 * twice: first to the launched activity to reach main, then to main to reach the screen the
 * redirect handed on to.
 */
package li.yapp.sdk.fragment;

import static li.yapp.sdk.HostRunner.follow;
import static li.yapp.sdk.HostRunner.launch;
import static li.yapp.sdk.HostRunner.waitUntil;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import li.yapp.sdk.HostRunner;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.view.YLSupportFragmentActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YLRedirectFragmentTest {
    @Rule
    public final HostRunner.Server server = new HostRunner.Server();

    @Test
    public void fetchesItsTargetAndHandsOnToThatScreenInItsPlace() {
        HostRunner.activate("sampleapp");
        Activity main = follow(launch(new Intent()));
        // The redirect is routed from main so that follow(main) picks up the activity it starts.
        YLRouter.redirectToFakeEntry(main, ((YLSupportFragmentActivity) main).getRequestCacheObservable(), "native:/tab/redirect/1");
        Activity target = follow(main);
        assertTrue(target.getIntent().getStringExtra("entry").contains(":" + HostRunner.PORT + "/api/tab/custom/1"));
        // The target's text loads asynchronously; waitUntil polls until the web page line appears.
        waitUntil(() -> HostRunner.texts(target).contains("web page http://127.0.0.1:" + HostRunner.PORT + "/content/about.html"));
        assertTrue(HostRunner.texts(target).contains("web page http://127.0.0.1:" + HostRunner.PORT + "/content/about.html"));
    }
}
