/*
 * Checks the main screen's banner container with the sample app activated: it shows one visible
 * banner once the ad loads, and holds none after hide_ad is set and setupAd runs again.
 */
package li.yapp.sdk;

import static li.yapp.sdk.HostRunner.follow;
import static li.yapp.sdk.HostRunner.launch;
import static li.yapp.sdk.HostRunner.waitUntil;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YLFragmentActivityTest {
    @Rule
    public final HostRunner.Server server = new HostRunner.Server();

    @Test
    public void theBannerShowsOnceLoadedAndStaysOutWithHideAd() {
        HostRunner.activate("sampleapp");
        Activity main = follow(launch(new Intent()));
        ViewGroup ads = (ViewGroup) main.findViewById(R.id.ad_container);
        // The banner is added and shown only after loading, so the test waits for exactly one
        // visible child.
        waitUntil(() -> ads.getChildCount() == 1 && ads.getChildAt(0).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, ((AdView) ads.getChildAt(0)).getVisibility());

        // commit writes synchronously, so the value is stored before setupAd runs on the next
        // line.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("hide_ad", true).commit();
        ((YLFragmentActivity) main).setupAd();
        // With hide_ad set, setupAd leaves the container without children.
        assertEquals(0, ads.getChildCount());
    }
}
