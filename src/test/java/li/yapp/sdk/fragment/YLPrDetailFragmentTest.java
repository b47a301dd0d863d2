/*
 * Robolectric tests of the PR detail screen. Before a screen opens, its feed is edited on the test
 * server through YLFreeLayoutFragmentTest.change. With an icon in the feed, the list uses
 * YLPrDetailFragment.MyAdapterLink rows that show the icon, and a tap either routes a native entry
 * or starts an ACTION_VIEW intent for a web page. Without the icon, the list uses
 * YLBioFragment.MyAdapter free-layout cells. A feed that cannot be loaded ends in a toast with the
 * no_data_found text.
 */
package li.yapp.sdk.fragment;

import static li.yapp.sdk.HostRunner.texts;
import static li.yapp.sdk.HostRunner.waitUntil;
import static li.yapp.sdk.fragment.YLFreeLayoutFragmentTest.change;
import static li.yapp.sdk.fragment.YLFreeLayoutFragmentTest.list;
import static li.yapp.sdk.fragment.YLFreeLayoutFragmentTest.next;
import static li.yapp.sdk.fragment.YLFreeLayoutFragmentTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import java.io.File;
import java.util.Arrays;

import li.yapp.sdk.HostRunner;
import li.yapp.sdk.R;
import li.yapp.sdk.YLFragmentBaseActivity;
import li.yapp.sdk.config.YLRouter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class YLPrDetailFragmentTest {
    @Rule
    public final HostRunner.Server server = new HostRunner.Server();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void withAnIconTheEntriesAreRowsAndATapRoutesTheEntryOrOpensAPageOutside() throws Exception {
        // Turns the second entry into a web page typed text/html, and the next line points the
        // first entry at a bio screen; both edits must run before open so the screen reads the
        // edited feed.
        change(server, "pr_detail/1.json", "native:/tab/shop_detail/2\",\"_type\":\"application/json", "https://example.org/north\",\"_type\":\"text/html");
        change(server, "pr_detail/1.json", "native:/tab/coupon_detail/1", "native:/tab/bio/1");
        YLFragmentBaseActivity screen = open(app, "native:/tab/pr_detail/1").get();
        // Two entries give two rows once the feed has loaded.
        waitUntil(() -> list(screen).getChildCount() == 2);
        assertTrue(list(screen).getAdapter() instanceof YLPrDetailFragment.MyAdapterLink);
        assertTrue(texts(screen).containsAll(Arrays.asList("New coupon", "2018/06/02 00:00", "A new coupon is out.", "Shop opened")));
        assertEquals(View.VISIBLE, list(screen).getChildAt(0).findViewById(R.id.icon).getVisibility());

        // The first row now routes to the bio screen instead of the coupon.
        list(screen).getChildAt(0).performClick();
        assertTrue(next(app).getStringExtra("entry").contains("native:/tab/bio/1"));
        list(screen).getChildAt(1).performClick();
        Intent outside = next(app);
        // An entry typed text/html leaves the app as an ACTION_VIEW intent carrying its address as
        // data.
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.org/north", outside.getDataString());
    }

    @Test
    public void withoutAnIconTheEntriesAreFreeLayoutCells() throws Exception {
        // The icon key is removed together with its trailing comma, so the JSON stays valid.
        change(server, "pr_detail/1.json", "\"icon\":\"{origin}/static/2x/icon/pr_detail.png\",", "");
        YLFragmentBaseActivity screen = open(app, "native:/tab/pr_detail/1").get();
        // No wait comes before this check, so the adapter must already be set when open returns.
        assertTrue(list(screen).getAdapter() instanceof YLBioFragment.MyAdapter);
        waitUntil(() -> texts(screen).contains("Our north shop is open."));
        assertTrue(texts(screen).containsAll(Arrays.asList("New coupon", "A new coupon is out.", "Shop opened")));
    }

    @Test
    public void aFeedThatFailsToLoadIsToldInAToast() {
        // Deleting the feed file makes its request fail; assertTrue confirms the file was there to
        // delete.
        assertTrue(new File(server.data, "apps/sampleapp/api/tab/pr_detail/1.json").delete());
        YLRouter.redirectToFakeEntry(app, HostRunner.activate("sampleapp"), "native:/tab/pr_detail/1");
        // The activity is built from the intent the router started, which next(app) takes from the
        // application.
        org.robolectric.Robolectric.buildActivity(YLFragmentBaseActivity.class, next(app)).setup();
        // The toast appears asynchronously, after the failed load.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.no_data_found), ShadowToast.getTextOfLatestToast());
    }
}
