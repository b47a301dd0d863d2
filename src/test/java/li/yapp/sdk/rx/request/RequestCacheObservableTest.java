/*
 * Tests RequestCacheObservable against a JDK HttpServer bound to a free local port, without the
 * app or Robolectric. The server answers 200 on /ok and 404 on every other path, both with the
 * same JSON body. Each test injects a plain OkHttpClient through the members injector and creates
 * its request with a null first argument.
 */
package li.yapp.sdk.rx.request;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RequestCacheObservableTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
            // Only /ok succeeds, so the error case needs nothing but a different path.
            int status = exchange.getRequestURI().getPath().equals("/ok") ? 200 : 404;
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private RequestCacheObservable observable() {
        RequestCacheObservable observable = new RequestCacheObservable();
        // Sets the client field directly through the generated injector, since no component is
        // built here.
        RequestCacheObservable_MembersInjector.injectClient(observable, new OkHttpClient());
        return observable;
    }

    @Test
    public void successfulResponseIsEmittedThenCompletes() throws Exception {
        List<Response> responses = observable()
                .create(null, new Request.Builder().url(base + "/ok"))
                .test().await().assertComplete().values();
        assertEquals(1, responses.size());
        assertEquals("{\"ok\":true}", responses.get(0).body().string());
    }

    @Test
    public void nonSuccessfulStatusBecomesCantConnectError() throws Exception {
        // A 404 emits no response, only an error whose message is "Cant connect".
        observable().create(null, new Request.Builder().url(base + "/missing"))
                .test().await()
                .assertNoValues()
                .assertError(e -> "Cant connect".equals(e.getMessage()));
    }
}
