/*
 * Robolectric tests of the free-layout page of the sample app. open routes a link, builds a
 * YLFragmentBaseActivity from the intent the router started, and polls until the list has rows.
 * Rows are then read by child index. change rewrites a served feed and gives it a new update stamp
 * so the next load takes it as new; the countdown and favourite tests use it to check that the
 * page reloads. The other tests check cell styling, tap and search routing, the carousel's
 * auto-scroll, video playback and window brightness.
 */
package li.yapp.sdk.fragment;

import static li.yapp.sdk.HostRunner.texts;
import static li.yapp.sdk.HostRunner.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import li.yapp.sdk.HostRunner;
import li.yapp.sdk.R;
import li.yapp.sdk.YLFragmentBaseActivity;
import li.yapp.sdk.config.YLRouter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The free-layout page (native:/tab/freelayout/1 of the sample app), tall enough to lay out every row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h4000dp")
public class YLFreeLayoutFragmentTest {
    @Rule
    public final HostRunner.Server server = new HostRunner.Server();
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the link as a tap does and starts the screen it asks for; waits for its rows. */
    static ActivityController<YLFragmentBaseActivity> open(Application app, String link) {
        // Each open activates the sample app again, so a test that calls open twice starts from a
        // fresh activation each time.
        YLRouter.redirectToFakeEntry(app, HostRunner.activate("sampleapp"), link);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // setup drives the activity through create, start and resume. The list reference found
        // right after it is the one waitUntil polls, until it has an adapter, items and laid-out
        // children.
        ActivityController<YLFragmentBaseActivity> screen = Robolectric.buildActivity(YLFragmentBaseActivity.class, intent).setup();
        RecyclerView list = list(screen.get());
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        return screen;
    }

    static RecyclerView list(YLFragmentBaseActivity screen) {
        return (RecyclerView) screen.findViewById(R.id.recyclerView);
    }

    /**
     * The counter is static, so it keeps counting across the tests run in this JVM.
     */
    private static int changes = 0;

