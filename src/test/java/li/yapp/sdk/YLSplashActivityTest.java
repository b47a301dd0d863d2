/*
 * Checks where the app's entry launch leads depending on the activation code, with the Server rule
 * serving the sample data. Without a stored code, the followed launch ends on the activation
 * screen. With the code stored, it ends on the main screen with the sample app's six tabs. A start
 * link's code query activates a different app, whose single tab leaves the tab bar hidden.
 */
package li.yapp.sdk;

import static li.yapp.sdk.HostRunner.follow;
import static li.yapp.sdk.HostRunner.launch;
import static li.yapp.sdk.HostRunner.tabs;
import static li.yapp.sdk.HostRunner.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.Arrays;

import li.yapp.sdk.config.YLActivationCodeManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YLSplashActivityTest {
    @Rule
    public final HostRunner.Server server = new HostRunner.Server();

    @Test
    public void withoutActivationCodeTheUserSignsIn() {
        assertTrue(follow(launch(new Intent())) instanceof YLActivationActivity);
    }

    @Test
    public void storedCodeOpensTheMainScreenWithItsTabsAndTitle() {
        YLActivationCodeManager.getInstance(RuntimeEnvironment.getApplication()).setActivationCode("sampleapp");
        Activity main = follow(launch(new Intent()));
        assertTrue(main instanceof YLMainActivity);
        // The order here is the tab order of the sample feed, with More last.
        assertEquals(Arrays.asList("Home", "Web page", "Profile", "Coupons", "Shops", "More"), tabs(main));
        assertEquals("Home", title(main));
    }

    @Test
    public void launchLinkWithCodeActivatesThatAppAndASingleTabHidesTheBar() {
        // No code is stored beforehand; the code asserted next comes only from the link's query.
        Activity main = follow(launch(new Intent(Intent.ACTION_VIEW, Uri.parse("native:/start?code=sampleapp2"))));
        assertTrue(main instanceof YLMainActivity);
        assertEquals("sampleapp2", YLActivationCodeManager.getInstance(main).getActivationCode());
        // The bar is GONE rather than INVISIBLE, so it takes no space.
        assertEquals(View.GONE, main.findViewById(R.id.tabbar).getVisibility());
        assertEquals("News", title(main));
    }
}
