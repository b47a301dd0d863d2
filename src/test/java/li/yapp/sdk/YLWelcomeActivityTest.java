/*
 * Drives the welcome pages, which show in a WebView, by handing links to the screen's
 * WebViewClient through tap() and reading the shown address with page(). A bare native: link
 * advances to the next page; after the last page it starts the main screen and finishes. A feed
 * flag makes the entry launch show the pages once. A registration link records the registration
 * and closes the pages without starting anything. One test edits the tab bar feed that the Server
 * rule serves.
 */
package li.yapp.sdk;

import static li.yapp.sdk.HostRunner.follow;
import static li.yapp.sdk.HostRunner.launch;
import static li.yapp.sdk.HostRunner.open;
import static li.yapp.sdk.HostRunner.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import li.yapp.sdk.config.YLActivationCodeManager;
import li.yapp.sdk.config.YLDefaultManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YLWelcomeActivityTest {
    /**
     * The expected page addresses are built on this origin, where the sample content is served.
     */
    private static final String ORIGIN = "http://127.0.0.1:8731";

    @Rule
    public final HostRunner.Server server = new HostRunner.Server();

    /** A tap on a link of the page that shows. */
    private static boolean tap(Activity screen, String link) {
        WebView webView = (WebView) screen.findViewById(R.id.webview);
        // Calls the client as a link tap in the page would; the result is true when the client
        // handled the link itself.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
    }

    private static String page(Activity screen) {
        // Returns the address of the last page loaded into the view.
        return ((WebView) screen.findViewById(R.id.webview)).getUrl();
    }

    @Test
    public void theWelcomePagesShowInTurnThenHandOnToTheMainScreen() {
        Activity screen = open("native:/tab/welcome/1");
        assertEquals(ORIGIN + "/content/welcome-1.html", page(screen));
        // A bare native: link moves on to the next welcome page.
        tap(screen, "native:");
        assertEquals(ORIGIN + "/content/welcome-2.html", page(screen));
        // On the last page, the same link hands on to the main screen.
        tap(screen, "native:");
        assertEquals(YLMainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The welcome screen finishes, so back does not return to it.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void atLaunchTheWelcomePagesShowOnceWhenTheTabBarSaysSo() throws Exception {
        File tabbar = new File(server.data, "apps/sampleapp/api/tabbar.json");
        String json = new String(Files.readAllBytes(tabbar.toPath()), StandardCharsets.UTF_8);
        // Inserts the is_welcome flag as the first field of the feed object; if the file does not
        // start with that text, replaceFirst changes nothing and the test fails at the next check.
        Files.write(tabbar.toPath(), json.replaceFirst("\\{\"feed\":\\{", "{\"feed\":{\"is_welcome\":true,").getBytes(StandardCharsets.UTF_8));
        YLActivationCodeManager.getInstance(RuntimeEnvironment.getApplication()).setActivationCode("sampleapp");

        Activity welcome = follow(launch(new Intent()));
        assertTrue(welcome instanceof YLWelcomeActivity);
        // Lets the first page finish loading before the taps.
        settle();
        tap(welcome, "native:");
        tap(welcome, "native:");
        assertTrue(follow(welcome) instanceof YLMainActivity);

        // A second launch goes straight to the main screen, so the pages show only once.
        assertTrue(follow(launch(new Intent())) instanceof YLMainActivity);
    }

    @Test
    public void aRegistrationLinkRecordsTheRegistrationAndClosesThePages() {
        YLActivationCodeManager.getInstance(RuntimeEnvironment.getApplication()).setActivationCode("sampleapp");
        // One available link plus the after-launch flag make the screen open on that page.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YLWelcomeActivity.class)
                .putExtra("BUNDLE_KEY_AVAILABLE_LINKS", "[{\"_href\":\"" + ORIGIN + "/content/welcome-2.html\",\"_type\":\"text/html\"}]")
                .putExtra("BUNDLE_KEY_SHOW_INTRO_AFTER_APP_LAUNCHED", true);
        Activity screen = HostRunner.start(intent);
        settle();
        assertEquals(ORIGIN + "/content/welcome-2.html", page(screen));
        // Nothing is registered before the tap.
        assertFalse(new YLDefaultManager(screen).getRegistered());

        assertTrue(tap(screen, "native:/action/registration"));
        assertTrue(new YLDefaultManager(screen).getRegistered());
        assertTrue(screen.isFinishing());
        // Unlike the end of the welcome flow, the registration link starts no screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
