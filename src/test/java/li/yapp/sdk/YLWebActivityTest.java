/*
 * Starts the web screen directly with type extra 1 and checks the page its WebView received
 * through loadDataWithBaseURL, so no content server is needed.
 */
package li.yapp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class YLWebActivityTest {
    @Test
    public void typeOneShowsTheLicensePageFromTheAssets() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YLWebActivity.class).putExtra("type", 1);
        YLWebActivity activity = Robolectric.buildActivity(YLWebActivity.class, intent).setup().get();
        // The shadow records the last loadDataWithBaseURL call; it is null when none was made, and
        // the next line then throws.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadDataWithBaseURL();
        // With the bundled webview assets folder as the base URL, relative references in the page
        // resolve to those assets.
        assertEquals("file:///android_asset/webview/", page.baseUrl);
        assertTrue(page.data.contains("Open source licenses"));
    }
}
