/*
 * Robolectric tests of the custom web page tab and of the stored tokens sent with its pages. The
 * page is opened through the router from the host server's sample data, and its WebView's client
 * decides which links stay in the page and which go to the app's router. For the token test,
 * tokens are written to the app's Orma database before the page opens, and the headers and cookies
 * sent with the load are then read back.
 */
package li.yapp.sdk.fragment.webview;

import static li.yapp.sdk.HostRunner.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.Map;

import li.yapp.sdk.HostRunner;
import li.yapp.sdk.R;
import li.yapp.sdk.YLFragmentBaseActivity;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.model.orma.Token;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YLCustomDetailFragmentTest {
    /**
     * The page the sample custom tab loads; it is also the address the cookie checks use.
     */
    private static final String PAGE = "http://127.0.0.1:8731/content/about.html";

    @Rule
    public final HostRunner.Server server = new HostRunner.Server();

    private static void store(String url, String type, String tokenString, String headerName) {
        // The token's id is derived from its URL, string and header name with no first argument,
        // then each field is filled before the insert.
        Token token = Token.withId(Token.getTokenIdFrom(null, url, tokenString, headerName));
        token.url = url;
        token.type = type;
        token.tokenString = tokenString;
        token.headerName = headerName;
        ((YLApplication) RuntimeEnvironment.getApplication()).getOrmaDatabase().insertIntoToken(token);
    }

    @Test
    public void aCustomPageShowsItsWebContentWithItsFlagsAndRoutesItsLinksThroughTheApp() {
        Activity screen = open("native:/tab/custom/1");
        WebView webView = (WebView) screen.findViewById(R.id.webview);
        assertEquals(PAGE, webView.getUrl());
        // The custom page's WebView is drawn with a hardware layer.
        assertEquals(View.LAYER_TYPE_HARDWARE, webView.getLayerType());

        // A plain web link stays inside the WebView, while a native link is taken over and started
        // as the router's fragment activity with that entry.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1:8731/content/terms.html"));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "native:/tab/home/1"));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(YLFragmentBaseActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("entry").contains("/tab/home/1"));
    }

    @Test
    public void webPagesSendTheStoredTokensOfTheirOriginOnly() {
        // Four tokens: a header token and a cookie for the page's own origin, a header token for
        // the same host and port over https, and a cookie for another host.
        store("http://127.0.0.1:8731/", Token.TOKEN_TYPE_TOKEN_WITH_HEADER, "abc", "X-Session");
        store("http://127.0.0.1:8731/member", Token.TOKEN_TYPE_COOKIE, "sid=42", "");
        store("https://127.0.0.1:8731/", Token.TOKEN_TYPE_TOKEN_WITH_HEADER, "secure", "X-Other");
        store("http://example.org/", Token.TOKEN_TYPE_COOKIE, "elsewhere=1", "");

        WebView webView = (WebView) open("native:/tab/custom/1").findViewById(R.id.webview);
        Map<String, String> headers = shadowOf(webView).getLastAdditionalHttpHeaders();
        // Only the header token whose scheme, host and port match the page is sent; the https one
        // differs by scheme alone and is left out.
        assertEquals("abc", headers.get("X-Session"));
        assertFalse(headers.containsKey("X-Other"));
        // The cookie stored for a path under the page's origin is set for the page, and the other
        // host gets none.
        assertEquals("sid=42", CookieManager.getInstance().getCookie(PAGE));
        assertEquals(null, CookieManager.getInstance().getCookie("http://example.org/"));
    }
}
