/*
 * Tests the bio screen with helpers shared from YLFreeLayoutFragmentTest: one edits a feed in the
 * Server rule's data, and the others open a link's screen, return its list and take the next
 * started intent. The first test shows the cells and uses the Clicks subscriber to record whether
 * each tapped cell's click event was cancelled. The second test packs entries into rows by their
 * width fractions, without any screen.
 */
package li.yapp.sdk.fragment;

import static li.yapp.sdk.HostRunner.texts;
import static li.yapp.sdk.HostRunner.waitUntil;
import static li.yapp.sdk.fragment.YLFreeLayoutFragmentTest.change;
import static li.yapp.sdk.fragment.YLFreeLayoutFragmentTest.list;
import static li.yapp.sdk.fragment.YLFreeLayoutFragmentTest.next;
import static li.yapp.sdk.fragment.YLFreeLayoutFragmentTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import li.yapp.sdk.HostRunner;
import li.yapp.sdk.YLFragmentBaseActivity;
import li.yapp.sdk.event.YLFreeLayoutClickEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YLBioFragmentTest {
    @Rule
    public final HostRunner.Server server = new HostRunner.Server();
    private final Application app = RuntimeEnvironment.getApplication();

    public static class Clicks {
        /**
         * Holds one flag per click event, in order of arrival.
         */
        final List<Boolean> cancelled = new ArrayList<>();

        @Subscribe
        public void onEvent(YLFreeLayoutClickEvent event) {
            cancelled.add(event.isCancelled());
        }
    }

    @Test
    public void showsItsCellsAndATapTellsWhetherItHadALinkAndFollowsIt() throws Exception {
        // Points the feed's shop link at the free layout screen, which the last assertion expects
        // to be started.
        change(server, "bio/1.json", "native:/tab/shop/1", "native:/tab/freelayout/1");
        YLFragmentBaseActivity screen = open(app, "native:/tab/bio/1").get();
        // The cells load in the background; three children means the feed is shown.
        waitUntil(() -> list(screen).getChildCount() == 3);
        assertTrue(texts(screen).containsAll(Arrays.asList("About us", "A sample profile page with text and pictures.",
                "Our shops", "Find the shop nearest to you.")));

        Clicks clicks = new Clicks();
        EventBus.getDefault().register(clicks);
        try {
            ((android.view.ViewGroup) list(screen).getChildAt(0)).getChildAt(0).performClick();
            ((android.view.ViewGroup) list(screen).getChildAt(2)).getChildAt(0).performClick();
            // The first cell's click is cancelled and the third's is not; per the test's name,
            // this tells whether the tapped cell had a link.
            assertEquals(Arrays.asList(true, false), clicks.cancelled);
            assertTrue(next(app).getStringExtra("entry").contains("native:/tab/freelayout/1"));
        } finally {
            EventBus.getDefault().unregister(clicks);
        }
    }

    @Test
    public void entriesArePackedIntoRowsByWholePercentWidths() {
        YLBioFragment.MyAdapter adapter = new YLBioFragment.MyAdapter(app, null);
        adapter.setListItems(Arrays.asList(entry("0.335"), entry("0.335"), entry("0.335"), entry("0.5"), entry("0.6")), null);
        // The assertions hold when each 0.335 counts as 33 percent. Three of them make 99 and
        // share the first row, while 0.5 and 0.6 together pass 100 and take a row each. That gives
        // three rows, with one entry in the last.
        assertEquals(3, adapter.getItemCount());
        assertEquals(3, adapter.rows.get(0).size());
        assertEquals(1, adapter.rows.get(2).size());
    }

    private static li.yapp.sdk.model.gson.fragmented.YLBioJSON.Entry entry(String widthFraction) {
        // Parses an entry whose only category carries the width fraction as its term, under the
        // scheme from which the adapter reads widths.
        return li.yapp.sdk.util.YLGsonUtil.gson().fromJson("{\"category\":[{\"_scheme\":\"https://app.example/#!/appearance?width-fraction\",\"_term\":\""
                + widthFraction + "\"}]}", li.yapp.sdk.model.gson.fragmented.YLBioJSON.Entry.class);
    }
}
