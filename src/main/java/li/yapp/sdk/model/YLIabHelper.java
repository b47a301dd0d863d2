/*
 * Wraps an in-app billing helper in RxJava Observables for buying, subscribing, restoring and
 * checking purchases. Each public flow hands the shared mHelper to the activity, then returns an
 * Observable whose subscription sets up the helper and queries the inventory. For buy and
 * buySubscription, a flatMap then launches a purchase flow, which is skipped when the inventory
 * already shows the product as owned. Listeners turn the helper's callbacks into emitter events: a
 * Product or Inventory on success, an empty completion on two specific response codes, and typed
 * exceptions otherwise, with purchases accepted only when their developer payload equals PAYLOAD
 * and their SKU matches the requested id.
 */
package li.yapp.sdk.model;

import android.app.Activity;
import android.content.Context;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Function;

import java.util.ArrayList;

import li.yapp.sdk.R;
import li.yapp.sdk.util.YLIabUtil;
import li.yapp.sdk.view.YLSupportFragmentActivity;

public class YLIabHelper {
    private static final String   TAG         = "YLIabHelper";
    /**
     * Developer payload sent with every purchase launched here and compared against each returned
     * or owned purchase; a mismatch makes the purchase count as not bought or raises PayloadError.
     */
    static final         String   PAYLOAD     = "adgfhiapduhfpi";
    static final         int      RC_REQUEST  = 10001;

    /**
     * Passed to mHelper.enableDebugLogging by buy, buySubscription, restore and check, so it must
     * be set before calling them to take effect.
     */
    boolean                  debug     = false;
    /**
     * Shared by every flow and by all nested subscribers; it is set in the constructor and nulled
     * by close, so no flow may be started after close.
     */
    IabHelper                mHelper;
    YLSupportFragmentActivity activity;


    public YLIabHelper(YLSupportFragmentActivity activity) {
        this.activity = activity;

        // Picks the helper implementation: when the app holds the named billing bind permission, a
        // helper from another billing package (assignable to IabHelper) is used, otherwise the
        // standard one; both get the same public key resource.
        if (YLIabUtil.hasPermission(activity, "jp.co.valvilio.appmarket.billing.BIND")) {
            mHelper = new jp.co.valvilio.appmarket.billing.util.IabHelper(activity, activity.getString(R.string.base64_encoded_public_key));
        } else {
            mHelper = new IabHelper(activity, activity.getString(R.string.base64_encoded_public_key));
        }
    }


    /**
     * The null check makes a second close call do nothing.
     */
    public void close() {
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }


    /**
     * Emits the product once. If the inventory shows it owned with the right payload,
     * DoBuySubscribe passes it straight through with success true. Otherwise it launches the
     * one-time purchase flow and emits the product with success true when the flow reports the
     * matching SKU. When setup, the query or the purchase ends on the tolerated codes, the stream
     * completes with no value.
     */
    public Observable<Product> buy(String productId) {

        final Product product = new Product(productId);

        activity.addInAppBillingHelper(mHelper);

        mHelper.enableDebugLogging(debug);

        // The Product reaching the flatMap is the same object created above, already marked by
        // GotInventoryListener.
        return Observable.create(new AlreadyBoughtSubscribe(mHelper, activity, product))
                .flatMap(new Function<Product, Observable<Product>>() {
                    @Override
                    public Observable<Product> apply(Product product) throws Exception {
                        return Observable.create(new DoBuySubscribe(mHelper, activity, product));
                    }
                });
    }


    /**
     * Same sequence as buy, but the second step launches the subscription purchase flow instead of
     * the one-time flow.
     */
    public Observable<Product> buySubscription(String productId) {

        final Product product = new Product(productId);

        activity.addInAppBillingHelper(mHelper);

        mHelper.enableDebugLogging(debug);

        return Observable.create(new AlreadyBoughtSubscribe(mHelper, activity, product))
                .flatMap(new Function<Product, Observable<Product>>() {
                    @Override
                    public Observable<Product> apply(Product product) throws Exception {
                        return Observable.create(new DoSubscriptionSubscribe(mHelper, activity, product));
                    }
                });
    }


