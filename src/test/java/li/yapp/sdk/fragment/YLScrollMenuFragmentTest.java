/*
 * Robolectric test of the scroll menu screen: a strip of menu titles over a three-page ViewPager.
 * The current page's title is white and the others are #333333. titleColor searches the strip for
 * the clickable title and reads its colour. The test moves the pager without animation and settles
 * before checking that the highlight moved and that the Home page's thumbnail fragment is present.
 */
package li.yapp.sdk.fragment;

import static li.yapp.sdk.HostRunner.find;
import static li.yapp.sdk.HostRunner.open;
import static li.yapp.sdk.HostRunner.settle;
import static li.yapp.sdk.HostRunner.texts;
import static li.yapp.sdk.HostRunner.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

import li.yapp.sdk.HostRunner;
import li.yapp.sdk.R;
import li.yapp.sdk.fragment.home.YLHomeThumbnailFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YLScrollMenuFragmentTest {
    @Rule
    public final HostRunner.Server server = new HostRunner.Server();

    /** The colour of the menu title that the user sees (the one that takes taps). */
    private static int titleColor(View view, String title) {
        // A matching TextView counts only when its parent has a click listener.
        if (view instanceof TextView && title.equals(((TextView) view).getText().toString())
                && ((View) view.getParent()).hasOnClickListeners()) {
            return ((TextView) view).getCurrentTextColor();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                int color = titleColor(((ViewGroup) view).getChildAt(i), title);
                // 0 means not found, so the first nonzero colour from a child ends the search; a
                // title coloured fully transparent black would also read as not found.
                if (color != 0) return color;
            }
        }
        return 0;
    }

    @Test
    public void theMenuTabsShowOverTheirPagesAndFollowASwipe() {
        Activity screen = open("native:/tab/scrollmenu/1");
        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        // The pager's adapter is set once the menu has loaded.
        waitUntil(() -> pager.getAdapter() != null);
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(texts(screen).containsAll(Arrays.asList("Web page", "Home", "My page", "web page http://127.0.0.1:8731/content/about.html")));
        View strip = screen.findViewById(R.id.track_scroller);
        assertEquals(Color.WHITE, titleColor(strip, "Web page"));

        // false skips the scroll animation; settle lets the pending work run before the colours
        // are read.
        pager.setCurrentItem(1, false);
        settle();
        assertEquals(Color.WHITE, titleColor(strip, "Home"));
        assertEquals(Color.parseColor("#333333"), titleColor(strip, "Web page"));
        assertNotNull(find(screen, YLHomeThumbnailFragment.class));
    }
}
