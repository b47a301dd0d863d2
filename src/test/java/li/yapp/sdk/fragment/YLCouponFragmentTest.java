/*
 * Tests the coupon list and coupon detail of the activated sample app. @Before stores the code and
 * grants storage access, which one test withdraws to see the detail ask for it. row() and titles()
 * read the list's adapter, skipping null items such as the tab bar header; row() builds a fresh
 * view on each call, so it reflects the adapter's current state. The tests cover which coupons are
 * listed, the used date, the favourites tab, the header row, the registration mask and welcome
 * pages, an unavailable detail, the permission request, and using a coupon by swiping.
 */
package li.yapp.sdk.fragment;

import static li.yapp.sdk.fragment.YLStampcardFragmentTest.find;
import static li.yapp.sdk.HostRunner.open;
import static li.yapp.sdk.HostRunner.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import li.yapp.sdk.HostRunner;
import li.yapp.sdk.R;
import li.yapp.sdk.YLWelcomeActivity;
import li.yapp.sdk.config.YLActivationCodeManager;
import li.yapp.sdk.event.YLRouterActionUseEvent;
import li.yapp.sdk.model.YLCoupon;
import li.yapp.sdk.model.YLCouponManager;
import li.yapp.sdk.model.gson.fragmented.YLCouponJSON;
import li.yapp.sdk.view.YLSupportFragmentActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class YLCouponFragmentTest {
    @Rule
    public final HostRunner.Server server = new HostRunner.Server();

    @Before
    public void activateTheSampleApp() {
        YLActivationCodeManager.getInstance(RuntimeEnvironment.getApplication()).setActivationCode("sampleapp");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Builds a new view for the first item with the given title through getView instead of reading
     * the row on screen; returns null when no item matches.
     */
    private static View row(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object entry = list.getAdapter().getItem(i);
            if (entry != null && ((YLCouponJSON.Entry) entry).title.equals(title)) return list.getAdapter().getView(i, null, list);
        }
        return null;
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object entry = list.getAdapter().getItem(i);
            if (entry != null) titles.add(((YLCouponJSON.Entry) entry).title);
        }
        return titles;
    }

    @Test
    public void theListShowsAvailableUnexpiredCouponsTheUsedDateAndAFavouritesTab() {
        Activity screen = open("native:/tab/coupon/1");
        ListView list = (ListView) screen.findViewById(R.id.list);
        // Only available, unexpired coupons are listed, in adapter order.
        assertEquals(List.of("10% off", "Free drink", "Lunch set", "Members only"), titles(list));
        View used = row(list, "Lunch set");
        assertEquals(View.VISIBLE, used.findViewById(R.id.usedLayout).getVisibility());
        // The used coupon's date line begins with the recorded day of use.
        assertTrue(((TextView) used.findViewById(R.id.usedDate)).getText().toString().startsWith("2018/06/05"));

        // Marks the first coupon as a favourite.
        row(list, "10% off").findViewById(R.id.favorite).performClick();
        HostRunner.settle();
        ArrayList<View> tabs = new ArrayList<>();
        // The tab bar is a list header, so its tab views are found inside the list by their label;
        // the first match is taken.
        list.findViewsWithText(tabs, screen.getString(R.string.coupon_tab_1), View.FIND_VIEWS_WITH_TEXT);
        tabs.get(0).performClick();
        // The favourites tab leaves only the coupon just marked.
        assertEquals(List.of("10% off"), titles(list));
    }

    @Test
    public void tappingTheListsTabBarRowOpensNothing() {
        Activity screen = open("native:/tab/coupon/1");
        ListView list = (ListView) screen.findViewById(R.id.list);
        // The one header is the tab bar row, at position 0.
        assertEquals(1, list.getHeaderViewsCount());
        shadowOf(list).performItemClick(0);
        HostRunner.settle();
        // A click on the header starts nothing and leaves the listed coupons unchanged.
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
        assertEquals(List.of("10% off", "Free drink", "Lunch set", "Members only"), titles(list));
    }

    @Test
    public void aCouponThatNeedsRegistrationShowsItsMaskUntilTheWelcomePagesRecordTheRegistration() {
        Activity screen = open("native:/tab/coupon/1");
        ListView list = (ListView) screen.findViewById(R.id.list);
        View mask = row(list, "Members only").findViewById(R.id.registrationMask);
        // Only the coupon that needs registration shows the mask.
        assertEquals(View.VISIBLE, mask.getVisibility());
        assertEquals(View.GONE, row(list, "10% off").findViewById(R.id.registrationMask).getVisibility());
        mask.performClick();
        android.content.Intent welcome = shadowOf(screen).getNextStartedActivity();
        assertEquals(YLWelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        // The mask starts the welcome screen with the welcome pages as its available links.
        assertTrue(welcome.getStringExtra("BUNDLE_KEY_AVAILABLE_LINKS").contains("welcome-1.html"));

        Activity pages = HostRunner.start(welcome);
        HostRunner.settle();
        android.webkit.WebView page = (android.webkit.WebView) pages.findViewById(R.id.webview);
        // The page's client handles the registration link, which records the registration.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "native:/action/registration"));
        // Resuming the list makes it read the registration again; row() then builds the row from
        // the updated state.
        HostRunner.pauseAndResume(screen);
        assertEquals(View.GONE, row(list, "Members only").findViewById(R.id.registrationMask).getVisibility());
    }

    @Test
    public void anUnavailableCouponClosesItsDetailWithItsMessage() {
        Activity screen = open("native:/tab/coupon_detail/3");
        // The detail of an unavailable coupon shows this toast and closes, leaving no detail
        // fragment behind.
        assertEquals(screen.getString(R.string.coupon_already_disabled), ShadowToast.getTextOfLatestToast());
        assertEquals(null, find(((YLSupportFragmentActivity) screen).getSupportFragmentManager(), YLCouponDetailFragment.class));
    }

    @Test
    public void withoutTheStoragePermissionTheDetailAsksForIt() {
        // Withdraws the storage access granted in @Before.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = open("native:/tab/coupon_detail/1");
        // Opening the detail asks for storage access first.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // The coupon's description is not shown while the permission is missing.
        assertFalse(HostRunner.texts(screen).contains("One use per visit."));
    }

    /**
     * Collects each use event; the subscriber is unregistered right after the wait.
     */
    public static class UseEvents {
        final List<YLRouterActionUseEvent> events = new ArrayList<>();

        @org.greenrobot.eventbus.Subscribe
        public void onEvent(YLRouterActionUseEvent event) {
            events.add(event);
        }
    }

    @Test
    public void swipingUsesTheCouponThroughTheRouterAndItStaysUsedUntilItsTimeIsUp() {
        UseEvents use = new UseEvents();
        EventBus.getDefault().register(use);
        Activity screen = open("native:/tab/coupon_detail/1");
        View swipeBox = screen.findViewById(R.id.swipeBox);
        // Runs the swipe box's entry animation past its end, so touches meet the box at rest.
        swipeBox.getAnimation().setStartTime(0);
        swipeBox.getAnimation().getTransformation(10000, new android.view.animation.Transformation());
        View useLayout = screen.findViewById(R.id.useLayout);
        // The drag starts at x 1000 and moves left by twice the use area's width plus 10: with a
        // width of 200, the finger ends at 590.
        swipeBox.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1000, 10, 0));
        swipeBox.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1000 - 2 * useLayout.getWidth() - 10, 10, 0));
        // Lets the move be processed before the finger lifts.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        swipeBox.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1000 - 2 * useLayout.getWidth() - 10, 10, 0));
        // The router posts the use event in the background, so the test waits for it.
        waitUntil(() -> !use.events.isEmpty());
        EventBus.getDefault().unregister(use);
        // One swipe gives exactly one use event.
        assertEquals(1, use.events.size());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.usedLayout).getVisibility());
        // shown as a used coupon shows on load: no second swipe can use it again
        assertEquals(View.GONE, useLayout.getVisibility());

        // stored in the coupon file: a fresh manager (as after a restart) reads it back
        YLCoupon coupon = new YLCouponManager(RuntimeEnvironment.getApplication()).getCoupon("urn:app:coupon:1");
        assertTrue(coupon.isUsed());
        // not consumable: usable again 12 hours after its use
        coupon.setLastusedDate(System.currentTimeMillis() - 13L * 60 * 60 * 1000);
        coupon.setConsumable(0);
        // A fresh manager no longer reports the coupon as used.
        assertFalse(new YLCouponManager(RuntimeEnvironment.getApplication()).getCoupon("urn:app:coupon:1").isUsed());
    }

}