    /**
     * Only checks ownership: emits the product with success reflecting the inventory and never
     * launches a purchase.
     */
    public Observable<Product> restore(String productId) {
        final Product product = new Product(productId);

        activity.addInAppBillingHelper(mHelper);

        mHelper.enableDebugLogging(debug);

        return Observable.create(new AlreadyBoughtSubscribe(mHelper, activity, product));
    }


    /**
     * With a null product, GotInventoryListener emits one Product per owned SKU; for example, an
     * inventory holding "a" with PAYLOAD and "b" with another payload yields a (success true),
     * then b (success false), then completion.
     */
    public Observable<Product> check() {

        activity.addInAppBillingHelper(mHelper);

        mHelper.enableDebugLogging(debug);

        return Observable.just(true)
                .flatMap(new Function<Boolean, Observable<Product>>() {
                    @Override
                    public Observable<Product> apply(Boolean aBoolean) throws Exception {
                        return Observable.create(new AlreadyBoughtSubscribe(mHelper, activity, null));
                    }
                });
    }


    /**
     * Uses the activity passed in, not the field, and never calls mHelper.enableDebugLogging(debug), unlike the
     * other flows.
     */
    public Observable<Boolean> isPurchased(final YLSupportFragmentActivity activity, final String id) {

        activity.addInAppBillingHelper(mHelper);

        return Observable.create(new AlreadyBoughtSubscribe2(activity, mHelper))
                .map(new Function<Inventory, Boolean>() {
                    @Override
                    public Boolean apply(Inventory inventory) throws Exception {
                        // On the tolerated codes AlreadyBoughtSubscribe2 completes without
                        // emitting, so this map never runs and subscribers receive no value rather
                        // than false.
                        Boolean isPurse = false;
                        if (inventory != null) {
                            isPurse = inventory.mPurchaseMap
                                    .containsKey(id);
                        }
                        return isPurse;
                    }
                });
    }


    /**
     * Launches a one-time purchase for id and maps the final IabResult to a Boolean.
     * PurchaseFinishedListener2 emits the failing result for the tolerated codes, so those end as
     * false instead of as an error or an empty stream, unlike buy.
     */
    public Observable<Boolean> purshase(final YLSupportFragmentActivity activity, final String id) {
        activity.addInAppBillingHelper(mHelper);
        return Observable.create(new ObservableOnSubscribe<IabResult>() {
            @Override
            public void subscribe(ObservableEmitter<IabResult> e) throws Exception {
                // The flow starts on subscription, so each subscriber launches its own purchase.
                mHelper.launchPurchaseFlow(activity, id, "inapp", new PurchaseFinishedListener2(activity, id, e), PAYLOAD);
            }
        }).map(new Function<IabResult, Boolean>() {
            @Override
            public Boolean apply(IabResult iabResult) throws Exception {
                return iabResult.isSuccess();
            }
        });
    }


    public Observable<Product> consume() {
        return null;
    }


    /**
     * Counterpart of PurchaseFinishedListener used by purshase; it emits the raw IabResult instead
     * of a Product.
     */
    private static class PurchaseFinishedListener2 implements IabHelper.OnIabPurchaseFinishedListener {
        Context context;
        String id;
        ObservableEmitter<IabResult> emitter;


        public PurchaseFinishedListener2(Context context, String id, ObservableEmitter<IabResult> emitter) {
            this.context = context;
            this.id = id;
            this.emitter = emitter;
        }


        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                // 応答コード 1 と -1005 の時はエラーにせず完了する
                if (result.getResponse() == -1005 || result.getResponse() == 1) {
                    emitter.onNext(result);
                    emitter.onComplete();
                    return;
                }
                emitter.onError(new Exception("PurchacesFinishResult:" + result));
                return;
            }

            // Checked before the SKU, so a purchase with a different payload errors even when its
            // SKU matches.
            if (!purchase.getDeveloperPayload().equals(PAYLOAD)) {
                emitter.onError(new PayloadError());
                return;
            }

            if (purchase.getSku().equals(id)) {
                emitter.onNext(result);
                emitter.onComplete();
                return;
            }

