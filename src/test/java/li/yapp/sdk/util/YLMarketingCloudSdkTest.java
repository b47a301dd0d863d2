package li.yapp.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.salesforce.marketingcloud.SdkComponent;
import com.salesforce.marketingcloud.analytics.etanalytics.EtAnalyticsManager;

import li.yapp.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YLMarketingCloudSdkTest {
    @Test
    public void theAppsStartInitialisesMarketingCloudWithTheAppsSettingsAndItsComponents() {
        Application app = RuntimeEnvironment.getApplication();
        MarketingCloudSdk[] sdk = new MarketingCloudSdk[1];
        MarketingCloudSdk.requestSdk(ready -> sdk[0] = ready);

        assertEquals(app.getString(R.string.marketing_cloud_app_id), sdk[0].getMarketingCloudConfig().applicationId());
        assertEquals(app.getString(R.string.marketing_cloud_access_token), sdk[0].getMarketingCloudConfig().accessToken());
        assertTrue(sdk[0].getAnalyticsManager() instanceof EtAnalyticsManager);
        assertEquals("CloudPageMessageManager", ((SdkComponent) sdk[0].getCloudPageMessageManager()).componentName());
    }
}
