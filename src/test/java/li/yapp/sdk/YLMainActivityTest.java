/*
 * Exercises the main tab screen of the activated sample app against the content served by the
 * Server rule. The @Before step stores the activation code, so main() can launch a plain intent
 * and cast what follow returns to YLMainActivity. tapTab then picks a tab button by the position
 * of its title in the tab list. The tests cover a tab's root fragment and content tabs, the rows
 * of the More list and what each starts, a link that opens its screen directly, and a resume that
 * picks up an edited tab bar feed on disk.
 */
package li.yapp.sdk;

import static li.yapp.sdk.HostRunner.follow;
import static li.yapp.sdk.HostRunner.launch;
import static li.yapp.sdk.HostRunner.tabs;
import static li.yapp.sdk.HostRunner.texts;
import static li.yapp.sdk.HostRunner.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import li.yapp.sdk.config.YLActivationCodeManager;
import li.yapp.sdk.fragment.YLMoreFragment;
import li.yapp.sdk.fragment.YLRootFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YLMainActivityTest {
    @Rule
    public final HostRunner.Server server = new HostRunner.Server();

    @Before
    public void activateTheSampleApp() {
        // The code is stored before each test, so launches land on the main screen; with no code
        // the same launch ends on the activation screen, as the splash tests show.
        YLActivationCodeManager.getInstance(RuntimeEnvironment.getApplication()).setActivationCode("sampleapp");
    }

    private YLMainActivity main() {
        // The cast throws ClassCastException if the followed launch ends on any other activity.
        return (YLMainActivity) follow(launch(new Intent()));
    }

    private static void tapTab(Activity main, String title) {
        ViewGroup bar = (ViewGroup) main.findViewById(R.id.tabbar);
        // The tab bar's children must follow the order of tabs(main); an unknown title gives index
        // -1, getChildAt returns null and the click throws NullPointerException.
        bar.getChildAt(tabs(main).indexOf(title)).findViewById(R.id.tab_button).performClick();
        // The condition never holds, so this call only pauses for 300 while the tab switch
        // completes.
        waitUntil(() -> false, 300);
    }

    @Test
    public void aTabShowsItsRootWithContentTabsForSeveralLinks() {
        YLMainActivity main = main();
        tapTab(main, "Web page");
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof YLRootFragment);
        // The content tab bar shows because this tab holds several links, whose titles About and
        // Terms appear among the screen's texts.
        assertEquals(View.VISIBLE, main.findViewById(R.id.content_tabbar).getVisibility());
        assertTrue(texts(main).containsAll(Arrays.asList("About", "Terms")));
        assertEquals("Web page", HostRunner.title(main));
    }

    @Test
    public void moreListsTheFlaggedEntriesThenLogoutPreferencesAndDebugLog() {
        YLMainActivity main = main();
        tapTab(main, "More");
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof YLMoreFragment);
        ListView list = (ListView) main.findViewById(R.id.list);
        // The adapter is set after the list appears, so the count is read only once the adapter
        // exists.
        waitUntil(() -> list.getAdapter() != null);
        // The fixed rows come after the flagged entries: with 7 rows, positions 4, 5 and 6 hold
        // Log out, Settings and Debug log.
        int rows = list.getAdapter().getCount();
        assertEquals("Free layout", title(list, 0));
        assertEquals(Arrays.asList("Log out", "Settings", "Debug log"),
                Arrays.asList(title(list, rows - 3), title(list, rows - 2), title(list, rows - 1)));

        // Each getNextStartedActivity call takes the intent that the preceding click started, so
        // every click is checked before the next one.
        shadowOf(list).performItemClick(rows - 2);
        assertEquals(YLPreferenceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(list).performItemClick(rows - 1);
        assertEquals(YLDebugLogsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Log out clears the stored code and starts the splash screen.
        shadowOf(list).performItemClick(rows - 3);
        assertNull(YLActivationCodeManager.getInstance(main).getActivationCode());
        assertEquals(YLSplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static String title(ListView list, int position) {
        // This holds only while every adapter item is a YLRouteitem; any other type throws
        // ClassCastException.
        return ((li.yapp.sdk.model.YLRouteitem) list.getAdapter().getItem(position)).title;
    }

    @Test
    public void launchLinkWithoutCodeOpensItsScreen() {
        // the sample geofence would ask for location while the link's screen loads
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // The link carries no code query, and the screen reached is the fragment host for that
        // link rather than YLMainActivity.
        Activity screen = follow(launch(new Intent(Intent.ACTION_VIEW, Uri.parse("native:/tab/custom/1"))));
        assertTrue(screen instanceof YLFragmentBaseActivity);
        // The link is checked by substring because the entry extra holds it inside a larger
        // string.
        assertTrue(screen.getIntent().getStringExtra("entry").contains("native:/tab/custom/1"));
    }

    @Test
    public void eachResumeActivatesAgainAndAChangedFeedRebuildsTheTabs() throws Exception {
        YLMainActivity main = main();
        Path tabbar = new File(server.data, "apps/sampleapp/api/tabbar.json").toPath();
        String feed = new String(Files.readAllBytes(tabbar), StandardCharsets.UTF_8);
        // The feed gets a later timestamp, and its Home tab is renamed Start; the renamed title is
        // what the assertions look for.
        Files.write(tabbar, feed.replace("2018-06-01T10:00:00+0900", "2018-07-01T10:00:00+0900")
                .replace("\"title\": \"Home\"", "\"title\": \"Start\"").getBytes(StandardCharsets.UTF_8));

        // The resume alone, with no new launch, has to fetch the feed again.
        HostRunner.pauseAndResume(main);
        // The fetch runs in the background, so the test waits for the new title before checking
        // it.
        waitUntil(() -> tabs(main).contains("Start"));
        // Start in first place shows that the renamed entry kept its position.
        assertEquals("Start", tabs(main).get(0));
    }
}
