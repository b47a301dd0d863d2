package li.yapp.sdk.util;

import static li.yapp.sdk.HostRunner.activate;
import static li.yapp.sdk.HostRunner.follow;
import static li.yapp.sdk.HostRunner.launch;
import static li.yapp.sdk.HostRunner.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import li.yapp.sdk.R;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.fragment.YLBaseFragment;
import li.yapp.sdk.view.YLSupportFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YLGPSCheckinTest {
    @Rule
    public final li.yapp.sdk.HostRunner.Server server = new li.yapp.sdk.HostRunner.Server();

    private Activity screen;
    private final LocationManager locationManager =
            (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);

    /** The web page screen, whose page has the check-in link. */
    @Before
    public void openTheWebPage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activate("sampleapp");
        Activity main = follow(launch(new Intent()));
        YLRouter.redirectToFakeEntry(main, ((YLSupportFragmentActivity) main).getRequestCacheObservable(), "native:/tab/custom/1");
        screen = follow(main);
    }

    @After
    public void resetRx() {
        RxJavaPlugins.reset();
    }

    /** Taps the page's check-in link, as the web view hands it to the screen. */
    private YLBaseFragment tapCheckin() {
        WebView web = (WebView) screen.findViewById(R.id.webview);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "native:/action/checkin");
        YLBaseFragment page = find(((YLSupportFragmentActivity) screen).getSupportFragmentManager().getFragments());
        waitUntil(() -> dialog(page, "YLGPSDialogFragment") != null);
        return page;
    }

    /** The innermost screen fragment that shows the web view. */
    private static YLBaseFragment find(List<Fragment> fragments) {
        for (Fragment f : fragments) {
            YLBaseFragment inner = find(f.getChildFragmentManager().getFragments());
            if (inner != null) return inner;
            if (f instanceof YLBaseFragment && f.getView() != null && f.getView().findViewById(R.id.webview) != null) return (YLBaseFragment) f;
        }
        return null;
    }

    private static Dialog dialog(YLBaseFragment page, String tag) {
        DialogFragment f = (DialogFragment) page.getChildFragmentManager().findFragmentByTag(tag);
        return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : f.getDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void fix(float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(35.6812);
        location.setLongitude(139.7671);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
    }

    @Test
    public void aFixSendsTheLocationAndAPickedShopChecksInAndOpensItsLink() throws Exception {
        // the shop's link leads to a screen of this build
        File answer = new File(server.data, "apps/sampleapp/api/action/checkin.json");
        Files.write(answer.toPath(), new String(Files.readAllBytes(answer.toPath()), "UTF-8").replace("shop_detail/2", "shop/1").getBytes("UTF-8"));
        YLBaseFragment page = tapCheckin();
        fix(20);
        waitUntil(() -> dialog(page, "YLShopListDialogFragment") != null);
        assertEquals(null, dialog(page, "YLGPSDialogFragment"));
        RecyclerView shops = (RecyclerView) dialog(page, "YLShopListDialogFragment").findViewById(R.id.shop_list);
        waitUntil(() -> shops.getChildCount() == 2);
        assertEquals("North Shop", ((TextView) shops.getChildAt(1).findViewById(R.id.title_text)).getText().toString());

        shops.getChildAt(1).performClick();
        waitUntil(() -> dialog(page, "YLCheckinDialogFragment") != null);
        Dialog checkin = dialog(page, "YLCheckinDialogFragment");
        assertEquals("North Shop", text(checkin, R.id.content_text));
        checkin.findViewById(R.id.get_stamp_button).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertTrue(next.getStringExtra("entry").contains("native:/tab/shop/1?checkin"));
    }

    @Test
    public void theErrorsShowTheirDialogs() throws Exception {
        // location off: a Settings button
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        YLBaseFragment page = tapCheckin();
        waitUntil(() -> dialog(page, "YLCheckinErrorDialogFragment") != null);
        Dialog error = dialog(page, "YLCheckinErrorDialogFragment");
        assertTrue(text(error, R.id.content_text).startsWith("位置情報取得に失敗しました"));
        error.findViewById(R.id.positive_button).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // no fix good enough in time
        TestScheduler time = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> time);
        tapCheckin();
        fix(800);
        time.advanceTimeBy(30, TimeUnit.SECONDS);
        waitUntil(() -> dialog(page, "YLCheckinErrorDialogFragment") != null && text(dialog(page, "YLCheckinErrorDialogFragment"), R.id.content_text).startsWith("位置情報の取得"));
        assertEquals(null, dialog(page, "YLGPSDialogFragment"));

        // a failed request
        File answer = new File(server.data, "apps/sampleapp/api/action/checkin.json");
        String shops = new String(Files.readAllBytes(answer.toPath()), "UTF-8");
        answer.delete();
        tapCheckin();
        fix(20);
        waitUntil(() -> dialog(page, "YLCheckinErrorDialogFragment") != null && text(dialog(page, "YLCheckinErrorDialogFragment"), R.id.content_text).startsWith("通信エラー"));

        // a shop with no link
        Files.write(answer.toPath(), shops.replaceAll(",\"transition\":\\{[^}]*\\}", "").getBytes("UTF-8"));
        tapCheckin();
        fix(20);
        waitUntil(() -> dialog(page, "YLShopListDialogFragment") != null);
        RecyclerView list = (RecyclerView) dialog(page, "YLShopListDialogFragment").findViewById(R.id.shop_list);
        waitUntil(() -> list.getChildCount() == 2);
        list.getChildAt(0).performClick();
        waitUntil(() -> dialog(page, "YLCheckinErrorDialogFragment") != null && text(dialog(page, "YLCheckinErrorDialogFragment"), R.id.content_text).startsWith("チェックインに失敗"));
    }
}
