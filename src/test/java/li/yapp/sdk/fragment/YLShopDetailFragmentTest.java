/*
 * Robolectric test of the shop detail screen, reached from the main activity through the router.
 * It checks the shop's text rows and that a tap on the map starts YLFullScreenMapActivity centred
 * on the shop's coordinates. It also checks that the route button opens a directions link to those
 * coordinates, that the star saves the shop as a favourite and logs a tracker event, and that the
 * Call button dials the number with its dashes removed. button finds a Button by its text with a
 * depth-first walk.
 */
package li.yapp.sdk.fragment;

import static li.yapp.sdk.HostRunner.follow;
import static li.yapp.sdk.HostRunner.launch;
import static li.yapp.sdk.HostRunner.texts;
import static li.yapp.sdk.HostRunner.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.Arrays;

import li.yapp.sdk.HostRunner;
import li.yapp.sdk.R;
import li.yapp.sdk.YLFullScreenMapActivity;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.database.YLFavorite;
import li.yapp.sdk.view.YLSupportFragmentActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class YLShopDetailFragmentTest {
    @Rule
    public final HostRunner.Server server = new HostRunner.Server();

    /**
     * Depth-first search of the view tree for the first Button whose text equals text; returns
     * null if none matches.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void theShopShowsWithItsPlaceItsRouteItsStarAndItsContactRows() {
        HostRunner.activate("sampleapp");
        Activity main = follow(launch(new Intent()));
        YLRouter.redirectToFakeEntry(main, ((YLSupportFragmentActivity) main).getRequestCacheObservable(), "native:/tab/shop_detail/1");
        Activity screen = follow(main);
        waitUntil(() -> texts(screen).contains("Central Shop"));
        assertTrue(texts(screen).containsAll(Arrays.asList("Access", "Telephone", "000-0000-0000", "Web site")));

        ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.map)).getChildAt(0)).getChildAt(0).performClick();
        // The map's first child is a layer whose first child takes the tap, and that tap starts
        // the full-screen map.
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(YLFullScreenMapActivity.class.getName(), map.getComponent().getClassName());
        // Both coordinates are compared within 1e-9; the default 0 would fail the check if an
        // extra were missing.
        assertEquals(35.6812, map.getDoubleExtra("centerLocationLat", 0), 1e-9);
        assertEquals(139.7671, map.getDoubleExtra("centerLocationLng", 0), 1e-9);

        screen.findViewById(R.id.route_button).performClick();
        // The directions link gives the latitude, then the longitude, after destination=.
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=35.6812,139.7671",
                shadowOf(screen).getNextStartedActivity().getDataString());

        View star = screen.findViewById(R.id.right_bar_favorite);
        // The star's container must be visible on this screen.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.right_bar_favorite_container).getVisibility());
        star.performClick();
        // After the tap, the favourite is stored under the shop's URN.
        assertTrue(YLFavorite.getInstance(screen, "urn:app:shop:1").has());
        // One of the lines logged under the Tracker tag must name the shop in its category and
        // carry the add action.
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream()
                .anyMatch(log -> log.msg.contains("category=Central Shop:お気に入りボタン") && log.msg.contains("action=お気に入りに追加")));

        button(screen.findViewById(R.id.entry_container), "Call").performClick();
        Intent call = shadowOf(screen).getNextStartedActivity();
        // The intent is passed as the assertion message, so a failure shows what was started.
        assertEquals(String.valueOf(call), "tel:0000000000", call.getDataString());
    }
}
