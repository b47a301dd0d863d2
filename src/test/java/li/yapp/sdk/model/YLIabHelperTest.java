/*
 * Tests the in-app billing helper against store billing services registered on the shadow package
 * manager. Each test starts from an unpaid StandInStore with the sample app launched. installStore
 * registers a billing service component with an action filter and binds it to a StandInStore, so
 * setup, queries and purchases reach that store. The helper's calls return observables, which run
 * collects into their values followed by "done" or the error. Purchase flows open a store screen
 * for result, which answerPurchaseScreen answers. The tests cover a missing store, unpaid and paid
 * answers, the payload and sku checks, and the store chosen from a requested permission.
 */
package li.yapp.sdk.model;

import static li.yapp.sdk.HostRunner.follow;
import static li.yapp.sdk.HostRunner.launch;
import static li.yapp.sdk.HostRunner.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;

import com.android.vending.billing.StandInStore;
import com.example.android.trivialdrivesample.util.IabResult;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import li.yapp.sdk.HostRunner;
import li.yapp.sdk.config.YLActivationCodeManager;
import li.yapp.sdk.view.YLSupportFragmentActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class YLIabHelperTest {
    /**
     * A start link that switches the running app to another activation code; the test shows the
     * switch goes through only after a purchase.
     */
    private static final String SWITCH = "native:/start?code=sampleapp2";

    @Rule
    public final HostRunner.Server server = new HostRunner.Server();

    private final Application app = RuntimeEnvironment.getApplication();
    private YLSupportFragmentActivity main;

    @Before
    public void startTheSampleApp() {
        // The paid flag is static, so it is reset before every test; otherwise a paid state from
        // an earlier test would carry over.
        StandInStore.setPaid(false);
        HostRunner.activate("sampleapp");
        main = (YLSupportFragmentActivity) follow(launch(new Intent()));
    }

    /** Puts a store's billing service on the device, as a device with that store app has. */
    private void installStore(String packageName, String action) {
        // The service is named after its package, and binding to that component is answered by a
        // new StandInStore.
        ComponentName service = new ComponentName(packageName, packageName + ".BillingService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        // The action filter lets an intent with the store's bind action resolve to this service.
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(action));
        shadowOf(app).setComponentNameAndServiceForBindService(service, new StandInStore(app));
    }

    private void installGooglePlay() {
        installStore("com.android.vending", "com.android.vending.billing.InAppBillingService.BIND");
    }

    /** The values, then "done" or the error. */
    private static List<Object> run(Observable<?> observable) {
        List<Object> out = new ArrayList<>();
        // Values and the error land in one list, and completion appends the string "done", so a
        // list ends either in "done" or in a Throwable.
        observable.subscribe(out::add, out::add, () -> out.add("done"));
        // The wait ends on either terminal event: completion, or an error as the last item.
        waitUntil(() -> out.contains("done") || (!out.isEmpty() && out.get(out.size() - 1) instanceof Throwable));
        return out;
    }

    /** Answers the store's purchase screen, which the activity has opened, with this purchase data. */
    private static void answerPurchaseScreen(Activity activity, String purchaseData) {
        ShadowActivity.IntentForResult screen;
        // Screens started for result without INAPP_PURCHASE_DATA are skipped until the purchase
        // screen is found.
        do {
            waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
            screen = shadowOf(activity).getNextStartedActivityForResult();
        } while (!screen.intent.hasExtra("INAPP_PURCHASE_DATA"));
        // The result copies every extra of the screen's intent, so with null the store's own
        // purchase data is answered back, and otherwise the given data replaces it.
        Intent result = new Intent().putExtras(screen.intent);
        if (purchaseData != null) result.putExtra("INAPP_PURCHASE_DATA", purchaseData);
        // Delivers RESULT_OK to the activity as if the store screen had finished.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, result);
    }

    private String code() {
        return YLActivationCodeManager.getInstance(app).getActivationCode();
    }

    @Test
    public void withNoStoreOnTheDeviceSetupGivesTheConnectionError() {
        // With no billing service registered, the first emission is the connection error rather
        // than a value.
        assertTrue(run(new YLIabHelper(main).isPurchased(main, "app.sampleapp2")).get(0) instanceof YLIabHelper.ConnectionError);
    }

    @Test
    public void theStandInStoreAnswersUnpaid() {
        installGooglePlay();
        // Unpaid, isPurchased emits false and then completes, while buy and check complete without
        // emitting anything.
        assertEquals(Arrays.asList(false, "done"), run(new YLIabHelper(main).isPurchased(main, "app.sampleapp2")));
        assertEquals(Arrays.asList("done"), run(new YLIabHelper(main).buy("app.sampleapp2")));
        assertEquals(Arrays.asList("done"), run(new YLIabHelper(main).check()));
    }

    @Test
    public void aSwitchToAnAppThatNeedsAPurchaseGoesAheadOnlyOnceBought() {
        installGooglePlay();
        // While the store answers unpaid, following the switch leaves the activation code at
        // sampleapp.
        follow(launch(new Intent(Intent.ACTION_VIEW, Uri.parse(SWITCH))));
        assertEquals("sampleapp", code());

        StandInStore.setPaid(true);
        // Once paid, the switch opens the purchase screen from the splash activity. Answering with
        // null keeps the store's own data, and following the splash then lands on the new code.
        Activity splash = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(SWITCH)));
        answerPurchaseScreen(splash, null);
        follow(splash);
        assertEquals("sampleapp2", code());

        // restore finds the bought sku, while an unknown id still emits a Product, but with
        // success false, before completing.
        YLIabHelper.Product restored = (YLIabHelper.Product) run(new YLIabHelper(main).restore("app.sampleapp2")).get(0);
        assertTrue(restored.success);
        assertEquals(Arrays.asList(false, "done"), Arrays.asList(((YLIabHelper.Product) run(new YLIabHelper(main).restore("other")).get(0)).success, "done"));
        // check emits one Product for the owned sku and then "done", hence the size of 2.
        List<Object> owned = run(new YLIabHelper(main).check());
        assertEquals(2, owned.size());
        assertEquals("app.sampleapp2", ((YLIabHelper.Product) owned.get(0)).id);
    }

    @Test
    public void aPurchaseCountsOnlyWithThePayloadAndTheSkuThatWereAskedFor() {
        installGooglePlay();
        StandInStore.setPaid(true);
        List<Object> out = new ArrayList<>();
        // Subscribed without a completion handler, so only a value or an error ends the wait.
        new YLIabHelper(main).buy("first").subscribe(out::add, out::add);
        // The product matches but the developer payload differs, which yields a PayloadError.
        answerPurchaseScreen(main, "{\"productId\":\"first\",\"developerPayload\":\"another\"}");
        waitUntil(() -> !out.isEmpty());
        assertTrue(out.get(0) instanceof YLIabHelper.PayloadError);

        out.clear();
        new YLIabHelper(main).buy("second").subscribe(out::add, out::add);
        // The payload matches but the product is not the sku asked for, which yields an error with
        // the message PurchaseNotFound.
        answerPurchaseScreen(main, "{\"productId\":\"third\",\"developerPayload\":\"" + YLIabHelper.PAYLOAD + "\"}");
        waitUntil(() -> !out.isEmpty());
        assertEquals("PurchaseNotFound", ((Exception) out.get(0)).getMessage());
    }

    @Test
    public void withTheSecondStoresPermissionItsHelperIsUsedAndAStoreAppWithAnotherCertificateIsRefused() {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // Declaring the second store's bind permission in the app's package info makes the helper
        // pick that store's IabHelper class.
        packages.getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions =
                new String[] {"jp.co.valvilio.appmarket.billing.BIND"};
        YLIabHelper helper = new YLIabHelper(main);
        assertTrue(helper.mHelper instanceof jp.co.valvilio.appmarket.billing.util.IabHelper);

        PackageInfo market = new PackageInfo();
        market.packageName = "jp.co.valvilio.appmarket";
        // The store app is installed with a certificate that setup refuses, as the result below
        // shows.
        market.signatures = new Signature[] {new Signature("0102030405")};
        packages.installPackage(market);
        installStore("jp.co.valvilio.appmarket", "jp.co.valvilio.appmarket.billing.BIND");
        List<IabResult> results = new ArrayList<>();
        // The result is read right after startSetup, so the refusal arrives before the call
        // returns.
        helper.mHelper.startSetup(results::add);
        assertEquals(100, results.get(0).getResponse());
        assertTrue(results.get(0).getMessage().contains("not properly installed"));
    }
}
