package li.yapp.sdk.fragment.webview;

import static li.yapp.sdk.HostRunner.find;
import static li.yapp.sdk.HostRunner.open;
import static li.yapp.sdk.HostRunner.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.time.Duration;

import li.yapp.sdk.HostRunner;
import li.yapp.sdk.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YLMypageFragmentTest {
    @Rule
    public final HostRunner.Server server = new HostRunner.Server();

    private static WebView page(Activity screen, int container) {
        return (WebView) screen.findViewById(container).findViewById(R.id.webview);
    }

    @Test
    public void itsTwoEntriesShowAsFrontAndBackPagesThatFlipOnATransitionLink() {
        Activity screen = open("native:/tab/mypage/1");
        waitUntil(() -> screen.findViewById(R.id.view2).findViewById(R.id.webview) != null);
        WebView front = page(screen, R.id.view1);
        assertEquals("http://127.0.0.1:8731/content/card-front.html", shadowOf(front).getLastLoadedUrl());
        assertEquals("http://127.0.0.1:8731/content/card-back.html", shadowOf(page(screen, R.id.view2)).getLastLoadedUrl());
        assertEquals(1f, screen.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mypage_background).getVisibility());

        assertTrue(shadowOf(front).getWebViewClient().shouldOverrideUrlLoading(front, "native:/tab/mypage/1?transition=1"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, screen.findViewById(R.id.view_container1).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.view_container2).getVisibility());
    }
}