            // Reached when the payload matches but the SKU differs from id.
            emitter.onError(new Exception("PurchaseNotFound"));
            return;

        }
    }


    /**
     * Sets up the helper and emits the whole Inventory, for callers that inspect it themselves as
     * isPurchased does.
     */
    public static class AlreadyBoughtSubscribe2 implements ObservableOnSubscribe<Inventory> {
        Context context;
        IabHelper iabHelper;


        public AlreadyBoughtSubscribe2(Context context, IabHelper helper) {
            this.context = context;
            this.iabHelper = helper;
        }


        @Override
        public void subscribe(final ObservableEmitter<Inventory> emitter) {
            // The query is issued from inside the setup callback, so it runs only after setup has
            // reported success.
            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        // 応答コード 1 と -1005 の時はエラーにせず完了する
                        if (result.getResponse() == 1 || result.getResponse() == -1005) {
                            emitter.onComplete();
                            return;
                        }
                        emitter.onError(new ConnectionError());
                        return;
                    }

                    if (iabHelper == null) {
                        emitter.onError(new ConnectionError());
                        return;
                    }

                    iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            if (result.isFailure()) {
                                // 応答コード 1 と -1005 の時はエラーにせず完了する
                                if (result.getResponse() == -1005 || result.getResponse() == 1) {
                                    emitter.onComplete();
                                    return;
                                }
                                emitter.onError(new Exception("onQueryInventoryFinshed error"));
                                return;
                            }
                            emitter.onNext(inventory);
                            emitter.onComplete();
                        }
                    });

                }
            });
        }
    }


    /**
     * Shared by DoBuySubscribe and DoSubscriptionSubscribe; the Product it emits is the object
     * passed along the chain, marked success only on a payload and SKU match.
     */
    private static class PurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {
        Context context;
        Product product;
        ObservableEmitter<Product> emitter;


        public PurchaseFinishedListener(Context context, Product product, ObservableEmitter<Product> emitter) {
            this.context = context;
            this.product = product;
            this.emitter = emitter;
        }


        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                // 応答コード 1 と -1005 の時はエラーにせず完了する
                if (result.getResponse() == -1005 || result.getResponse() == 1) {
                    emitter.onComplete();
                    return;
                }
                // Carries the IabResult so subscribers can read the response code of the failure.
                emitter.onError(new PurchaceFinishResultError(result));
                return;
            }

            if (!purchase.getDeveloperPayload().equals(PAYLOAD)) {
                emitter.onError(new PayloadError());
                return;
            }

            if (purchase.getSku().equals(product.id)) {
                product.success = true;
                emitter.onNext(product);
                emitter.onComplete();
                return;
            }
            emitter.onError(new Exception("PurchaseNotFound"));
            return;

        }
    }


    /**
     * Turns an inventory into Product events for AlreadyBoughtSubscribe: for a given product it
     * sets success and emits that one object, and for a null product it emits a fresh Product for
     * each key in the purchase map.
     */
    private static class GotInventoryListener implements IabHelper.QueryInventoryFinishedListener {
        Context context;
        Product product;
        ObservableEmitter<Product> emitter;


        public GotInventoryListener(Context context, Product product, ObservableEmitter<Product> emitter) {
            this.context = context;
            this.product = product;
            this.emitter = emitter;
        }


        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                // 応答コード 1 と -1005 の時はエラーにせず完了する
                if (result.getResponse() == -1005 || result.getResponse() == 1) {
                    emitter.onComplete();
                    return;
                }
                emitter.onError(new QueryInventoryFinshedError());
                return;
            }

            if (product != null) {
                Purchase purchase = inventory.getPurchase(product.id);
                // Success is true only when a purchase exists and its payload equals PAYLOAD; a
                // missing purchase gives false and is still emitted, which is what lets buy go on
                // to launch the purchase.
                product.success = purchase != null && purchase.getDeveloperPayload().equals(PAYLOAD);
                emitter.onNext(product);
            } else {
                // Iterates a copy of the purchase map's keys; an empty map emits nothing before
                // completion.
                ArrayList<String> ids = new ArrayList<>(inventory.mPurchaseMap.keySet());
                for (String id : ids) {
                    Product product = new Product(id);
                    Purchase purchase = inventory.getPurchase(product.id);
                    product.success = purchase != null && purchase.getDeveloperPayload().equals(PAYLOAD);
                    emitter.onNext(product);
                }
            }

            emitter.onComplete();
        }
    }


    /**
     * Second step of buySubscription; receives the Product after the inventory check.
     */
    public static class DoSubscriptionSubscribe implements ObservableOnSubscribe<Product> {
        IabHelper iabHelper;
        Activity  activity;
        Product   product;


        public DoSubscriptionSubscribe(IabHelper iabHelper, Activity activity, Product product) {
            this.iabHelper = iabHelper;
            this.activity = activity;
            this.product = product;
        }


        @Override
        public void subscribe(ObservableEmitter<Product> emitter) {
            // 購入済みならそのまま通知する
            if (product.success) {
                emitter.onNext(product);
                emitter.onComplete();
                return;
            }

            PurchaseFinishedListener purchaseFinishedListener = new PurchaseFinishedListener(activity, product, emitter);
            // Reached only when the inventory showed no matching purchase; the listener then emits
            // the product or an error.
            iabHelper.launchSubscriptionPurchaseFlow(activity, product.id, purchaseFinishedListener, YLIabHelper.PAYLOAD);
        }
    }


    /**
     * Second step of buy; identical to DoSubscriptionSubscribe except that it launches a one-time
     * inapp purchase.
     */
    public static class DoBuySubscribe implements ObservableOnSubscribe<Product> {
        IabHelper iabHelper;
        Activity  activity;
        Product   product;


        public DoBuySubscribe(IabHelper iabHelper, Activity activity, Product product) {
            this.iabHelper = iabHelper;
            this.activity = activity;
            this.product = product;
        }


        @Override
        public void subscribe(ObservableEmitter<Product> emitter) {
            // 購入済みならそのまま通知する
            if (product.success) {
                emitter.onNext(product);
                emitter.onComplete();
                return;
            }

            PurchaseFinishedListener purchaseFinishedListener = new PurchaseFinishedListener(activity, product, emitter);
            iabHelper.launchPurchaseFlow(activity, product.id, "inapp", purchaseFinishedListener, YLIabHelper.PAYLOAD);
        }
    }


    /**
     * First step of buy, buySubscription, restore and check: sets up the helper, then hands the
     * inventory to GotInventoryListener with the given product, which is null for check.
     */
    public static class AlreadyBoughtSubscribe implements ObservableOnSubscribe<Product> {
        IabHelper iabHelper;
        Activity  activity;
        Product   product;


        public AlreadyBoughtSubscribe(IabHelper iabHelper, Activity activity, Product product) {
            this.iabHelper = iabHelper;
            this.activity = activity;
            this.product = product;
        }


        @Override
        public void subscribe(final ObservableEmitter<Product> emitter) {
            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        // 応答コード 1 と -1005 の時はエラーにせず完了する
                        if (result.getResponse() == 1 || result.getResponse() == -1005) {
                            emitter.onComplete();
                            return;
                        }
                        // Setup failures other than the tolerated codes raise ConnectionError,
                        // which subscribers can tell apart from the QueryInventoryFinshedError
                        // raised when the query fails.
                        emitter.onError(new ConnectionError());
                        return;
                    }

                    if (iabHelper == null) {
                        emitter.onError(new Exception("Connection Error"));
                        return;
                    }

                    GotInventoryListener gotInventoryListener = new GotInventoryListener(activity, product, emitter);
                    iabHelper.queryInventoryAsync(gotInventoryListener);

                }
            });
        }
    }


    /**
     * This and the next two exception types carry no message, so subscribers tell failures apart
     * by class.
     */
    public static class ConnectionError extends Exception {
    }


    public static class PayloadError extends Exception {
    }


    public static class QueryInventoryFinshedError extends Exception {
    }


    public static class PurchaceFinishResultError extends Exception {
        IabResult result;


        PurchaceFinishResultError(IabResult result) {
            this.result = result;
        }


        public IabResult getResult() {
            return result;
        }
    }


    /**
     * Mutable result passed along the chain: id is the SKU requested or found in the inventory,
     * and success is set by GotInventoryListener or PurchaseFinishedListener.
     */
    public static class Product {
        public boolean success;
        public String  id;


        public Product(String id) {
            this.id = id;
        }
    }
}
