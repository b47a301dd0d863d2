/*
 * Robolectric tests of the video list and the streaming player it opens, run against the host
 * server's sample video tab. openTheVideos fills the activity, fragment and list fields and must
 * run first in each test; it waits until the list shows its last sample title. The tests then
 * switch the list's tab, click rows and check the intents started: a YouTube intent for one row,
 * and the router's fragment activity hosting a streaming player for another.
 */
package li.yapp.sdk.fragment;

import static li.yapp.sdk.HostRunner.route;
import static li.yapp.sdk.HostRunner.screen;
import static li.yapp.sdk.HostRunner.texts;
import static li.yapp.sdk.HostRunner.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import java.util.Arrays;

import li.yapp.sdk.HostRunner;
import li.yapp.sdk.R;
import li.yapp.sdk.YLFragmentBaseActivity;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.model.YLMusicPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class YLVideoFragmentTest {
    @Rule
    public final HostRunner.Server server = new HostRunner.Server();

    private Activity activity;
    private YLVideoFragment videos;
    private ListView list;

    private void openTheVideos() {
        // Sets up the device state the video screen needs before the route is opened.
        HostRunner.device();
        activity = route("native:/tab/video/1");
        videos = screen(activity);
        list = (ListView) activity.findViewById(R.id.list);
        // The list fills after its feed loads, so waiting for this title means the rows are in
        // place.
        waitUntil(() -> texts(activity).contains("How to order"));
    }

    @Test
    public void theListShowsItsVideosInWideCellsOrInRows() {
        openTheVideos();
        assertTrue(texts(activity).containsAll(Arrays.asList("Shop tour", "How to order")));
        // The first tab draws rows with an icon view; the second tab's wide cells use an image
        // view and have no icon.
        assertNotNull(list.findViewById(R.id.icon));
        videos.tabBar.getChildAt(1).findViewById(R.id.content_tab_button).performClick();
        waitUntil(() -> list.findViewById(R.id.image_view) != null);
        assertNull(list.findViewById(R.id.icon));
        assertTrue(texts(activity).contains("Shop tour"));
    }

    @Test
    public void aYouTubeLinkGoesOutAsAYouTubeIntentAfterTheMusicStops() {
        openTheVideos();
        YLMusicPlayer music = ((YLApplication) activity.getApplication()).getMusicPlayer();
        // Gives the app's music player one entry parsed from JSON and starts it, so the test can
        // see a YouTube link stop the music.
        music.setDetailEntries(new li.yapp.sdk.model.gson.fragmented.YLMusicJSON.Entry(), Arrays.asList(
                li.yapp.sdk.util.YLGsonUtil.gson().fromJson("{\"id\":\"1\",\"link\":[{\"_href\":\"http://127.0.0.1/t.wav\"}]}",
                        li.yapp.sdk.model.gson.fragmented.YLMusicJSON.Entry.class)));
        music.playAtIndex(0, true);
        assertTrue(music.isPlaying());

        // Row 2 is the YouTube entry: clicking it stops the music and starts an intent whose data
        // and VIDEO_ID extra carry the video id.
        shadowOf(list).performItemClick(2);
        assertFalse(music.isPlaying());
        Intent youtube = shadowOf(activity).getNextStartedActivity();
        assertEquals("vnd.youtube:sample2", youtube.getDataString());
        assertEquals("sample2", youtube.getStringExtra("VIDEO_ID"));
    }

    @Test
    public void aStreamOpensThroughTheRouterAndPlaysItsURL() {
        openTheVideos();
        // Row 3 is a stream: it is opened through the router as the fragment base activity, whose
        // streaming fragment gets the stream URL as its url argument and is set to play when
        // ready.
        shadowOf(list).performItemClick(3);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(YLFragmentBaseActivity.class.getName(), next.getComponent().getClassName());
        Activity player = HostRunner.start(next);
        YLStreamingVideoFragment stream = screen(player);
        // The player view is read only after the fragment has resumed.
        waitUntil(() -> stream.isResumed());
        SimpleExoPlayerView view = (SimpleExoPlayerView) player.findViewById(R.id.video_view);
        assertTrue(view.getPlayer().getPlayWhenReady());
        assertEquals("https://www.example.com/video/counter.m3u8", stream.getArguments().getString("url"));
    }

    @Test
    public void aPlayingStreamPlaysOnWhenTheAppComesBackFromTheBackground() {
        openTheVideos();
        shadowOf(list).performItemClick(3);
        // Built with a controller instead of HostRunner.start so the test can drive the activity's
        // lifecycle step by step.
        ActivityController<YLFragmentBaseActivity> player = Robolectric.buildActivity(YLFragmentBaseActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        waitUntil(() -> ((YLStreamingVideoFragment) screen(player.get())).isResumed());
        SimpleExoPlayerView view = (SimpleExoPlayerView) player.get().findViewById(R.id.video_view);
        // Runs a full trip to the background and back, saving instance state on the way, and the
        // same view's player must still be set to play.
        player.pause().stop().saveInstanceState(new android.os.Bundle()).restart().start().resume();
        assertTrue(view.getPlayer().getPlayWhenReady());
    }
}