    /** Changes the served feed, with a new update date so that the app takes it as new. */
    static void change(HostRunner.Server server, String feed, String from, String to) throws Exception {
        Path path = new File(server.data, "apps/sampleapp/api/tab/" + feed).toPath();
        String json = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        // The stamp's day digit is changes % 9 + 1, where changes was just incremented. The first
        // call gives changes 1 and digit 2; the ninth gives 9 % 9 + 1 = 1. Consecutive calls
        // therefore always differ. replaceFirst touches only the first "updated" value, while from
        // is replaced literally at every occurrence.
        Files.write(path, json.replaceFirst("\"updated\":\"[^\"]*\"", "\"updated\":\"2019-01-0" + (++changes % 9 + 1) + "T10:00:00+0900\"")
                .replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /** The activity that the app starts next. */
    static Intent next(Application app) {
        // peekNextStartedActivity leaves the intent in place, so polling does not consume it; the
        // following get removes it.
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The index counts laid-out children, not adapter positions, so it matches a row only when
     * every row is on screen.
     */
    private static View row(YLFragmentBaseActivity screen, int index) {
        return list(screen).getChildAt(index);
    }

    @Test
    public void showsEachCellTypeInRowsByWidthInTheFeedsAppearance() {
        YLFragmentBaseActivity screen = open(app, "native:/tab/freelayout/1").get();
        waitUntil(() -> list(screen).getChildCount() == 8);
        // The first row holds two cells side by side.
        assertEquals(2, ((ViewGroup) row(screen, 0)).getChildCount());
        assertTrue(texts(screen).containsAll(java.util.Arrays.asList("Coupons", "Photos", "Opening hours", "News",
                "What is new in our shops.", "Sale until 2018/06/08")));
        TextView coupons = (TextView) row(screen, 0).findViewById(R.id.title);
        assertEquals(Color.WHITE, coupons.getCurrentTextColor());
        View hours = row(screen, 2).findViewById(R.id.borderLayout);
        assertEquals(Color.parseColor("#eeeeee"), ((ColorDrawable) hours.getBackground()).getColor());
        // Row 4's summary must have been filled in with some text.
        TextView remain = (TextView) row(screen, 4).findViewById(R.id.summary);
        assertFalse(remain.getText().toString().isEmpty());
        assertEquals("Search the news", ((EditText) row(screen, 5).findViewById(R.id.search)).getHint().toString());
        RecyclerView carousel = (RecyclerView) row(screen, 6).findViewById(R.id.carousel);
        assertEquals(View.VISIBLE, carousel.getVisibility());
        assertEquals(2, carousel.getAdapter().getItemCount());
        SimpleExoPlayerView video = (SimpleExoPlayerView) row(screen, 7).findViewById(R.id.videoView);
        // The video view becomes visible asynchronously; only after that is the player checked for
        // play-when-ready.
        waitUntil(() -> video.getVisibility() == View.VISIBLE);
        assertTrue(video.getPlayer().getPlayWhenReady());
    }

    @Test
    public void aTapFollowsTheCellsLinkAndTheSearchBarAppendsItsText() {
        YLFragmentBaseActivity screen = open(app, "native:/tab/freelayout/1").get();
        waitUntil(() -> list(screen).getChildCount() == 8);
        ((ViewGroup) row(screen, 1)).getChildAt(0).performClick();
        assertTrue(next(app).getStringExtra("entry").contains("native:/tab/bio/1"));

        EditText search = (EditText) row(screen, 5).findViewById(R.id.search);
        search.setText("a b");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Intent opened = next(app);
        assertTrue(opened.getStringExtra("entry"), opened.getStringExtra("entry").contains("native:/tab/pr_detail/1?q\\u003da%2Bb"));
    }

    @Test
    public void aDragStopsTheCarouselsAutoScroll() {
        YLFragmentBaseActivity screen = open(app, "native:/tab/freelayout/1").get();
        waitUntil(() -> list(screen).getChildCount() == 8);
        ViewGroup row = (ViewGroup) row(screen, 6);
        YLFreeLayoutFragment.MyViewHolder rowHolder = (YLFreeLayoutFragment.MyViewHolder) list(screen).getChildViewHolder(row);
        // The first base holder of row 6 is the carousel cell; its auto-scroll subscription must
        // be live before the drag.
        YLBioFragment.MultiTypeBioViewHolder cell = (YLBioFragment.MultiTypeBioViewHolder) rowHolder.baseHolders.get(0);
        assertFalse(cell.autoScrollDisposable.isDisposed());

        long now = SystemClock.uptimeMillis();
        // A down at x 200 followed 50 ms later by a move to x 20 is a 180-pixel horizontal drag,
        // which must dispose the auto-scroll subscription.
        cell.carouselView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 50, 0));
        cell.carouselView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 20, 50, 0));
        assertTrue(cell.autoScrollDisposable.isDisposed());
    }

    @Test
    public void theCountdownReloadsThePageAtZero() throws Exception {
        // The first change, made before opening, moves a date in the feed so the countdown reaches
        // zero while the test waits. The second, made after opening, is the text the reload must
        // bring in.
        change(server, "freelayout/1.json", "2018-06-08T10:00:00+0900", "2018-06-01T10:00:01+0900");
        YLFragmentBaseActivity screen = open(app, "native:/tab/freelayout/1").get();
        change(server, "freelayout/1.json", "Opening hours", "Closed today");
        waitUntil(() -> texts(screen).contains("Closed today"));
        assertTrue(texts(screen).contains("Closed today"));
    }

    @Test
    public void theBrightnessAppliesWhileShownAndIsResetWhenHidden() {
        ActivityController<YLFragmentBaseActivity> screen = open(app, "native:/tab/freelayout/1");
        WindowManager.LayoutParams window = screen.get().getWindow().getAttributes();
        // While the page is shown the window brightness is 0.8; pausing resets it to
        // BRIGHTNESS_OVERRIDE_NONE, which is -1.
        assertEquals(0.8f, window.screenBrightness, 0.001f);
        screen.pause();
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, screen.get().getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void aSavedFavouriteReloadsThePage() throws Exception {
        YLFragmentBaseActivity screen = open(app, "native:/tab/freelayout/1").get();
        change(server, "freelayout/1.json", "Opening hours", "Closed today");
        // The broadcast is sent by hand, with no real save, to show that the broadcast alone makes
        // the page reload the changed feed.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("YLFavoriteSaveDone"));
        waitUntil(() -> texts(screen).contains("Closed today"));
        assertTrue(texts(screen).contains("Closed today"));
    }
}
