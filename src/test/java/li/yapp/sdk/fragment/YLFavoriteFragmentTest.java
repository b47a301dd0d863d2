/*
 * Robolectric tests of the favourites tab, run against the sample app on a local test server. Each
 * test routes a native link to the favourites screen and checks the grid, the card pager with its
 * toolbar, the empty-message card, or a reload after a save. Feeds are JSON files in the server's
 * data directory, and tests rewrite them so the next request returns the changed content. A
 * local-broadcast counter lets tests wait for a favourite save or delete to finish its server
 * round trip instead of sleeping.
 */
package li.yapp.sdk.fragment;

import static li.yapp.sdk.HostRunner.texts;
import static li.yapp.sdk.HostRunner.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import li.yapp.sdk.HostRunner;
import li.yapp.sdk.R;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.database.YLFavorite;
import li.yapp.sdk.rx.request.RequestCacheObservable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YLFavoriteFragmentTest {
    /**
     * JUnit makes a new test object, and so a new rule, for each test method; the rule's data
     * directory holds the files the app is served.
     */
    @Rule
    public final HostRunner.Server server = new HostRunner.Server();

    private final Application app = RuntimeEnvironment.getApplication();
    private RequestCacheObservable requests;

    @Before
    public void activate() {
        // The returned request observable is handed on to routing and to YLFavorite saves; setting
        // it before each test starts every test from a freshly activated sample app.
        requests = HostRunner.activate("sampleapp");
    }

    /** Opens the link as a tap does and waits until the screen has drawn what it loaded. */
    static Activity open(Application app, RequestCacheObservable requests, String link) {
        YLRouter.redirectToFakeEntry(app, requests, link);
        // getNextStartedActivity removes the intent that the redirect recorded, so a later call
        // yields the next started activity or null.
        Activity screen = HostRunner.start(shadowOf(app).getNextStartedActivity());
        HostRunner.settle();
        return screen;
    }

    private static RecyclerView grid(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recyclerView);
    }

    /**
     * The path mirrors the link native:/tab/favorite/1; writing this file changes what the
     * screen's next load receives.
     */
    private Path feed() {
        return new File(server.data, "apps/sampleapp/api/tab/favorite/1.json").toPath();
    }

    @Test
    public void theGridListsTheFeedAndATapOpensTheCardPagerWithItsToolbar() {
        Activity screen = open(app, requests, "native:/tab/favorite/1");
        // The served feed has two entries, so the grid has two items, and the toolbar stays hidden
        // while the grid is shown.
        assertEquals(2, grid(screen).getAdapter().getItemCount());
        assertTrue(texts(screen).containsAll(java.util.Arrays.asList("Central Shop", "North Shop")));
        assertEquals(View.GONE, screen.findViewById(R.id.favorite_toolbar).getVisibility());
        // the grid records the server's favourites on the device
        assertTrue(YLFavorite.getInstance(app, "urn:app:shop:2").has());

        // Tapping the second card switches to the card pager; settle lets the switch finish before
        // the toolbar and layout manager are checked.
        grid(screen).findViewHolderForAdapterPosition(1).itemView.performClick();
        HostRunner.settle();
        ViewGroup toolbar = (ViewGroup) screen.findViewById(R.id.favorite_toolbar);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals(2, toolbar.getChildCount());
        assertTrue(grid(screen).getLayoutManager() instanceof android.support.v7.widget.LinearLayoutManager);
    }

    @Test
    public void theLikeButtonTogglesTheFavouriteThroughTheServer() {
        Activity screen = open(app, requests, "native:/tab/favorite/1");
        grid(screen).findViewHolderForAdapterPosition(0).itemView.performClick();
        HostRunner.settle();
        View like = ((ViewGroup) screen.findViewById(R.id.favorite_toolbar)).getChildAt(0);
        // The receiver is registered after the card tap, so broadcasts sent before this point are
        // not counted.
        AtomicInteger saved = countSaveDone();

        // The first click on a card the feed marks as favourite deletes it, and the second click
        // saves it again; each waitUntil waits for that click's broadcast before has() is read.
        like.performClick();
        waitUntil(() -> saved.get() == 1);
        assertFalse(YLFavorite.getInstance(app, "urn:app:shop:1").has());
        like.performClick();
        waitUntil(() -> saved.get() == 2);
        assertTrue(YLFavorite.getInstance(app, "urn:app:shop:1").has());
    }

    @Test
    public void anEmptyFeedShowsTheMessageCard() throws Exception {
        // With (?s) the greedy .* also crosses newlines, so everything from "entry":[ to the last
        // closing bracket in the file becomes an empty array.
        Files.write(feed(), new String(Files.readAllBytes(feed()), StandardCharsets.UTF_8)
                .replaceAll("(?s)\"entry\":\\[.*\\]", "\"entry\":[]").getBytes(StandardCharsets.UTF_8));
        // The screen is opened only after the rewrite, so its first load already sees the empty
        // feed.
        Activity screen = open(app, requests, "native:/tab/favorite/1");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emptyMessageCardView).getVisibility());
        assertTrue(texts(screen).contains(app.getString(R.string.favorite_empty_message)));
    }

    @Test
    public void aFavouriteSavedElsewhereReloadsTheGrid() throws Exception {
        Activity screen = open(app, requests, "native:/tab/favorite/1");
        String json = new String(Files.readAllBytes(feed()), StandardCharsets.UTF_8);
        // The screen is already open; the changed update stamp marks the feed as new, and the
        // prepended coupon entry raises the count from two to three.
        Files.write(feed(), json.replace("2018-06-01T10:00:00+0900", "2018-06-02T10:00:00+0900")
                .replace("\"entry\":[", "\"entry\":[{\"id\":\"urn:app:coupon:1\",\"title\":\"Coupon\",\"content\":{\"_src\":\"\"}},")
                .getBytes(StandardCharsets.UTF_8));

        // A save with an observable ends in a save-done broadcast, and the grid reloads the
        // rewritten feed because of it.
        YLFavorite.getInstance(app, "urn:app:coupon:1").save(requests);
        waitUntil(() -> grid(screen).getAdapter().getItemCount() == 3);
        assertEquals(3, grid(screen).getAdapter().getItemCount());
    }

    private AtomicInteger countSaveDone() {
        // The counter is an AtomicInteger because the receiver increments it while waitUntil
        // lambdas read it, and a local variable captured by a lambda cannot be reassigned.
        AtomicInteger count = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                count.incrementAndGet();
            }
        }, new IntentFilter("YLFavoriteSaveDone"));
        return count;
    }

    @Test
    public void saveAndDeleteTellTheServerAndBroadcastOnlyWithAnObservableAndAnAnswer() throws Exception {
        AtomicInteger saved = countSaveDone();
        YLFavorite favorite = YLFavorite.getInstance(app, "urn:app:shop:9");
        // With a null observable, save and delete change only the local record; settle plus the
        // zero count shows that no broadcast was sent.
        favorite.save(null);
        assertTrue(favorite.has());
        favorite.delete(null);
        assertFalse(favorite.has());
        HostRunner.settle();
        assertEquals(0, saved.get());

        // With the action file removed the save gets no answer: has() still turns true but nothing
        // is broadcast. The delete that follows is then counted once.
        Files.delete(new File(server.data, "apps/sampleapp/api/action/favorite.json").toPath());
        favorite.save(requests);
        HostRunner.settle();
        assertTrue(favorite.has());
        assertEquals(0, saved.get());
        favorite.delete(requests);
        waitUntil(() -> saved.get() == 1);
        assertFalse(favorite.has());
    }
}
