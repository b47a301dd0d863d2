package li.yapp.sdk.fragment;

import static li.yapp.sdk.HostRunner.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import li.yapp.sdk.HostRunner;
import li.yapp.sdk.R;
import li.yapp.sdk.YLFragmentBaseActivity;
import li.yapp.sdk.YLWebActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YLLegalFragmentTest {
    @Rule
    public final HostRunner.Server server = new HostRunner.Server();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theListShowsTheEntriesAndCopyrightATapRoutesAndTheLastRowOpensTheLicences() {
        Activity screen = YLFavoriteFragmentTest.open(app, HostRunner.activate("sampleapp"), "native:/tab/legal/1");
        assertTrue(texts(screen).containsAll(Arrays.asList("Terms of use", "Privacy policy", "Licenses", "Copyright Sample App")));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.yappli_badge).getVisibility());
        ListView list = (ListView) screen.findViewById(R.id.list);

        // performItemClick uses adapter positions. Each getNextStartedActivity removes the intent
        // it returns, so the second call sees only the intent from the second tap.
        shadowOf(list).performItemClick(1);
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(YLFragmentBaseActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("entry").contains("/content/privacy.html"));

        shadowOf(list).performItemClick(2);
        Intent licences = shadowOf(screen).getNextStartedActivity();
        assertEquals(YLWebActivity.class.getName(), licences.getComponent().getClassName());
        // The default of 0 makes a missing type extra fail this check.
        assertEquals(1, licences.getIntExtra("type", 0));
    }
}
