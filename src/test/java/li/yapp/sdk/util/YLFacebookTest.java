package li.yapp.sdk.util;

import static li.yapp.sdk.HostRunner.follow;
import static li.yapp.sdk.HostRunner.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.applinks.AppLinkData;

import li.yapp.sdk.HostRunner;
import li.yapp.sdk.YLFragmentBaseActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YLFacebookTest {
    @Rule
    public final HostRunner.Server server = new HostRunner.Server();

    @Test
    public void theMainScreenOpensTheEntryOfADeferredAppLink() {
        HostRunner.activate("sampleapp");
        ShadowAppLinkData.handler = null;
        Activity main = follow(launch(new Intent()));
        Bundle applink = new Bundle();
        applink.putString("target_url", "native:/tab/custom/1");
        ShadowAppLinkData.handler.onDeferredAppLinkDataFetched(
                AppLinkData.createFromAlApplinkData(new Intent().putExtra("al_applink_data", applink)));

        Activity screen = follow(main);
        assertEquals(YLFragmentBaseActivity.class, screen.getClass());
        assertTrue(screen.getIntent().getStringExtra("entry").contains("native:/tab/custom/1"));
    }
}
