package li.yapp.sdk;

import static li.yapp.sdk.HostRunner.follow;
import static li.yapp.sdk.HostRunner.launch;
import static li.yapp.sdk.HostRunner.signIn;
import static li.yapp.sdk.HostRunner.tabs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class YLActivationActivityTest {
    @Rule
    public final HostRunner.Server server = new HostRunner.Server();

    private YLActivationActivity signInScreen() {
        return (YLActivationActivity) follow(launch(new Intent()));
    }

    private String noDataFound() {
        return RuntimeEnvironment.getApplication().getString(R.string.no_data_found);
    }

    @Test
    public void rightPasswordThenPickingAnAppOpensItsMainScreen() {
        Activity main = signIn(signInScreen(), "sample@example.com", "samplepass", 0);
        assertTrue(main instanceof YLMainActivity);
        assertEquals("Home", tabs(main).get(0));
    }

    @Test
    public void wrongPasswordShowsTheError() {
        YLActivationActivity signIn = signInScreen();
        Activity next = signIn(signIn, "sample@example.com", "wrong", 0);
        // signIn returns the sign-in screen itself when no activity was started after the password
        // was entered.
        assertTrue(next == signIn);
        assertEquals(noDataFound(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void codeTheServerRefusesOpensNoMainScreen() throws Exception {
        // Deletes the second app's api folder in this test's copy. Reverse order visits children
        // before their folders, so each folder is empty when it is deleted. Picking index 1 then
        // finds no data on the server.
        try (Stream<Path> files = Files.walk(new File(server.data, "apps/sampleapp2/api").toPath())) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        Activity next = signIn(signInScreen(), "sample@example.com", "samplepass", 1);
        assertFalse(next instanceof YLMainActivity);
        assertEquals(noDataFound(), ShadowToast.getTextOfLatestToast());
    }
}
