/*
 * Turns system properties from the mvn command into the scene activity's extras and runs it for
 * 200 ms of main-looper time. It prints what the fragment received by reading its arguments back.
 * It then starts the share screen on a copy of an image and prints the texts of any dialog left
 * showing after Share.
 */
package com.talnelix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnelix.AndroidSceneGraph.SceneGraphActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import li.yapp.sdk.HostRunner;
import li.yapp.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The scene viewer's host, as HostRunner is the app's: it starts SceneGraphActivity with the extras its caller
 * gives and prints the scene view and the buttons they switch on, then opens the snapshot share screen with a
 * snapshot image, as the engine does, taps Share and prints the age check that shows when no age is stored.
 *
 * mvn -B -q test -Dtest=SceneRunner [-Dlink=URL | -Dpackage=NAME [-Ddir=DIR]] [-Dbar=#RRGGBB]
 *     [-Dhide=history,favorite,rescan] [-Dfullscreen=true] [-Dhostdata=TEXT] [-Dsnapshot=IMAGE]
 */
@RunWith(RobolectricTestRunner.class)
public class SceneRunner {
    @Test
    public void run() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SceneGraphActivity.class);
        // A package name wins over a link. If dir is not given, a null extra is stored.
        if (System.getProperty("package") != null) {
            intent.putExtra(SceneGraphActivity.EXTRA_PACKAGE_NAME, System.getProperty("package"))
                    .putExtra(SceneGraphActivity.EXTRA_PACKAGES_DIRECTORY, System.getProperty("dir"));
        } else {
            // Without -Dlink, the deep link is the empty string.
            intent.putExtra(SceneGraphActivity.EXTRA_LAUNCH_DEEP_LINK, System.getProperty("link", ""));
        }
        if (System.getProperty("bar") != null) {
            // Color.parseColor takes forms like #RRGGBB and throws on text it cannot read.
            intent.putExtra(SceneGraphActivity.EXTRA_BAR_COLOR, Color.parseColor(System.getProperty("bar")));
        }
        // A button is hidden if its word appears anywhere in the text. For example,
        // -Dhide=history,rescan hides two buttons, and order or separators do not matter.
        String hide = System.getProperty("hide", "");
        // Boolean.getBoolean is true only when the fullscreen property equals true, ignoring case.
        intent.putExtra(SceneGraphActivity.EXTRA_SHOW_HISTORY_BUTTON, !hide.contains("history"))
                .putExtra(SceneGraphActivity.EXTRA_SHOW_FAVORITE_BUTTON, !hide.contains("favorite"))
                .putExtra(SceneGraphActivity.EXTRA_SHOW_RESCAN_BUTTON, !hide.contains("rescan"))
                .putExtra(SceneGraphActivity.EXTRA_SHOW_FULL_SCREEN, Boolean.getBoolean("fullscreen"));
        if (System.getProperty("hostdata") != null) {
            intent.putExtra(SceneGraphActivity.EXTRA_HOST_APP_DATA, System.getProperty("hostdata"));
        }
        SceneGraphActivity activity = Robolectric.buildActivity(SceneGraphActivity.class, intent).setup().get();
        // 200 ms of looper time lets the setup posts run, including the splash delay the activity
        // test waits out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        SceneGraph scene = (SceneGraph) activity.getSupportFragmentManager().findFragmentById(R.id.erFragmentContainer);
        Bundle args = scene.getArguments();
        List<String> buttons = new ArrayList<>();
        // Argument keys are built as historyButton and so on. A missing key reads as false, which
        // leaves that button off the list.
        for (String button : new String[] {"history", "favorite", "rescan"}) {
            if (args.getBoolean(button + "Button")) buttons.add(button);
        }
        // Masking with 0xFFFFFF drops the alpha byte, so Color.BLUE, 0xFF0000FF, prints as
        // #0000FF.
        System.out.println("activity: SceneGraphActivity\nscene view: " + views((ViewGroup) scene.getView())
                + "\nbuttons: " + buttons + "\nbar colour: " + String.format("#%06X", args.getInt("barColor") & 0xFFFFFF)
                + "\nhost app data: " + args.getString("hostAppData"));

        File snapshot = new File(RuntimeEnvironment.getApplication().getCacheDir(), "snapshot.png");
        // The image is copied into the app cache under a fixed name. REPLACE_EXISTING lets
        // repeated runs overwrite it.
        Files.copy(new File(System.getProperty("snapshot", "src/main/res/drawable/ic_launcher.png")).toPath(),
                snapshot.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Intent share = new Intent(activity, SnapshotShareActivity.class)
                .putExtra(SnapshotShareActivity.EXTRA_SNAPSHOT_FILENAME, snapshot.getAbsolutePath());
        SnapshotShareActivity shareScreen = Robolectric.buildActivity(SnapshotShareActivity.class, share).setup().get();
        System.out.println("activity: SnapshotShareActivity\ntexts: " + HostRunner.texts(shareScreen));
        // Idling lets the click's posted work show a dialog before ShadowDialog is asked for the
        // latest one.
        shareScreen.findViewById(R.id.erShareButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        // A dialog that exists but is no longer showing counts as no age check.
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), texts);
        System.out.println("after Share: " + (texts.isEmpty() ? "no age check" : "age check " + texts));
    }

    /**
     * Lists only direct children, by simple class name, so the scene view prints names such as
     * MySurface.
     */
    private static List<String> views(ViewGroup group) {
        List<String> views = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) views.add(group.getChildAt(i).getClass().getSimpleName());
        return views;
    }

    private static void collect(View view, List<String> texts) {
        // Walks the tree depth first and keeps each non-empty TextView text in tree order. Buttons
        // are TextViews, so their labels are included.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
