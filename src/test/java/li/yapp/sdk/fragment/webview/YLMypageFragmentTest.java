/*
 * Robolectric tests of the my page tab, which shows its two entries as front and back web pages in
 * two containers and flips between them on a transition link. The first test opens the route
 * directly; the second reaches the same screen from the main screen's More tab. Both wait for the
 * back page's WebView, which appears after the front's, before checking what each page loaded.
 */
package li.yapp.sdk.fragment.webview;

import static li.yapp.sdk.HostRunner.follow;
import static li.yapp.sdk.HostRunner.launch;
import static li.yapp.sdk.HostRunner.open;
import static li.yapp.sdk.HostRunner.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import java.time.Duration;

import li.yapp.sdk.HostRunner;
import li.yapp.sdk.R;
import li.yapp.sdk.model.YLRouteitem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YLMypageFragmentTest {
    @Rule
    public final HostRunner.Server server = new HostRunner.Server();

    /**
     * Looks up the WebView inside a given container, so the front and back pages can be told
     * apart.
     */
    private static WebView page(Activity screen, int container) {
        return (WebView) screen.findViewById(container).findViewById(R.id.webview);
    }

    @Test
    public void itsTwoEntriesShowAsFrontAndBackPagesThatFlipOnATransitionLink() {
        Activity screen = open("native:/tab/mypage/1");
        // The back page's WebView is built after the front's, so the test waits for it before
        // reading either.
        waitUntil(() -> screen.findViewById(R.id.view2).findViewById(R.id.webview) != null);
        WebView front = page(screen, R.id.view1);
        assertEquals("http://127.0.0.1:8731/content/card-front.html", shadowOf(front).getLastLoadedUrl());
        assertEquals("http://127.0.0.1:8731/content/card-back.html", shadowOf(page(screen, R.id.view2)).getLastLoadedUrl());
        // The screen sets full window brightness and shows its background view.
        assertEquals(1f, screen.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mypage_background).getVisibility());

        // The transition link is taken over instead of loaded; a second of looper time lets the
        // flip finish, after which the front container is gone and the back one visible.
        assertTrue(shadowOf(front).getWebViewClient().shouldOverrideUrlLoading(front, "native:/tab/mypage/1?transition=1"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, screen.findViewById(R.id.view_container1).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.view_container2).getVisibility());
    }

    @Test
    public void itsMoreRowOpensItWithBothPages() {
        HostRunner.activate("sampleapp");
        Activity main = follow(launch(new Intent()));
        ViewGroup bar = (ViewGroup) main.findViewById(R.id.tabbar);
        // The More tab is found by its label's position among the tab names, not by a fixed index.
        bar.getChildAt(HostRunner.tabs(main).indexOf("More")).findViewById(R.id.tab_button).performClick();
        waitUntil(() -> main.findViewById(R.id.list) != null);
        ListView list = (ListView) main.findViewById(R.id.list);
        waitUntil(() -> list.getAdapter() != null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Clicks the row titled My page, which starts the screen that follow then returns.
            if ("My page".equals(((YLRouteitem) list.getAdapter().getItem(i)).title)) shadowOf(list).performItemClick(i);
        }
        Activity screen = follow(main);
        waitUntil(() -> screen.findViewById(R.id.view2).findViewById(R.id.webview) != null);
        assertEquals("http://127.0.0.1:8731/content/card-front.html", shadowOf(page(screen, R.id.view1)).getLastLoadedUrl());
        assertEquals("http://127.0.0.1:8731/content/card-back.html", shadowOf(page(screen, R.id.view2)).getLastLoadedUrl());
    }
}
