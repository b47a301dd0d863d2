/*
 * Robolectric tests of the music screen. Before each test the device is set up, the music tab is
 * routed and shown, and its window gets focus. The shared music player is taken from the
 * application, and the setup then waits until the album title and the current album's two tracks
 * are showing. tracks() picks the pager page whose left edge matches the pager's scroll, which is
 * the page on screen. Tests play tracks, step across album boundaries, stop and restart through
 * the sound ball, and open single or multiple buy links.
 */
package li.yapp.sdk.fragment;

import static li.yapp.sdk.HostRunner.route;
import static li.yapp.sdk.HostRunner.screen;
import static li.yapp.sdk.HostRunner.texts;
import static li.yapp.sdk.HostRunner.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import li.yapp.sdk.HostRunner;
import li.yapp.sdk.R;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.model.YLMusicPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class YLMusicFragmentTest {
    @Rule
    public final HostRunner.Server server = new HostRunner.Server();

    private Activity activity;
    private YLMusicPlayer player;

    @Before
    public void openTheMusicScreen() {
        HostRunner.device();
        activity = route("native:/tab/music/1");
        screen(activity);
        activity.onWindowFocusChanged(true); // the device gives the screen's window focus
        // The player belongs to the application, not the screen, so its state can be read after
        // taps on the screen's views.
        player = ((YLApplication) RuntimeEnvironment.getApplication()).getMusicPlayer();
        waitUntil(() -> texts(activity).contains("First album — Sample Artist") && texts(activity).contains("Track 2"));
        // Until the pager has an aligned page, tracks() throws AssertionError, and until that list
        // has an adapter, getAdapter() is null and throws NullPointerException. Both count as not
        // ready yet, so polling goes on.
        waitUntil(() -> {
            try {
                return tracks().getAdapter().getCount() == 2;
            } catch (AssertionError | NullPointerException notYet) {
                return false;
            }
        });
    }

    /** The track list of the album on screen. */
    private ListView tracks() {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.list_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // ViewPager lays its pages out side by side. With pages at 0 and at one page width, a
            // scroll of one width selects the second page.
            if (page.getLeft() == pager.getScrollX()) return (ListView) page.findViewById(R.id.list);
        }
        throw new AssertionError("no track list on screen");
    }

    @Test
    public void theScreenListsTheAlbumsAndTheirTracksAndATapPlaysTheTrack() {
        assertEquals(2, tracks().getAdapter().getCount());
        shadowOf(tracks()).performItemClick(1);
        assertTrue(player.isPlaying());
        assertEquals("urn:app:music:1:2", player.getPlayingEntry().id);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.soundBallArea).getVisibility());
    }

    @Test
    public void nextAndPreviousMoveThroughTheAlbumAndOnToTheNextOrPreviousAlbum() {
        // the pages beside the one on screen hold the other album; its tracks load in the background
        ViewPager pager = (ViewPager) activity.findViewById(R.id.list_pager);
        // Pages beside the current one must have their tracks loaded, and more than one page must
        // exist, before the player can move on to the other album.
        waitUntil(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                ListView list = (ListView) pager.getChildAt(i).findViewById(R.id.list);
                if (list.getAdapter().getCount() == 0) return false;
            }
            return pager.getChildCount() > 1;
        });
        shadowOf(tracks()).performItemClick(1);
        // Track 2 is the last of the first album's two tracks, so seek(1) crosses to the first
        // track of the second album. That switch is asynchronous, hence the wait. Two seek(-1)
        // calls then go back through 2:1 to 1:2.
        player.seek(1);
        waitUntil(() -> "urn:app:music:2:1".equals(player.getPlayingEntry().id));
        assertTrue(player.isPlaying());
        player.seek(1);
        assertEquals("urn:app:music:2:2", player.getPlayingEntry().id);
        player.seek(-1);
        player.seek(-1);
        waitUntil(() -> "urn:app:music:1:2".equals(player.getPlayingEntry().id));
        assertEquals("urn:app:music:1:2", player.getPlayingEntry().id);
    }

    @Test
    public void theSoundBallStopsAndPlaysThePlayer() {
        shadowOf(tracks()).performItemClick(0);
        activity.findViewById(R.id.sb_player_stop_button).performClick();
        assertFalse(player.isPlaying());
        activity.findViewById(R.id.sb_player_play_button).performClick();
        assertTrue(player.isPlaying());
    }

    @Test
    public void aBuyLinkOpensOutsideWithAMenuFirstWhenThereAreSeveral() {
        // A single buy link opens straight away as an intent carrying the link as its data.
        tracks().getChildAt(0).findViewById(R.id.buy_button).performClick();
        assertEquals("https://www.example.com/buy", shadowOf(activity).getNextStartedActivity().getDataString());

        waitUntil(() -> activity.findViewById(R.id.album_buy_button).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.album_buy_button).performClick();
        // With several album buy links no activity starts yet; a dialog lists them, and choosing
        // item 1 opens its link with ACTION_VIEW.
        assertNull(shadowOf(activity).getNextStartedActivity());
        ListView menu = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        shadowOf(menu).performItemClick(1);
        Intent buy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals("https://www.example.com/buy/download", buy.getDataString());
    }
}
