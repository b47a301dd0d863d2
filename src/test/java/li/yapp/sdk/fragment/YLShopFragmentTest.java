/*
 * Robolectric tests of the shop list screen. Setup grants fine location and activates sampleapp;
 * open reaches the screen from the main activity through the router and waits for rows. rows
 * renders each row from the list's wrapped adapter as a string of its title, distance and a star.
 * feed edits the served feed on disk before opening, YLFavorite stores favourites, and reflection
 * sets private location fields to drive the distance order and the full-screen map. The tests
 * cover section order, search filtering, nearest-first order, opening a lone favourite's detail
 * directly, the favourites-only option and the map markers.
 */
package li.yapp.sdk.fragment;

import static li.yapp.sdk.HostRunner.activate;
import static li.yapp.sdk.HostRunner.follow;
import static li.yapp.sdk.HostRunner.launch;
import static li.yapp.sdk.HostRunner.start;
import static li.yapp.sdk.HostRunner.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import li.yapp.sdk.HostRunner;
import li.yapp.sdk.R;
import li.yapp.sdk.YLFullScreenMapActivity;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.database.YLFavorite;
import li.yapp.sdk.view.YLSupportFragmentActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YLShopFragmentTest {
    @Rule
    public final HostRunner.Server server = new HostRunner.Server();

    /**
     * Set by open to the activity the shop list shows in, so tests can read the intents it starts.
     */
    private Activity screen;

    @Before
    public void activateTheSampleApp() {
        // Granted before any screen opens, so the screens find the permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activate("sampleapp");
    }

    private YLShopFragment open() {
        Activity main = follow(launch(new Intent()));
        YLRouter.redirectToFakeEntry(main, ((YLSupportFragmentActivity) main).getRequestCacheObservable(), "native:/tab/shop/1");
        screen = follow(main);
        // The shop fragment is nested among child fragments, so find searches them recursively.
        YLShopFragment shops = find(YLShopFragment.class, ((YLSupportFragmentActivity) screen).getSupportFragmentManager().getFragments());
        // Rows come from an asynchronous load.
        waitUntil(() -> rows(shops).size() > 0);
        return shops;
    }

    @SuppressWarnings("unchecked")
    static <T> T find(Class<T> type, List<Fragment> fragments) {
        for (Fragment f : fragments) {
            if (type.isInstance(f)) return (T) f;
            T inner = find(type, f.getChildFragmentManager().getFragments());
            if (inner != null) return inner;
        }
        return null;
    }

    /** Each row's title, with its distance and a star when shown. */
    private static List<String> rows(YLShopFragment shops) {
        // The list's adapter is a HeaderViewListAdapter; reading its wrapped adapter leaves out
        // the header and footer views.
        ListView list = (ListView) shops.getView().findViewById(R.id.list);
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getWrappedAdapter().getCount(); i++) {
            // Each row is built fresh with getView and no convertView, so rows outside the visible
            // area are read too.
            View row = adapter.getWrappedAdapter().getView(i, null, list);
            String text = ((TextView) row.findViewById(R.id.title)).getText().toString();
            TextView distance = (TextView) row.findViewById(R.id.distanceText);
            // Section rows have no distance or star views, so they read as their title alone.
            if (distance != null) text += " (" + distance.getText() + ")";
            View star = row.findViewById(R.id.favorite_icon);
            if (star != null && star.getVisibility() == View.VISIBLE) text += " *";
            rows.add(text);
        }
        return rows;
    }

    private static void type(YLShopFragment shops, String text) {
        ((EditText) shops.getView().findViewById(R.id.search_bar)).setText(text);
    }

    private void feed(String from, String to) throws Exception {
        File feed = new File(server.data, "apps/sampleapp/api/tab/shop/1.json");
        // Rewrites the served feed file by plain string replacement in UTF-8; it must run before
        // open for the screen to see the change.
        Files.write(feed.toPath(), new String(Files.readAllBytes(feed.toPath()), "UTF-8").replace(from, to).getBytes("UTF-8"));
    }

    @Test
    public void shopsShowInSectionsInTheSettingsOrderWithStarsAndTheSearchFilters() {
        // Shop 3 is a favourite before the screen opens, so Station Shop shows a star.
        YLFavorite.getInstance(RuntimeEnvironment.getApplication(), "urn:app:shop:3").save(null);
        YLShopFragment shops = open();
        // Each section row comes before its shops, in the settings order.
        assertEquals(Arrays.asList("North", "North Shop", "Central", "Central Shop", "Station Shop *"), rows(shops));

        // The search matches more than titles ("station square" keeps Station Shop) and ignores
        // case (NORTH), and sections with no match are dropped.
        type(shops, "station square");
        assertEquals(Arrays.asList("Central", "Station Shop *"), rows(shops));
        type(shops, "NORTH");
        assertEquals(Arrays.asList("North", "North Shop"), rows(shops));
        type(shops, "central");
        assertEquals(Arrays.asList("Central", "Central Shop", "Station Shop *"), rows(shops));
    }

    @Test
    public void aKnownLocationAddsTheNearestShopsFirst() throws Exception {
        YLShopFragment shops = open();
        Location here = new Location("fused");
        here.setLatitude(35.6812);
        here.setLongitude(139.7650);
        // currentLocation is private, so reflection sets it in place of a real fix.
        Field location = YLShopFragment.class.getDeclaredField("currentLocation");
        location.setAccessible(true);
        location.set(shops, here);
        // Typing refreshes the list now that a location is known: the three matching shops lead,
        // nearest first with distances in m or km, and the sections follow from index 3.
        type(shops, "shop");
        List<String> rows = rows(shops);
        assertEquals(Arrays.asList("Central Shop (190.6 m)", "North Shop (5.2 km)", "Station Shop (5.9 km)"), rows.subList(0, 3));
        assertEquals("North", rows.get(3));
    }

    @Test
    public void aFeedWithOneShopOpensItsDetailAtOnce() throws Exception {
        // With favorite-shops-only at 1 and shop 2 as the only favourite, one shop is left, so the
        // screen opens that shop's entry by itself.
        feed("\"favorite-shops-only\":\"0\"", "\"favorite-shops-only\":\"1\"");
        // the shop's link leads to a screen of this build
        feed("native:/tab/shop_detail/2", "native:/tab/custom/1?shop=2");
        YLFavorite.getInstance(RuntimeEnvironment.getApplication(), "urn:app:shop:2").save(null);
        Activity main = follow(launch(new Intent()));
        YLRouter.redirectToFakeEntry(main, ((YLSupportFragmentActivity) main).getRequestCacheObservable(), "native:/tab/shop/1");
        Activity detail = follow(main);
        // The screen that follows the list is the shop's linked entry.
        assertTrue(detail.getIntent().getStringExtra("entry").contains("native:/tab/custom/1?shop"));
    }

    @Test
    public void theFavouritesOnlyOptionListsTheFavouritesOrAllWhenThereAreNone() throws Exception {
        feed("\"favorite-shops-only\":\"0\"", "\"favorite-shops-only\":\"1\"");
        YLShopFragment shops = open();
        // With the option on but no favourites, all five rows show.
        assertEquals(5, rows(shops).size());

        YLFavorite.getInstance(RuntimeEnvironment.getApplication(), "urn:app:shop:1").save(null);
        YLFavorite.getInstance(RuntimeEnvironment.getApplication(), "urn:app:shop:2").save(null);
        // reloadData reads the favourites again; only the two favourite shops and their sections
        // remain.
        shops.reloadData();
        waitUntil(() -> rows(shops).size() == 4);
        assertEquals(Arrays.asList("North", "North Shop *", "Central", "Central Shop *"), rows(shops));
    }

    @Test
    public void aTapOnTheMapOpensTheFullScreenMapWhichMarksEachShopOnceALocationIsKnown() throws Exception {
        YLShopFragment shops = open();
        // The map's first child is a touch layer whose first child takes the tap.
        ViewGroup touchLayer = (ViewGroup) ((ViewGroup) shops.getView().findViewById(R.id.map)).getChildAt(0);
        touchLayer.getChildAt(0).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(YLFullScreenMapActivity.class.getName(), intent.getComponent().getClassName());

        Activity full = start(intent);
        YLFullScreenMapFragment map = find(YLFullScreenMapFragment.class, ((YLFullScreenMapActivity) full).getSupportFragmentManager().getFragments());
        // Both the shop data and the map object arrive asynchronously.
        waitUntil(() -> map.shopJson != null && map.googleMap != null);
        Location here = new Location("fused");
        here.setLatitude(35.70);
        here.setLongitude(139.75);
        // lastLocation is private, so reflection sets it before updateMap runs again on the same
        // shop data.
        Field location = YLFullScreenMapFragment.class.getDeclaredField("lastLocation");
        location.setAccessible(true);
        location.set(map, here);
        map.updateMap(map.shopJson);
        // Once the location is known, the camera centres on it.
        assertEquals(35.70, map.googleMap.getCameraPosition().target.latitude, 1e-9);
        // The map object's private markers list is read by reflection: three markers, one for each
        // shop.
        Field markers = map.googleMap.getClass().getDeclaredField("markers");
        markers.setAccessible(true);
        assertEquals(3, ((List<?>) markers.get(map.googleMap)).size());
    }
}
