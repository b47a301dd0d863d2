package li.yapp.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YLUriTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void inAppSchemesMapOntoTheApiOfTheEndpoint() {
        assertEquals("http://127.0.0.1:8731/api/tab/x?a=1", new YLUri(app, "native:/tab/x?a=1").toString());
        assertEquals("http://127.0.0.1:8731/api/tab/y", new YLUri(app, "A47872FB:/tab/y").toString());
        assertTrue(new YLUri(app, "native:/tab/x").isApiHost());
        assertEquals("", new YLUri(app, "mailto:someone").toString());
    }

    @Test
    public void hostsMatchExactlyOrAsSubdomains() {
        assertTrue(new YLUri(app, "https://a.yapp.li/asset/icon.png").isYappli());
        assertFalse(new YLUri(app, "https://xyapp.li/asset/icon.png").isYappli());
        assertEquals("icon.png", new YLUri(app, "https://a.yapp.li/asset/icon.png").getYappliAssetFilename());
        assertTrue(new YLUri(app, "https://a.yapp.li/api/action/use").isAction());
        assertFalse(new YLUri(app, "https://example.org/api/action/use").isAction());
    }

    @Test
    public void fakeCustomUrlsCarryTheirPage() {
        String fake = YLUri.getFakeCustomUrl(app, "https://example.org/page").toString();
        assertTrue(YLUri.isFakeCustom(app, fake));
        assertFalse(YLUri.isFakeCustom(app, "http://127.0.0.1:8731/api/tab/custom/1"));
    }
}
