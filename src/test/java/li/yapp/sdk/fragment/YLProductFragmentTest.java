/*
 * Robolectric tests of the product list and the product detail screen. The list shows products in
 * one tab as a grid of three per row and in another as a plain list, and a photo tap starts the
 * detail with the tapped entry and all four products in its list_items extra. detailOfRedBowl
 * reaches the detail through that tap and is shared by the detail tests. Those tests cover the
 * looping pager, the info overlay toggled from an image, the buy, dial and mail buttons, and the
 * share menu with its storage permission. shownPage finds the image page the user sees among the
 * detail's child fragments.
 */
package li.yapp.sdk.fragment;

import static li.yapp.sdk.HostRunner.route;
import static li.yapp.sdk.HostRunner.screen;
import static li.yapp.sdk.HostRunner.texts;
import static li.yapp.sdk.HostRunner.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;

import li.yapp.sdk.HostRunner;
import li.yapp.sdk.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class YLProductFragmentTest {
    @Rule
    public final HostRunner.Server server = new HostRunner.Server();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theProductsShowInAGridTabAndAListTabAndATapOpensTheDetailWithAllOfThem() {
        Activity activity = route("native:/tab/product/1");
        YLProductFragment products = screen(activity);
        ListView list = (ListView) activity.findViewById(R.id.list);
        waitUntil(() -> list.getChildCount() > 2);
        // grid: four products in two rows of three
        assertEquals(2, products.adapter.getCount());
        // The list holds one view before the grid rows (its child count passes the two rows), so
        // child 1 is the first row and photo_2 its third photo, Red bowl.
        list.getChildAt(1).findViewById(R.id.photo_2).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertTrue(detail.getStringExtra("entry").contains("Red bowl"));
        // Splitting on the product URN prefix gives one more piece than there are occurrences, so
        // length - 1 counts the products passed along: 4.
        assertEquals(4, detail.getStringExtra("list_items").split("urn:app:product:").length - 1);

        // The second tab button switches the same ListView to the list layout.
        products.tabBar.getChildAt(1).findViewById(R.id.content_tab_button).performClick();
        waitUntil(() -> texts(activity).contains("Yellow cup"));
        assertTrue(texts(activity).containsAll(java.util.Arrays.asList("Blue mug", "Green plate", "Red bowl", "Yellow cup")));
        // With the one leading view, position 2 is the second product.
        shadowOf(list).performItemClick(2);
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("entry").contains("Green plate"));
    }

    @Test
    public void onTheGridATapBetweenThePhotosOfARowOpensNothing() {
        Activity activity = route("native:/tab/product/1");
        screen(activity);
        ListView list = (ListView) activity.findViewById(R.id.list);
        waitUntil(() -> list.getChildCount() > 2);
        // the second row of the grid (Yellow cup), tapped beside its photo
        shadowOf(list).performItemClick(2);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /** The detail of the third product, opened from the grid of the product list. */
    private static Activity detailOfRedBowl() {
        Activity activity = route("native:/tab/product/1");
        YLProductFragment products = screen(activity);
        ListView list = (ListView) activity.findViewById(R.id.list);
        waitUntil(() -> list.getChildCount() > 2);
        list.getChildAt(1).findViewById(R.id.photo_2).performClick();
        // HostRunner.start builds the detail activity from the intent the tap started.
        Activity detail = HostRunner.start(shadowOf(activity).getNextStartedActivity());
        // The detail fills in asynchronously; the text 800 showing marks Red bowl's page as
        // loaded.
        waitUntil(() -> texts(detail).contains("800"));
        return detail;
    }

    @Test
    public void theDetailPagesThroughTheProductsInLoopsAndATapOnTheImageTogglesTheInfo() {
        Activity activity = detailOfRedBowl();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        // three copies of the four products, opened on the tapped one in the middle copy
        assertEquals(12, pager.getAdapter().getCount());
        // The middle copy starts at index 4, and Red bowl is index 2 within it, so the pager opens
        // at 6.
        assertEquals(4 + 2, pager.getCurrentItem());
        // shownPage picks the page whose user-visible hint is set, the one the pager shows.
        ListView images = (ListView) shownPage(activity).getView().findViewById(R.id.list);
        assertEquals(6, images.getAdapter().getCount());
        assertEquals(2, images.getFirstVisiblePosition());

        View info = activity.findViewById(R.id.info);
        images.getChildAt(0).findViewById(R.id.image_view).performClick();
        // Hiding the info takes time, so this wait has a longer limit; the navigation bar hides
        // with it.
        waitUntil(() -> info.getVisibility() == View.GONE, 3000);
        assertEquals(View.GONE, activity.findViewById(R.id.navi_bar).getVisibility());
        images.getChildAt(0).findViewById(R.id.image_view).performClick();
        // A second tap shows the info again at once.
        assertEquals(View.VISIBLE, info.getVisibility());
    }

    @Test
    public void theLinkButtonsOpenTheirLinkDialAfterAskingAndSendMail() {
        Activity activity = detailOfRedBowl();
        // The cart button opens the product's shop page with ACTION_VIEW.
        activity.findViewById(R.id.toolbar_cart_button).performClick();
        Intent buy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals("https://shop.example.com/item/3", buy.getDataString());

        activity.findViewById(R.id.toolbar_tel_button).performClick();
        // The tel button starts nothing by itself; it opens a dialog listing the number, and only
        // picking the number starts ACTION_DIAL, with the dashes stripped.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("03-1234-5678", shadowOf(ask).getItems()[0]);
        shadowOf(ask).clickOnItem(0);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0312345678", dial.getDataString());

        // Mail goes out as ACTION_SEND, with the shop address as the first EXTRA_EMAIL recipient.
        activity.findViewById(R.id.toolbar_mail_button).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("shop@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void theShareMenuAsksForStorageThenSharesTextLinkAndImageOrSavesTheImage() {
        Activity activity = detailOfRedBowl();
        activity.findViewById(R.id.toolbar_action_button).performClick();
        // The action button opens a dialog whose view is a two-item menu: share at 0 and save to
        // the gallery at 1.
        ListView menu = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(2, menu.getAdapter().getCount());

        shadowOf(menu).performItemClick(0);
        // Without the storage permission, item 0 asks for it first.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // the system's permission screen, and no share yet
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        // The permission request is the only activity started, so the share waits for the grant.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(menu).performItemClick(0);
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // After the grant the same item shares; the started intent wraps the share intent in
        // EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The text is the product title, a space and its link.
        assertEquals("Red bowl https://shop.example.com/item/3", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/png", send.getType());
        // The image goes out as a content URI from the app's provider, so the receiver needs
        // FLAG_GRANT_READ_URI_PERMISSION to read it.
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://li.yapp.sdk.erprovider/"));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // the gallery: a media store that takes the image
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        // Registers an output stream on Robolectric's content resolver for the media URI the save
        // writes to, so the written bytes land in gallery.
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/images/media/1"), gallery);
        shadowOf(menu).performItemClick(1);
        // Saving runs asynchronously; once it ends, a dialog shows the image_saved text with the
        // saved URI.
        waitUntil(() -> gallery.size() > 0);
        assertTrue(gallery.size() > 0);
        assertEquals(app.getString(R.string.image_saved, "content://media/external/images/media/1"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Walks the detail fragment's child fragments and returns the image page whose user-visible
     * hint is set, or null if none is.
     */
    static YLProductDetailVerticalFragment shownPage(Activity activity) {
        for (Fragment f : ((YLProductDetailFragment) screen(activity)).getChildFragmentManager().getFragments()) {
            if (f instanceof YLProductDetailVerticalFragment && f.getUserVisibleHint()) return (YLProductDetailVerticalFragment) f;
        }
        return null;
    }

    @Test
    public void theImagePagesLeaveWithTheDetailScreen() {
        Activity activity = detailOfRedBowl();
        // The detail fragment is a child of the YLRootFragment in the content container, so it is
        // removed through the root's child manager.
        YLRootFragment root = (YLRootFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content);
        root.getChildFragmentManager().beginTransaction().remove(screen(activity)).commitNow();
        // Afterwards no image page may remain among the activity's top-level fragments.
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            assertFalse(f instanceof YLProductDetailVerticalFragment);
        }
    }
}
