/*
 * Robolectric tests of the notification list and dialog of the sample app. Setup activates the
 * app, grants fine location and rewrites the served notification feed so entries carry a web link
 * and the coupon link points at a screen in this build. Tests log a geofence notice through
 * YLNotifier, check how the list merges and orders notices, and follow their taps. They also open
 * notices from a launch intent into a dialog and read the badge-count broadcasts.
 */
package li.yapp.sdk.fragment;

import static li.yapp.sdk.HostRunner.follow;
import static li.yapp.sdk.HostRunner.launch;
import static li.yapp.sdk.HostRunner.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import li.yapp.sdk.BadgeUtils;
import li.yapp.sdk.HostRunner;
import li.yapp.sdk.R;
import li.yapp.sdk.YLFragmentBaseActivity;
import li.yapp.sdk.model.YLNotifier;
import li.yapp.sdk.model.gson.fragmented.YLNotificationJSON;
import li.yapp.sdk.model.gson.fragmented.YLNotifyNotificationJSON;
import li.yapp.sdk.rx.request.RequestCacheObservable;
import li.yapp.sdk.util.YLGsonUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YLNotificationFragmentTest {
    @Rule
    public final HostRunner.Server server = new HostRunner.Server();

    private final Application app = RuntimeEnvironment.getApplication();
    private RequestCacheObservable requests;

    @Before
    public void activate() throws Exception {
        requests = HostRunner.activate("sampleapp");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // the welcome notice links a web page of the app's server, the coupon notice a screen in this build
        Path feed = feed();
        // String.replace changes every occurrence, so each entry with a content object gains the
        // link element placed before it.
        Files.write(feed, new String(Files.readAllBytes(feed), StandardCharsets.UTF_8)
                .replace("native:/tab/coupon_detail/1", "native:/tab/custom/1")
                .replace("\"content\":{", "\"link\":[{\"_href\":\"{origin}/content/about.html\",\"_type\":\"text/html\"}],\"content\":{")
                .getBytes(StandardCharsets.UTF_8));
    }

    private Path feed() {
        return new File(server.data, "apps/sampleapp/api/notification.json").toPath();
    }

    private static YLNotifyNotificationJSON.Entry entry(String json) {
        // Entries are parsed with the app's own Gson setup, so the JSON here must match the field
        // names the app reads.
        return YLGsonUtil.gson().fromJson(json, YLNotifyNotificationJSON.Entry.class);
    }

    /**
     * A notice in the geofence category, as logged by notifyGeoMessage; later tests reuse it with
     * a different id and title.
     */
    private static final String GEOFENCE = "{\"id\":\"urn:app:notification:3\",\"title\":\"Near a shop\",\"summary\":\"Central Shop is close by.\",\"updated\":\"2018-06-03T12:00:00+0900\","
            + "\"category\":[{\"_scheme\":\"https://app.example/ns/notification?type\",\"_term\":\"geofence\"}]}";

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are read in adapter order and cast to YLNotificationJSON.Entry, so the
            // returned list shows the order on screen.
            titles.add(((YLNotificationJSON.Entry) list.getAdapter().getItem(i)).title);
        }
        return titles;
    }

    @Test
    public void theListMergesFeedAndLoggedNoticesNewestFirstWithTheGeofenceIcon() {
        // Logging the geofence notice before the screen opens lets the list merge it with the
        // feed; it comes first as the newest notice.
        YLNotifier.getInstance(app).notifyGeoMessage(entry(GEOFENCE));
        Activity screen = YLFavoriteFragmentTest.open(app, requests, "native:/tab/notification/1");
        ListView list = (ListView) screen.findViewById(R.id.list);
        assertEquals(Arrays.asList("Near a shop", "New coupon", "Welcome"), titles(list));
        ImageView icon = (ImageView) list.getChildAt(0).findViewById(R.id.iconImageView);
        // The icon loads asynchronously. Only the geofence row gets one, so row 1 stays without a
        // drawable.
        waitUntil(() -> icon.getDrawable() != null);
        assertNotNull(icon.getDrawable());
        assertNull(((ImageView) list.getChildAt(1).findViewById(R.id.iconImageView)).getDrawable());

        // Row 2 carries the web link and opens outside with ACTION_VIEW; row 1, relinked in setup,
        // opens inside the app.
        shadowOf(list).performItemClick(2);
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getDataString().endsWith("/content/about.html"));
        shadowOf(list).performItemClick(1);
        Intent inApp = shadowOf(screen).getNextStartedActivity();
        assertEquals(YLFragmentBaseActivity.class.getName(), inApp.getComponent().getClassName());
        assertTrue(inApp.getStringExtra("entry").contains("native:/tab/custom/1"));
    }

    @Test
    public void theFeedsOwnLocationNoticesAndLogsOfNoticesGoneFromTheFeedAreLeftOut() throws Exception {
        YLNotifier.getInstance(app).notifyGeoMessage(entry(GEOFENCE.replace("notification:3", "notification:9").replace("Near a shop", "Gone")));
        Activity screen = YLFavoriteFragmentTest.open(app, requests, "native:/tab/notification/1");
        // The logged notice with an id absent from the feed does not appear; the list holds just
        // the feed's two notices.
        assertEquals(Arrays.asList("New coupon", "Welcome"), titles((ListView) screen.findViewById(R.id.list)));
    }

    private static DialogFragment dialog(FragmentActivity activity) {
        // The lookup is by tag, so it returns null both before the dialog is shown and after it is
        // dismissed.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("NotificationDialogFragment");
    }

    @Test
    public void aNoticeOpenedFromOutsideShowsInTheDialogWhoseTapFollowsItsLink() {
        // A launch intent carrying a notification identifier opens the main screen, which shows
        // that notice in the dialog.
        FragmentActivity main = (FragmentActivity) follow(launch(new Intent().putExtra("notificationIdentifier", "1")));
        waitUntil(() -> dialog(main) != null);
        Dialog dialog = dialog(main).getDialog();
        assertEquals("Welcome", ((TextView) dialog.findViewById(R.id.titleText)).getText().toString());
        assertEquals("Thank you for using the app.", ((TextView) dialog.findViewById(R.id.descriptionText)).getText().toString());

        // Tapping the dialog's click layer opens the link inside YLFragmentBaseActivity, unlike
        // the list's outside view, and then dismisses the dialog.
        dialog.findViewById(R.id.clickLayer).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(YLFragmentBaseActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("entry").contains("/content/about.html"));
        waitUntil(() -> dialog(main) == null);
        assertNull(dialog(main));
    }

    @Test
    public void closeDismissesTheDialog() {
        FragmentActivity main = (FragmentActivity) follow(launch(new Intent().putExtra("notificationIdentifier", "2")));
        waitUntil(() -> dialog(main) != null);
        dialog(main).getDialog().findViewById(R.id.closeButton).performClick();
        waitUntil(() -> dialog(main) == null);
        assertNull(dialog(main));
    }

    private List<Integer> badges() {
        List<Integer> counts = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Only badge-count broadcasts are collected; -1 marks one that lacks the count extra.
            if (BadgeUtils.ACTION_BADGE_COUNT_UPDATE.equals(intent.getAction())) counts.add(intent.getIntExtra("badge_count", -1));
        }
        return counts;
    }

    @Test
    public void theBadgeCountsTheNoticesNotYetSeen() {
        follow(launch(new Intent()));
        waitUntil(() -> !badges().isEmpty());
        // After launch, the count of notices not yet seen is 2.
        assertEquals(Arrays.asList(2), badges());

        // the list records each notice it has shown
        YLFavoriteFragmentTest.open(app, requests, "native:/tab/notification/1");
        List<Boolean> answers = new ArrayList<>();
        // Opening the list marked both notices as seen, so a new retrieval reports nothing new, no
        // message and a count of zero.
        YLNotifier.getInstance(app).retrieveNotificationJSON(requests,
                (isNew, hasMessage, count) -> answers.addAll(Arrays.asList(isNew, hasMessage, count == 0)));
        waitUntil(() -> !answers.isEmpty());
        assertEquals(Arrays.asList(false, false, true), answers);
    }
}
