/*
 * Tests the static helpers of YLRouter that read a link and act on it. getFragmentClass picks the
 * screen class for a link, and getAction and getTransition read an action and a transition number
 * from it. redirectToActivity starts either the in-app screen host or a VIEW intent, and
 * redirectToFakeEntry with a use action posts a YLRouterActionUseEvent on the default EventBus.
 * Started intents are read from the application's shadow, because the application is the context
 * passed in. Only the last test needs the content server, and it starts and stops one itself.
 */
package li.yapp.sdk.config;

import static li.yapp.sdk.HostRunner.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import li.yapp.sdk.HostRunner;
import li.yapp.sdk.YLFragmentBaseActivity;
import li.yapp.sdk.event.YLRouterActionUseEvent;
import li.yapp.sdk.fragment.webview.YLCustomDetailFragment;
import li.yapp.sdk.fragment.webview.YLMypageFragment;
import li.yapp.sdk.model.gson.YLCommonEntry;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.rx.request.RequestCacheObservable;
import li.yapp.stub.server.ContentServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YLRouterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void linksMapToTheScreenOfTheirKind() {
        // In-app custom links, pages of the content server and outside https pages all map to
        // YLCustomDetailFragment, while an api mypage address maps to YLMypageFragment.
        assertEquals(YLCustomDetailFragment.class, YLRouter.getFragmentClass(app, "native:/tab/custom/1"));
        assertEquals(YLMypageFragment.class, YLRouter.getFragmentClass(app, "http://127.0.0.1:8731/api/tab/mypage/2"));
        assertEquals(YLCustomDetailFragment.class, YLRouter.getFragmentClass(app, "http://127.0.0.1:8731/content/terms.html"));
        assertEquals(YLCustomDetailFragment.class, YLRouter.getFragmentClass(app, "https://example.org/page"));
        // An unknown tab kind, an action link and a non-web scheme such as tel give null, meaning
        // no screen.
        assertNull(YLRouter.getFragmentClass(app, "native:/tab/nothing/1"));
        assertNull(YLRouter.getFragmentClass(app, "native:/action/use?id=1"));
        assertNull(YLRouter.getFragmentClass(app, "tel:0123"));
    }

    @Test
    public void actionsAndTransitionsAreReadFromTheLink() {
        assertEquals(YLRouter.ACTION_FINISH, YLRouter.getAction(app, "native:/action/finish"));
        assertEquals(YLRouter.ACTION_REGISTRATION, YLRouter.getAction(app, "native:/action/registration"));
        // A link with no action path gives ACTION_NONE.
        assertEquals(YLRouter.ACTION_NONE, YLRouter.getAction(app, "native:/tab/custom/1"));
        assertEquals(1, YLRouter.getTransition(app, "native:/tab/mypage/1?transition=1"));
        // Without a transition query, the result is 0.
        assertEquals(0, YLRouter.getTransition(app, "native:/tab/mypage/1"));
    }

    /**
     * Wraps a link with its href and MIME type in a fake entry; the in-app link below uses
     * application/json and the outside page uses text/html.
     */
    private static YLCommonEntry entry(String href, String type) {
        YLLink link = new YLLink();
        link._href = href;
        link._type = type;
        return YLCommonEntry.makeFakeEntry(link);
    }

    @Test
    public void anInAppLinkOpensItsScreenAndAnOutsidePageGoesOutAsAViewIntent() {
        YLRouter.redirectToActivity(app, null, entry("native:/tab/custom/1", "application/json"));
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(YLFragmentBaseActivity.class.getName(), screen.getComponent().getClassName());
        // The entry extra holds the link within a longer string, so it is checked by substring.
        assertTrue(screen.getStringExtra("entry").contains("native:/tab/custom/1"));

        YLRouter.redirectToActivity(app, null, entry("https://example.org/page", "text/html"));
        Intent out = shadowOf(app).getNextStartedActivity();
        // The outside page leaves the app as a VIEW intent whose data is the same address.
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.org/page", out.getDataString());
    }

    public static class UseEvents {
        final List<YLRouterActionUseEvent> events = new ArrayList<>();

        @Subscribe
        public void onEvent(YLRouterActionUseEvent event) {
            events.add(event);
        }
    }

    @Test
    public void aUseActionIsToldToTheServerAndOpensNoScreen() throws Exception {
        // With no Server rule in this class, the test starts the content server itself; the
        // finally block stops it and unregisters the subscriber even when an assertion fails.
        ContentServer server = ContentServer.start(HostRunner.copyOfSampleData(), HostRunner.PORT);
        UseEvents use = new UseEvents();
        EventBus.getDefault().register(use);
        try {
            RequestCacheObservable requestCacheObservable = new RequestCacheObservable();
            ((li.yapp.sdk.application.YLApplication) app).getApplicationComponent().inject(requestCacheObservable);
            YLRouter.redirectToFakeEntry(app, requestCacheObservable, "native:/action/use?id=coupon1");
            // The event arrives in the background, so the test waits for it.
            waitUntil(() -> !use.events.isEmpty());
            assertEquals(1, use.events.size());
            // A use action opens no screen.
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            EventBus.getDefault().unregister(use);
            server.stop();
        }
    }
}
