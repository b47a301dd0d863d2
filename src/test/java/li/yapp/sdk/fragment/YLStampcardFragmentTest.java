/*
 * Robolectric tests that drive the stamp card screens against the local host server: viewing a
 * card, scanning QR codes into stamps, the prize dialogs that follow, the scrolling card list, and
 * the barcode reader's completion link and camera permission. Each test opens a route with
 * HostRunner and works through the views the screen builds. Scanning is staged by painting a QR
 * picture and publishing its path under CameraSource.IMAGE_PROPERTY, starting the reader activity
 * the screen asked for, and handing the reader's result back to the fragment by hand. Time-driven
 * steps such as the reload after a stamp are reached with waitWhileTimePasses, which advances the
 * main looper between checks.
 */
package li.yapp.sdk.fragment;

import static li.yapp.sdk.HostRunner.open;
import static li.yapp.sdk.HostRunner.texts;
import static li.yapp.sdk.HostRunner.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.GridView;

import com.google.android.gms.vision.CameraSource;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import li.yapp.sdk.HostRunner;
import li.yapp.sdk.R;
import li.yapp.sdk.YLBarcodeReaderActivity;
import li.yapp.sdk.config.YLActivationCodeManager;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.view.YLSupportFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class YLStampcardFragmentTest {
    /**
     * Prefix for codes the card accepts; it points at the server the rule below runs, so the QR
     * paths resolve against the test data.
     */
    static final String ORIGIN = "http://127.0.0.1:" + HostRunner.PORT;

    /**
     * Runs the host server for each test; the tests read its log, its data directory, and stop and
     * start it.
     */
    @Rule
    public final HostRunner.Server server = new HostRunner.Server();

    /**
     * Every route here belongs to the sample app, so its activation code is set before each test
     * opens a screen.
     */
    @Before
    public void activateTheSampleApp() {
        YLActivationCodeManager.getInstance(RuntimeEnvironment.getApplication()).setActivationCode("sampleapp");
    }

    /**
     * Drops the picture path set by pointTheCameraAt so the next test's camera starts without a
     * picture.
     */
    @After
    public void closeTheCamera() {
        System.clearProperty(CameraSource.IMAGE_PROPERTY);
    }

    /** Waits as time goes by on the main thread too (the card reloads a second after a stamp). */
    static void waitWhileTimePasses(java.util.function.BooleanSupplier condition) {
        waitUntil(() -> {
            // Each poll first advances the main looper by 100 ms of virtual time, so posts delayed
            // by a second run after about ten polls, which plain waiting would never reach.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T find(android.support.v4.app.FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            // A match that is not user-visible is not returned, so hidden pages of a pager are
            // skipped, but their children are still searched on the next line.
            if (type.isInstance(fragment) && fragment.getUserVisibleHint()) return (T) fragment;
            T inner = find(fragment.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    /**
     * Counts grid cells whose stamp image source is non-empty; a card with four cells, two of them
     * stamped, gives 2.
     */
    static int stamped(GridView grid) {
        int count = 0;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // An empty stamp source marks an unstamped cell, so this reads stamped state from the
            // adapter's data instead of from the drawn views.
            if (!((li.yapp.sdk.model.gson.fragmented.YLStampcardJSON.Entry) grid.getAdapter().getItem(i)).image.stamp._src.isEmpty()) count++;
        }
        return count;
    }

    /** The camera's picture: a QR code of the text. */
    static void pointTheCameraAt(String text) throws Exception {
        // The UTF-8 character-set hint lets codes with full-width letters be encoded as well as
        // plain ASCII ones.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200,
                java.util.Collections.singletonMap(com.google.zxing.EncodeHintType.CHARACTER_SET, "UTF-8"));
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++) {
            // Each dark module becomes an opaque black pixel and every other one opaque white,
            // giving a 200 by 200 picture matching the matrix one to one.
            for (int x = 0; x < 200; x++) bitmap.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
        }
        File file = File.createTempFile("camera", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Publishes the picture's path under the CameraSource property, which the After method
        // clears.
        System.setProperty(CameraSource.IMAGE_PROPERTY, file.getPath());
    }

    /** Taps the footer, lets the reader scan and hands its result back to the card. */
    static void scan(Activity screen, YLStampcardFragment card, String code) throws Exception {
        pointTheCameraAt(code);
        // Tapping the footer is what makes the card ask for the reader; the next line checks that
        // the activity it started is the barcode reader.
        screen.findViewById(R.id.footerContainer).performClick();
        Intent reader = shadowOf(screen).getNextStartedActivity();
        assertEquals(YLBarcodeReaderActivity.class.getName(), reader.getComponent().getClassName());
        // Camera permission is granted before the reader starts, so it scans at once without
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        Activity scanner = HostRunner.start(reader);
        waitUntil(scanner::isFinishing);
        // The test started the reader itself, so its result code and intent are handed to the card
        // directly, with request code 2.
        card.onActivityResult(2, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // the card comes back to the front after the reader
        HostRunner.pauseAndResume(screen);
    }

    @Test
    public void aStampCardShowsItsStampsHeaderAndFooter() {
        // Card 1 of the sample data has four cells, two already stamped, plus the header text, a
        // rewards label and the footer prompt.
        Activity screen = open("native:/tab/stampcard/1");
        GridView grid = (GridView) screen.findViewById(R.id.gridView);
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals(2, stamped(grid));
        assertTrue(texts(screen).containsAll(java.util.Arrays.asList("Collect four stamps for a free drink.", "Rewards", "Scan a code to get a stamp")));
    }

    /** Scans the sample code on the card and confirms: the last two cells, each with a prize, get their stamps. */
    static YLStampcardFragment stampTwoPrizes(Activity screen) throws Exception {
        // Stamping starts from the sample card: the code lies under the qr path, the confirm
        // dialog's positive button sends it, and the grid goes from two stamped cells to four.
        YLStampcardFragment card = find(((YLSupportFragmentActivity) screen).getSupportFragmentManager(), YLStampcardFragment.class);
        scan(screen, card, ORIGIN + "/qr/card1");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GridView grid = (GridView) screen.findViewById(R.id.gridView);
        // The stamps only show after the card reloads, which happens a second after the stamp, so
        // virtual time has to pass.
        waitWhileTimePasses(() -> stamped(grid) == 4);
        assertEquals(4, stamped(grid));
        return card;
    }

    static DialogFragment prizeDialog(YLStampcardFragment card) {
        // Null whenever no prize dialog is attached to the card's child manager, which the coupon
        // test uses to see the dialog close.
        return (DialogFragment) card.getChildFragmentManager().findFragmentByTag("YLFreeLayoutDialogFragment");
    }

    /** The prize page over the card, once it shows its title. */
    static Dialog prize(YLStampcardFragment card, String title) {
        // Waits until the dialog fragment exists, has built its Dialog, and that dialog's window
        // shows the title, so the caller gets the prize it named and not an earlier one.
        waitWhileTimePasses(() -> prizeDialog(card) != null && prizeDialog(card).getDialog() != null
                && texts(prizeDialog(card).getDialog().getWindow().getDecorView()).contains(title));
        assertTrue(prizeDialog(card).getDialog().isShowing());
        return prizeDialog(card).getDialog();
    }

    /** Taps a cell of the prize page: 0 links to the prize's coupon, 1 has no link. */
    static void tap(Dialog page, int cell) {
        ((ViewGroup) ((RecyclerView) page.findViewById(R.id.recyclerView)).getChildAt(cell)).getChildAt(0).performClick();
    }

    static Intent next(Activity screen) {
        // Peeking leaves the queued intent in place, so the following get returns the same started
        // activity.
        waitWhileTimePasses(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void aScannedCodeStampsTheCardAfterTheConfirmAndTheNewPrizesShowInTurn() throws Exception {
        Activity screen = open("native:/tab/stampcard/1");
        YLStampcardFragment card = stampTwoPrizes(screen);
        // Prize 1 is closed through its unlinked cell, after which prize 2 shows in turn; its cell
        // 0 opens the coupon detail for coupon 2.
        tap(prize(card, "You won prize 1"), 1);
        tap(prize(card, "You won prize 2"), 0);
        assertTrue(next(screen).getStringExtra("entry").contains("coupon_detail/2"));

        // back on the card after the coupon, it loads again
        long loads = cardLoads();
        HostRunner.pauseAndResume(screen);
        waitUntil(() -> cardLoads() > loads);
        assertTrue(cardLoads() > loads);
    }

    long cardLoads() {
        // Matches by prefix, so loads of the card with a query string count as well.
        return server.server.log().stream().filter(line -> line.startsWith("GET /api/tab/stampcard/1")).count();
    }

    @Test
    public void aPrizeWhoseCouponIsFollowedClosesAndTheNextShowsWhenTheCardIsBack() throws Exception {
        Activity screen = open("native:/tab/stampcard/1");
        YLStampcardFragment card = stampTwoPrizes(screen);
        // Following prize 1's coupon link closes that dialog; prize 2 waits and only appears once
        // the card is resumed.
        tap(prize(card, "You won prize 1"), 0);
        assertTrue(next(screen).getStringExtra("entry").contains("coupon_detail/1"));
        waitUntil(() -> prizeDialog(card) == null);
        assertNull(prizeDialog(card));

        HostRunner.pauseAndResume(screen);
        prize(card, "You won prize 2");
    }

    @Test
    public void aCodeOutsideTheQrPathOrNotHalfWidthIsInvalidAndAFailedStampSaysSo() throws Exception {
        Activity screen = open("native:/tab/stampcard/1");
        YLStampcardFragment card = find(((YLSupportFragmentActivity) screen).getSupportFragmentManager(), YLStampcardFragment.class);
        // A code whose path is outside the qr path is rejected with the invalid-code toast.
        scan(screen, card, ORIGIN + "/other/card1");
        assertEquals(screen.getString(R.string.invalid_code), ShadowToast.getTextOfLatestToast());
        // Resetting the toasts keeps the next assertion from passing on the toast the first scan
        // left behind.
        ShadowToast.reset();
        // Same qr path but with full-width letters, which is also rejected as invalid.
        scan(screen, card, ORIGIN + "/qr/ｃａｒｄ");
        assertEquals(screen.getString(R.string.invalid_code), ShadowToast.getTextOfLatestToast());

        // With the server stopped, a stamp request sent straight to the card, bypassing the
        // reader, fails and shows the stamp-error toast; the server is started again for the
        // rule's teardown.
        server.stop();
        card.requestStamp(screen, ORIGIN + "/qr/card1");
        waitUntil(() -> screen.getString(R.string.error_stamped).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(screen.getString(R.string.error_stamped), ShadowToast.getTextOfLatestToast());
        server.start();
    }

    @Test
    public void theCardListOpensOnTheNewestCardAndTellsOfANewOne() throws Exception {
        // The scrolling card list loads two cards and opens on index 1, the last one, showing card
        // 1's text.
        Activity screen = open("native:/tab/scroll_stampcard/1");
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) screen.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(texts(screen).contains("Collect four stamps for a free drink."));

        File list = new File(server.data, "apps/sampleapp/api/tab/scroll_stampcard/1.json");
        String json = new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8);
        // Rewrites the list feed in the server's data: one date string is replaced with a later
        // one and a third card entry is put first in the entry array, so the next load finds one
        // more card.
        Files.write(list.toPath(), json.replace("2018-06-01", "2018-07-01").replace("\"entry\":[", "\"entry\":[\n  {\"_href\":\"{origin}/api/tab/stampcard/2?card=3\",\"_type\":\"application/json\",\"confirmed\":true},").getBytes(StandardCharsets.UTF_8));
        HostRunner.pauseAndResume(screen);
        // Resuming reloads the list; once the pager holds three cards the screen has shown the
        // new-card toast.
        waitUntil(() -> pager.getAdapter().getCount() == 3);
        assertEquals(screen.getString(R.string.message_stampcard_added_new_card), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStampEventLinkStampsTheNewestCard() {
        // The stamp query parameter on the list route stamps the newest card, taking its four
        // cells from two stamped to four.
        Activity screen = open("native:/tab/scroll_stampcard/1?stamp=card1");
        GridView grid = (GridView) find(((YLSupportFragmentActivity) screen).getSupportFragmentManager(), YLStampcardFragment.class).getView().findViewById(R.id.gridView);
        // The grid's adapter is set only after the card loads, so it is checked for null before
        // reading counts.
        waitWhileTimePasses(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4 && stamped(grid) == 4);
        assertEquals(4, stamped(grid));
    }

    @Test
    public void theCodeReaderOpensTheCompletionLinkWithTheValue() throws Exception {
        // Both storage and camera are granted up front so the reader starts scanning without a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
        Activity screen = open("native:/tab/coupon/1");
        YLBaseFragment list = find(((YLSupportFragmentActivity) screen).getSupportFragmentManager(), YLCouponFragment.class);
        // The completion route is URL-encoded so its own colon and slashes stay inside the
        // completion parameter; the placeholder in it is meant to be replaced by the scanned
        // value.
        YLRouter.redirectToUrl(list, "native:/action/barcode?format=qr&completion=" + java.net.URLEncoder.encode("native:/tab/coupon_detail/##BARCODE_URL_REPLACEMENT##", "UTF-8"));
        pointTheCameraAt("2");
        Activity scanner = HostRunner.start(shadowOf(screen).getNextStartedActivity());
        waitUntil(scanner::isFinishing);
        // The scanned value 2 comes back to the coupon list, and after resuming it opens the
        // completion route with 2 in place of the placeholder.
        list.onActivityResult(2, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        HostRunner.pauseAndResume(screen);
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra("entry").contains("native:/tab/coupon_detail/2"));
    }

    @Test
    public void afterOneDenialTheCodeReaderAsksForTheCameraAgainAndThenScans() throws Exception {
        String camera = android.Manifest.permission.CAMERA;
        // Only storage is granted; the camera stays denied and its rationale flag is set, the
        // state a user is in after refusing once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(camera, true);
        Activity screen = open("native:/tab/coupon/1");
        YLRouter.redirectToUrl(find(((YLSupportFragmentActivity) screen).getSupportFragmentManager(), YLCouponFragment.class), "native:/action/barcode?format=qr");
        pointTheCameraAt("2");
        Activity scanner = HostRunner.start(shadowOf(screen).getNextStartedActivity());
        // Starting the reader makes it ask for the camera again rather than give up.
        assertEquals(camera, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(camera);
        // The grant is delivered to the reader with request code 2; pausing and resuming it then
        // lets it scan and finish with the code under its result extra.
        scanner.onRequestPermissionsResult(2, new String[]{camera}, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        HostRunner.pauseAndResume(scanner);
        waitUntil(scanner::isFinishing);
        assertEquals("2", shadowOf(scanner).getResultIntent().getStringExtra(YLBarcodeReaderActivity.INTENT_RESULT_BARCODE));
    }
}
