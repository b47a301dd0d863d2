/*
 * Starts the scene viewer activity from an intent carrying a deep link, a bar colour and the
 * history button turned off. It checks that a SceneGraph fragment lands in the container with
 * arguments built from those extras. It also checks that the splash view hides once 200 ms of
 * main-looper time have passed.
 */
package com.talnelix.AndroidSceneGraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.talnelix.MySurface;
import com.talnelix.SceneGraph;

import java.time.Duration;

import li.yapp.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SceneGraphActivityTest {

    @Test
    public void startsFromItsIntentAndShowsTheSceneViewOnceItsUIIsUp() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SceneGraphActivity.class)
                .putExtra(SceneGraphActivity.EXTRA_LAUNCH_DEEP_LINK, "https://zap.example/scene")
                .putExtra(SceneGraphActivity.EXTRA_BAR_COLOR, Color.BLUE)
                .putExtra(SceneGraphActivity.EXTRA_SHOW_HISTORY_BUTTON, false);
        SceneGraphActivity activity = Robolectric.buildActivity(SceneGraphActivity.class, intent).setup().get();
        // Runs the posted main-thread work, so the fragment and its view are in place before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle();

        SceneGraph scene = (SceneGraph) activity.getSupportFragmentManager().findFragmentById(R.id.erFragmentContainer);
        assertEquals(Color.BLUE, scene.getArguments().getInt("barColor"));
        assertFalse(scene.getArguments().getBoolean("historyButton"));
        // No rescan extra was given, so this argument comes out true.
        assertTrue(scene.getArguments().getBoolean("rescanButton"));
        assertTrue(((ViewGroup) scene.getView()).getChildAt(1) instanceof MySurface);
        // The scene's package folder is the app's files directory.
        assertEquals(activity.getFilesDir().getAbsolutePath(), SceneGraph.getUIPackagesDirectory());

        View splash = activity.findViewById(R.id.erSplashContainer);
        assertEquals(View.VISIBLE, splash.getVisibility());
        // Moves the paused main looper's clock 200 ms forward. The splash is expected gone only
        // after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, splash.getVisibility());
    }
}
