/*
 * Checks the shared OkHttp client behind both requests and Glide image loads. Before each test the
 * sample app is activated on the local server rule, which returns the RequestCacheObservable both
 * tests use. One test reads a response online, stops the server and expects the same body from the
 * cache. The other loads an icon through GlideApp and then looks for its URL among the client
 * cache's URLs.
 */
package li.yapp.sdk.module;

import static li.yapp.sdk.HostRunner.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.Iterator;

import li.yapp.sdk.HostRunner;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.rx.request.RequestCacheObservable;
import li.yapp.sdk.util.YLAPIUtil;

import okhttp3.Request;
import okhttp3.Response;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OkHttpClientModuleTest {
    @Rule
    public final HostRunner.Server server = new HostRunner.Server();

    private YLApplication app;
    private RequestCacheObservable requestCacheObservable;

    @Before
    public void activateTheSampleApp() {
        app = (YLApplication) RuntimeEnvironment.getApplication();
        requestCacheObservable = HostRunner.activate("sampleapp");
    }

    @Test
    public void withTheServerDownAGetFallsBackToTheCachedResponse() throws Exception {
        Request.Builder request = new Request.Builder().url(YLAPIUtil.getAbsoluteUrl(app, "api/tabbar"));
        // The first request runs against the live server, so its response ends up in the client's
        // cache.
        String online = requestCacheObservable.create(app, request).blockingFirst().body().string();
        server.stop();
        // With the server down, the same request still has to emit a response, and its body must
        // equal the online one.
        Response offline = requestCacheObservable.create(app, request).blockingFirst();
        assertEquals(online, offline.body().string());
        server.start();
    }

    @Test
    public void anImageLoadsThroughGlideAppWithTheSharedClient() throws Exception {
        // Glide is one per process: start it anew on this test's app
        Glide.tearDown();
        String icon = YLApplication.getIconPath("home.png");
        ImageView view = new ImageView(app);
        // The view is given a nonzero size before the image is loaded into it.
        view.layout(0, 0, 48, 48);
        GlideApp.with(app).load(icon).into(view);
        waitUntil(() -> view.getDrawable() != null);
        assertTrue(view.getDrawable() != null);
        boolean cached = false;
        // Finding the icon URL in the cache of the observable's client shows that Glide fetched
        // through that same client.
        for (Iterator<String> urls = requestCacheObservable.getClient().cache().urls(); urls.hasNext(); ) {
            cached |= urls.next().equals(icon);
        }
        assertTrue(cached);
    }
}
