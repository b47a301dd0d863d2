package li.yapp.sdk.fragment.webview;

import static li.yapp.sdk.HostRunner.follow;
import static li.yapp.sdk.HostRunner.launch;
import static li.yapp.sdk.HostRunner.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import li.yapp.sdk.HostRunner;
import li.yapp.sdk.R;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.model.YLRouteitem;
import li.yapp.sdk.view.YLSupportFragmentActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YLMypageFragmentTest {
    @Rule
    public final HostRunner.Server server = new HostRunner.Server();

    @Test
    public void theMoreRowAndTheRouterShowTheFeedsTwoEntriesAsFrontAndBack() {
        HostRunner.activate("sampleapp");
        Activity main = follow(launch(new Intent()));
        ViewGroup bar = (ViewGroup) main.findViewById(R.id.tabbar);
        bar.getChildAt(HostRunner.tabs(main).indexOf("More")).findViewById(R.id.tab_button).performClick();
        waitUntil(() -> main.findViewById(R.id.list) != null);
        ListView list = (ListView) main.findViewById(R.id.list);
        waitUntil(() -> list.getAdapter() != null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("My page".equals(((YLRouteitem) list.getAdapter().getItem(i)).title)) shadowOf(list).performItemClick(i);
        }
        assertFrontAndBack(follow(main));

        YLRouter.redirectToFakeEntry(main, ((YLSupportFragmentActivity) main).getRequestCacheObservable(), "native:/tab/mypage/1");
        assertFrontAndBack(follow(main));
    }

    private static void assertFrontAndBack(Activity screen) {
        waitUntil(() -> page(screen, R.id.view2) != null);
        assertEquals("http://127.0.0.1:" + HostRunner.PORT + "/content/card-front.html", page(screen, R.id.view1));
        assertEquals("http://127.0.0.1:" + HostRunner.PORT + "/content/card-back.html", page(screen, R.id.view2));
    }

    private static String page(Activity screen, int id) {
        ViewGroup view = (ViewGroup) screen.findViewById(id);
        WebView web = view == null ? null : find(view);
        return web == null ? null : web.getUrl();
    }

    private static WebView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof WebView) return (WebView) group.getChildAt(i);
            if (group.getChildAt(i) instanceof ViewGroup) {
                WebView web = find((ViewGroup) group.getChildAt(i));
                if (web != null) return web;
            }
        }
        return null;
    }
}
