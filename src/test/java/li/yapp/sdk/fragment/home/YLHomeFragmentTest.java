/*
 * Robolectric tests of the home tab's layout variants, opened from the host server's sample feeds.
 * The feed's animation and style categories choose which child fragment fills the home layout; one
 * test rewrites the feed on disk and reloads for each case. Others tap thumbnails, pinch the flip
 * pages into a thumbnail grid and back, and send touches to the circle fade, checking the entry
 * each one opens.
 */
package li.yapp.sdk.fragment.home;

import static li.yapp.sdk.HostRunner.find;
import static li.yapp.sdk.HostRunner.open;
import static li.yapp.sdk.HostRunner.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import li.yapp.sdk.HostRunner;
import li.yapp.sdk.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YLHomeFragmentTest {
    @Rule
    public final HostRunner.Server server = new HostRunner.Server();

    /**
     * The thumbnail fragment's root view is its RecyclerView; the wait for three children ensures
     * entries are laid out before the caller taps by index.
     */
    private static RecyclerView entries(Activity screen, Class<? extends YLHomeThumbnailFragment> type) {
        RecyclerView list = (RecyclerView) find(screen, type).getView();
        waitUntil(() -> list.getChildCount() == 3);
        return list;
    }

    @Test
    public void aTappedThumbnailOpensItsEntrysLink() {
        Activity screen = open("native:/tab/home/3");
        // Tapping the first thumbnail starts the router's activity for that entry's custom tab.
        entries(screen, YLHomeThumbnailFragment.class).getChildAt(0).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertTrue(next.getStringExtra("entry").contains("/tab/custom/1"));
    }

    @Test
    public void theAnimationAndStyleCategoriesPickTheVariant() throws Exception {
        Activity screen = open("native:/tab/home/1");
        YLHomeFragment home = find(screen, YLHomeFragment.class);
        File feed = new File(server.data, "apps/sampleapp/api/tab/home/1.json");
        String fade = new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8);
        // Each pair is the text that replaces the fade term and the simple name of the fragment
        // expected; an unknown term falls back to the vertical variant.
        String[][] cases = {
                {"fade", "YLHomeVerticalFragment"}, {"horizontalstripe", "YLHomeHorizontalFragment"},
                {"mosaic", "YLHomeMosaicFragment"}, {"flip", "YLHomeFlipFragment"},
                {"circlefadein", "YLHomeCircleFadeFragment"}, {"anything", "YLHomeVerticalFragment"},
                {"horizontalstripe\"},{\"_scheme\":\"x#!/home?style\",\"_term\":\"3", "YLHomeThumbnailFragment"},
                {"mosaic\"},{\"_scheme\":\"x#!/home?style\",\"_term\":\"1", "YLHomeMosaicFragment"}};
        for (String[] c : cases) {
            // The search text includes the space after the colon, so it must match the feed's
            // formatting exactly; without a match the feed stays on fade and the wait times out.
            Files.write(feed.toPath(), fade.replace("\"_term\": \"fade", "\"_term\": \"" + c[0]).getBytes(StandardCharsets.UTF_8));
            home.reloadData();
            waitUntil(() -> home.getChildFragmentManager().findFragmentById(R.id.fragment_home_base_layout).getClass().getSimpleName().equals(c[1]));
            // The case's term is the assertion message, so a failure names the term that picked
            // the wrong variant.
            assertEquals(c[0], c[1], home.getChildFragmentManager().findFragmentById(R.id.fragment_home_base_layout).getClass().getSimpleName());
        }
    }

    @Test
    public void flipPagesLoopAndAPinchInShowsThumbnailsThatFlipBackToTheTappedEntry() {
        Activity screen = open("native:/tab/home/5");
        YLHomeFlipFragment flip = find(screen, YLHomeFlipFragment.class);
        ViewPager pager = (ViewPager) screen.findViewById(R.id.view_pager);
        // The flip pager holds nine pages and starts at index 4.
        assertEquals(9, pager.getAdapter().getCount());
        assertEquals(4, pager.getCurrentItem());

        // A pinch-in swaps in the thumbnail grid; tapping its third entry brings back the flip
        // view, now on page 5.
        flip.onPinchIn();
        waitUntil(() -> find(screen, YLHomeThumbnailFragment.class) != null);
        entries(screen, YLHomeThumbnailFragment.class).getChildAt(2).performClick();
        waitUntil(() -> screen.findViewById(R.id.view_pager) != null);
        assertNotNull(find(screen, YLHomeFlipAnimationFragment.class).getView());
        assertEquals(5, ((ViewPager) screen.findViewById(R.id.view_pager)).getCurrentItem());
    }

    private static void touch(View view, int action, float x, long downTime) {
        // Each event uses the given down time with the current time as event time, a fixed y of
        // 100 and no meta state, so a down and an up sharing one down time form a single tap.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, 100f, 0));
    }

    /** Only touches reach the circle fade here: its frames (auto advance) need a surface canvas, which the host never gives. */
    @Test
    public void aTapOnTheCircleFadeOpensTheEntryShown() {
        Activity screen = open("native:/tab/home/6");
        View surface = find(screen, YLHomeCircleFadeFragment.class).getView();
        long down = SystemClock.uptimeMillis();
        touch(surface, MotionEvent.ACTION_DOWN, 100f, down);
        touch(surface, MotionEvent.ACTION_UP, 100f, down);
        waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null, 3000);
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra("entry").contains("/tab/custom/1"));
    }
}
