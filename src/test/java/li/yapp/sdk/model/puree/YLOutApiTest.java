/*
 * Checks that favourite actions are batched and posted to the local server as one JSON array. It
 * also checks that a batch which fails to send is posted once the server is back. The main looper
 * is advanced one second at a time to trigger each flush, and the server rule's logs list holds
 * each posted body.
 */
package li.yapp.sdk.model.puree;

import static li.yapp.sdk.HostRunner.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import li.yapp.sdk.HostRunner;
import li.yapp.sdk.database.YLFavorite;
import li.yapp.sdk.rx.request.RequestCacheObservable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YLOutApiTest {
    @Rule
    public final HostRunner.Server server = new HostRunner.Server();

    /**
     * Advancing the main looper by a second lets a flush scheduled on it within that time run.
     */
    private static void oneFlushInterval() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void favouriteActionsArePostedAsOneJsonBatchAndAFailedBatchIsTriedAgain() throws Exception {
        RequestCacheObservable requests = HostRunner.activate("sampleapp");
        YLFavorite favorite = YLFavorite.getInstance(RuntimeEnvironment.getApplication(), "shop-1");
        favorite.save(requests);
        favorite.delete(requests);
        oneFlushInterval();
        // A save and a delete within one interval go out as a single post, in the order they
        // happened.
        waitUntil(() -> server.server.logs.size() == 1);
        assertEquals("[{\"page\":\"shop-1\",\"label\":\"favorite\"},{\"page\":\"shop-1\",\"label\":\"unfavorite\"}]",
                server.server.logs.get(0));

        server.stop();
        favorite.save(requests);
        oneFlushInterval();
        // With the server stopped the flush fails; waiting on a condition that is never true gives
        // that failing post time to finish before the restart.
        waitUntil(() -> false, 1000);
        server.start();
        oneFlushInterval();
        waitUntil(() -> server.server.logs.size() == 1);
        // The retried batch holds just the save made while the server was down.
        assertEquals("[{\"page\":\"shop-1\",\"label\":\"favorite\"}]", server.server.logs.get(0));
    }
}
