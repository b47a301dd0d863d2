package li.yapp.sdk.rx.request;

import static li.yapp.sdk.HostRunner.settle;
import static li.yapp.sdk.HostRunner.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import li.yapp.sdk.HostRunner;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.model.gson.fragmented.YLScrollMenuJSON;
import li.yapp.sdk.util.YLAPIUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestObservable2Test {
    @Rule
    public final HostRunner.Server server = new HostRunner.Server();

    private YLApplication app;
    private RequestCacheObservable requestCacheObservable;

    @Before
    public void activateTheSampleApp() {
        app = (YLApplication) RuntimeEnvironment.getApplication();
        requestCacheObservable = HostRunner.activate("sampleapp");
    }

    /**
     * Binds the feed's URL to handlers that collect deliveries and errors, starts the request and
     * waits (10 s at most) until expected items have come, then fails on any error. Tests reuse
     * one observable, so a later call sees what an earlier one kept.
     */
    private List<StateCacheResponse<YLScrollMenuJSON>> call(RequestObservable2<YLScrollMenuJSON> observable, int expected) {
        List<StateCacheResponse<YLScrollMenuJSON>> delivered = new ArrayList<>();
        List<Throwable> errors = new ArrayList<>();
        observable.bind(YLAPIUtil.getAbsoluteUrl(app, "api/tab/scrollmenu/1"), delivered::add, errors::add);
        observable.call().request(app, requestCacheObservable);
        waitUntil(() -> delivered.size() + errors.size() >= expected);
        assertTrue(errors.isEmpty());
        return delivered;
    }

    @Test
    public void aSecondBindGivesTheKeptCopyFirstThenTheFreshOneFlaggedWhenItChanged() throws Exception {
        RequestObservable2<YLScrollMenuJSON> observable = new RequestObservable2<>(YLScrollMenuJSON.class);
        List<StateCacheResponse<YLScrollMenuJSON>> first = call(observable, 1);
        assertEquals(1, first.size());
        assertFalse(first.get(0).isCache);

        List<StateCacheResponse<YLScrollMenuJSON>> same = call(observable, 2);
        assertTrue(same.get(0).isCache);
        // Checks identity, not equality: the kept copy is the very object the first call
        // delivered.
        assertTrue(same.get(0).json == first.get(0).json);
        assertFalse(same.get(1).isCache);
        assertFalse(same.get(1).hasUpdate);

        // Rewriting the first "updated" value in the server's copy makes the fresh feed differ
        // from the kept one, so the next call's second delivery must carry hasUpdate.
        Path feed = new File(server.data, "apps/sampleapp/api/tab/scrollmenu/1.json").toPath();
        String json = new String(Files.readAllBytes(feed), StandardCharsets.UTF_8);
        Files.write(feed, json.replaceFirst("\"updated\": *\"[^\"]*\"", "\"updated\":\"2019-01-01T00:00:00+0900\"")
                .getBytes(StandardCharsets.UTF_8));
        List<StateCacheResponse<YLScrollMenuJSON>> changed = call(observable, 2);
        assertTrue(changed.get(0).isCache);
        assertTrue(changed.get(1).hasUpdate);
    }

    @Test
    public void aFailedRequestCallsItsErrorHandlerOnceOnTheMainThread() {
        // The handler records the thread it runs on, and the test thread reads the list.
        List<Thread> errors = new CopyOnWriteArrayList<>();
        new RequestObservable<>(YLAPIUtil.getAbsoluteUrl(app, "api/tab/scrollmenu/missing"), YLScrollMenuJSON.class,
                json -> {}, e -> errors.add(Thread.currentThread())).request(app, requestCacheObservable);
        waitUntil(() -> !errors.isEmpty());
        // Gives any further error call time to land, so a second call would show as a second
        // entry.
        settle();
        assertEquals(List.of(Looper.getMainLooper().getThread()), errors);
    }
}
