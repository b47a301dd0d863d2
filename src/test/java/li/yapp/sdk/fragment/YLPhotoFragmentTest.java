/*
 * Robolectric tests of the photo screens served by the local test server. The album list for
 * photo/1 shows its albums and routes a tapped album to its detail, while photo/2 starts
 * photo_detail/2 with no tap at all. An album detail lays its photos out in rows of three and
 * carries a grid flag, and a tapped photo starts YLPhotoViewerActivity at that photo. YLRouter
 * opens the viewer for an entry whose only link has an image type, and starts nothing for an empty
 * entry. Each test builds its screen with HostRunner.route and screen, then polls with waitUntil
 * because the feeds load asynchronously.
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
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import li.yapp.sdk.HostRunner;
import li.yapp.sdk.R;
import li.yapp.sdk.YLPhotoViewerActivity;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.model.gson.YLCommonEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YLPhotoFragmentTest {
    @Rule
    public final HostRunner.Server server = new HostRunner.Server();

    @Test
    public void thePhotoScreenListsItsAlbumsAndASingleAlbumOpensDirectly() {
        Activity albums = route("native:/tab/photo/1");
        screen(albums);
        waitUntil(() -> texts(albums).contains("Summer"));
        assertTrue(texts(albums).contains("Spring"));
        // performItemClick(1) taps the second row; the started intent carries the routed entry as
        // a string extra, checked here for the second album's detail route.
        shadowOf((ListView) albums.findViewById(R.id.list)).performItemClick(1);
        assertTrue(shadowOf(albums).getNextStartedActivity().getStringExtra("entry").contains("native:/tab/photo_detail/2"));

        Activity single = route("native:/tab/photo/2");
        screen(single);
        // Nothing is tapped here; the test waits for the screen to start the next activity on its
        // own once its feed has loaded.
        waitUntil(() -> shadowOf(single).peekNextStartedActivity() != null);
        assertTrue(shadowOf(single).getNextStartedActivity().getStringExtra("entry").contains("native:/tab/photo_detail/2"));
    }

    @Test
    public void anAlbumShowsItsPhotosInThreeColumnsCroppedUnlessStyleBitOne() {
        Activity spring = route("native:/tab/photo_detail/1");
        YLPhotoDetailFragment grid = screen(spring);
        ListView list = (ListView) spring.findViewById(R.id.list);
        // Two child rows for four photos: ceil(4 / 3) = 2.
        waitUntil(() -> list.getChildCount() == 2);
        // four photos: a row of three and a row of one
        assertEquals(android.view.View.VISIBLE, list.getChildAt(0).findViewById(R.id.photo_2).getVisibility());
        // Unfilled slots in the short last row are INVISIBLE rather than GONE, so they keep their
        // space in the three-column layout.
        assertEquals(android.view.View.INVISIBLE, list.getChildAt(1).findViewById(R.id.photo_1).getVisibility());
        // gridEnabled is true for this album and false for photo_detail/2, the difference the test
        // name ties to cropping.
        assertTrue(grid.gridEnabled);

        Activity summer = route("native:/tab/photo_detail/2");
        YLPhotoDetailFragment uncropped = screen(summer);
        // All of this album's photos fit in one row.
        waitUntil(() -> ((ListView) summer.findViewById(R.id.list)).getChildCount() == 1);
        assertFalse(uncropped.gridEnabled);
    }

    @Test
    public void aPhotoOpensTheViewerAtThatPhoto() {
        Activity spring = route("native:/tab/photo_detail/1");
        screen(spring);
        ListView list = (ListView) spring.findViewById(R.id.list);
        waitUntil(() -> list.getChildCount() == 2);
        // The second slot of the first row, which holds the second photo.
        list.getChildAt(0).findViewById(R.id.photo_1).performClick();
        Intent tap = shadowOf(spring).getNextStartedActivity();
        assertEquals(YLPhotoViewerActivity.class.getName(), tap.getComponent().getClassName());

        Activity viewer = HostRunner.start(tap);
        // The viewer's pager holds all four photos of the album and opens at index 1, the tapped
        // photo, titled Spring 2.
        assertEquals(4, ((ViewPager) viewer.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals("Spring 2", ((TextView) viewer.findViewById(R.id.title)).getText().toString());
        ((ViewPager) viewer.findViewById(R.id.view_pager)).setCurrentItem(3);
        assertEquals("Spring 4", ((TextView) viewer.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void anEntryThatOnlyLinksAnImageOpensTheViewerAndOneWithNoLinkNothing() {
        Application app = RuntimeEnvironment.getApplication();
        // The test relies on the image MIME type given to the first link to route this entry to
        // the viewer.
        YLCommonEntry photo = YLCommonEntry.makeFakeEntry("http://127.0.0.1/asset/photo-1.png");
        photo.link.get(0)._type = "image/png";
        photo.title = "Alone";
        // A null cache observable is passed, and the viewer is still started through the
        // application.
        YLRouter.redirectToActivity(app, null, photo);
        Activity viewer = HostRunner.start(shadowOf(app).getNextStartedActivity());
        assertEquals("Alone", ((TextView) viewer.findViewById(R.id.title)).getText().toString());

        // An entry with no link starts nothing, so the next started activity is null.
        YLCommonEntry none = new YLCommonEntry();
        YLRouter.redirectToActivity(app, null, none);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
