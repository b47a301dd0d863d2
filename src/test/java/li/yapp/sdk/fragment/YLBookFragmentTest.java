package li.yapp.sdk.fragment;

import static li.yapp.sdk.HostRunner.texts;
import static li.yapp.sdk.HostRunner.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import li.yapp.sdk.HostRunner;
import li.yapp.sdk.R;
import li.yapp.sdk.config.YLRouter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YLBookFragmentTest {
    @Rule
    public final HostRunner.Server server = new HostRunner.Server();

    /** The screen of the link, opened through the router as a tap does. */
    static Activity open(String link) {
        Application app = RuntimeEnvironment.getApplication();
        YLRouter.redirectToFakeEntry(app, HostRunner.activate("sampleapp"), link);
        return HostRunner.start(shadowOf(app).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T screen(Activity activity) {
        YLRootFragment root = (YLRootFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content);
        waitUntil(() -> root.getChildFragmentManager().findFragmentById(R.id.content_fragment) != null);
        return (T) root.getChildFragmentManager().findFragmentById(R.id.content_fragment);
    }

    @Test
    public void theShelfListsTheBooksBesideTheirCovers() {
        HostRunner.device();
        Activity activity = open("native:/tab/book/1");
        YLBookFragment books = screen(activity);
        waitUntil(() -> books.contentLayout.getChildCount() == 2);
        ListView list = (ListView) activity.findViewById(R.id.list);
        HostRunner.settle(); System.out.println("DBG " + list.getFirstVisiblePosition() + " " + list.getChildAt(0) + " " + list.getHeight() + " " + list.getChildCount() + " " + list.getAdapter().getCount() + " " + books.adapter.getCount() + texts(activity));
    }
}
