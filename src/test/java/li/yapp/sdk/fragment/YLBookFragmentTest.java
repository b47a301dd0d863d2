/*
 * Tests the book shelf, a book's detail and the reader. route() opens a link's screen and screen()
 * returns its fragment; HostRunner.device() is called first by every test except the one-book
 * shelf. A shelf row and a cover each open a book's detail, while the blank area below the books
 * opens nothing. A shelf cut to one book shows that book's detail in its place. The detail reads
 * or buys the shown volume, and the reader pages, zooms and shares a page.
 */
package li.yapp.sdk.fragment;

import static li.yapp.sdk.HostRunner.route;
import static li.yapp.sdk.HostRunner.screen;
import static li.yapp.sdk.HostRunner.texts;
import static li.yapp.sdk.HostRunner.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import li.yapp.sdk.YLBookReaderActivity;
import li.yapp.sdk.view.YLImageViewTouch;
import android.widget.SeekBar;
import android.widget.TextView;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import org.robolectric.shadows.ShadowAlertDialog;
import li.yapp.sdk.HostRunner;
import li.yapp.sdk.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YLBookFragmentTest {
    @Rule
    public final HostRunner.Server server = new HostRunner.Server();

    @Test
    public void theShelfListsTheBooksBesideTheirCoversAndATapOpensTheBook() {
        HostRunner.device();
        Activity activity = route("native:/tab/book/1");
        YLBookFragment books = screen(activity);
        // Books load in the background; the first title marks the shelf as filled.
        waitUntil(() -> texts(activity).contains("Sample guide"));
        // The content layout holds one cover per book.
        assertEquals(2, books.contentLayout.getChildCount());
        ListView list = (ListView) activity.findViewById(R.id.list);
        // List position 1 maps to the second book, so the rows start with the first book at
        // position 0.
        shadowOf(list).performItemClick(1);
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("entry").contains("native:/tab/book_detail/2"));
        // A tap on the first cover opens the same detail that the first row would.
        books.contentLayout.getChildAt(0).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("entry").contains("native:/tab/book_detail/1"));
    }

    @Test
    public void aTapOnTheBlankSpaceBelowTheBooksOpensNothing() {
        HostRunner.device();
        Activity activity = route("native:/tab/book/1");
        screen(activity);
        waitUntil(() -> texts(activity).contains("Sample guide"));
        ListView list = (ListView) activity.findViewById(R.id.list);
        View footer = list.getChildAt(2); // below the two books
        // The point is the middle of the list width, 10 pixels below the top of the footer row.
        float x = list.getWidth() / 2f, y = footer.getTop() + 10;
        // A down and an up at the same point, 50 apart in time, make a tap rather than a move.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling 500 ms lets any click the tap posted run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aShelfOfOneBookOpensItsDetail() throws Exception {
        Path feed = new File(server.data, "apps/sampleapp/api/tab/book/1.json").toPath();
        String json = new String(Files.readAllBytes(feed), StandardCharsets.UTF_8);
        // Cuts the second book's entry out of the shelf feed before the screen loads it.
        Files.write(feed, json.replaceAll(",\\s*\\{\"id\":\"urn:app:book:2\".*\\}\\]\\}", "").getBytes(StandardCharsets.UTF_8));
        YLRootFragment root = (YLRootFragment) ((FragmentActivity) route("native:/tab/book/1")).getSupportFragmentManager().findFragmentById(R.id.content);
        // With one book on the shelf, the root's inner content becomes the detail instead of the
        // shelf; this happens after loading, hence the wait.
        waitUntil(() -> root.getChildFragmentManager().findFragmentById(R.id.content_fragment) instanceof YLBookDetailFragment);
        assertTrue(root.getChildFragmentManager().findFragmentById(R.id.content_fragment) instanceof YLBookDetailFragment);
    }

    /** The detail of the first book, its volumes loaded. */
    private static YLBookDetailFragment detail() {
        HostRunner.device();
        Activity activity = route("native:/tab/book_detail/1");
        YLBookDetailFragment detail = screen(activity);
        // The first volume's title shows once the volumes have loaded.
        waitUntil(() -> texts(activity).contains("Sample story 1"));
        return detail;
    }

    @Test
    public void theDetailShowsEachVolumeWithButtonsThatReadOrBuy() {
        YLBookDetailFragment detail = detail();
        Activity activity = detail.getActivity();
        // The first volume's author, description, page count and both button labels are on screen.
        assertTrue(texts(activity).containsAll(Arrays.asList("Sample Author", "A sample book.", "Pages", "3", "Read", "Buy")));
        // Turning to page index 1 brings the second volume into view.
        detail.onHorizontalScrollPageChanged(1);
        assertTrue(texts(activity).contains("Sample story 2"));

        ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.buttons);
        // The first button reads the volume on screen, so after the page change the reader's entry
        // names the second volume of book 1.
        buttons.getChildAt(0).performClick();
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(YLBookReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertTrue(reader.getStringExtra("entry").contains("urn:app:book:1:2"));
        // The second button buys, going out to the store page given as the started intent's data.
        buttons.getChildAt(1).performClick();
        assertEquals("https://www.example.com/buy", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void theReaderPagesThroughThePageImagesZoomsAndRecommendsTheBook() {
        YLBookDetailFragment detail = detail();
        ((ViewGroup) detail.getActivity().findViewById(R.id.buttons)).getChildAt(0).performClick();
        // Read is tapped on the first volume with no page change, and the reader is started from
        // the intent that the detail queued.
        Activity reader = HostRunner.start(shadowOf(detail.getActivity()).getNextStartedActivity());
        JazzyViewPager pages = (JazzyViewPager) reader.findViewById(R.id.view_pager);
        TextView counter = (TextView) reader.findViewById(R.id.page_number);
        // The page images load in the background; three pages are expected for this volume.
        waitUntil(() -> pages.getAdapter().getCount() == 3);
        // The counter shows the current page, counting from 1, over the total.
        assertEquals("1/3", counter.getText().toString());
        assertTrue(texts(reader).contains("Sample book"));

        ((SeekBar) reader.findViewById(R.id.seekbar)).setProgress(2);
        // Seek bar progress counts pages from 0, so the progress of 2 set above is the third page
        // and the counter reads 3/3.
        assertEquals("3/3", counter.getText().toString());

        waitUntil(() -> pages.findViewById(R.id.image_view) != null);
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        // While unzoomed, the pager takes the down event for page turning.
        assertTrue(pages.onTouchEvent(down));
        YLImageViewTouch image = (YLImageViewTouch) pages.findViewById(R.id.image_view);
        waitUntil(() -> image.getDrawable() != null);
        // Zooms the page image to a scale of 2; the idle below lets the change settle.
        image.zoomTo(2f, 0);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertFalse(pages.onTouchEvent(down)); // a zoomed page pans instead of turning

        // Storage access is granted before recommending; the share intent checked below carries a
        // stream.
        shadowOf(reader.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        reader.findViewById(R.id.recommend_button).performClick();
        // The recommend button opens a dialog with a list, and its first item is picked.
        ListView menu = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        shadowOf(menu).performItemClick(0);
        // The share intent is started in the background, so the test waits for it.
        waitUntil(() -> shadowOf(reader).peekNextStartedActivity() != null);
        // The started intent wraps the share intent in EXTRA_INTENT, as a chooser does.
        Intent share = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The text is the volume's title followed by a space.
        assertEquals("Sample story 1 ", share.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
