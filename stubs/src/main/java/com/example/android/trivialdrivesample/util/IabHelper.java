/*
 * Stand-in for the trivialdrive in-app billing helper (not served by any registry), written from its callers:
 * li.yapp.sdk.model.YLIabHelper, view.YLSupportFragmentActivity and the second store's subclass
 * jp.co.valvilio.appmarket.billing.util.IabHelper. It binds the store's billing service through
 * YLIabServiceDelegate, asks it for purchases and starts its purchase screen. The store's signing key is not to
 * be had, so purchase signatures are not verified here; the developer payload and sku checks are the callers'.
 */
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

import li.yapp.sdk.delegate.YLIabServiceDelegate;

import org.json.JSONException;

public class IabHelper {
    /** The request code of the store's purchase screen. */
    static final int RC_PURCHASE = 10001;

    protected boolean mDebugLog = false;
    protected boolean mSetupDone = false;
    protected boolean mDisposed = false;
    protected boolean mSubscriptionsSupported = false;
    protected Context mContext;
    protected ServiceConnection mServiceConn;
    protected YLIabServiceDelegate mService;
    protected OnIabPurchaseFinishedListener mPurchaseListener;
    private String mPurchasingItemType;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * The key is not kept; the sample helper stores it to check each purchase's signature.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mService = new YLIabServiceDelegate(mContext);
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /** Binds the store's billing service and checks that it supports in-app billing version 3. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                if (mService != null) mService.clearService();
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (mDisposed) return;
                mService.createWithService(service);
                String packageName = mContext.getPackageName();
                try {
                    int response = mService.isBillingSupported(3, packageName, "inapp");
                    if (response != 0) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    mSubscriptionsSupported = mService.isBillingSupported(3, packageName, "subs") == 0;
                    mSetupDone = true;
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(-1001, "RemoteException while setting up in-app billing."));
                    return;
                }
                listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
            }
        };
        Intent serviceIntent = mService.getServiceIntent();
        if (!mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } else {
            listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        mSetupDone = false;
        if (mServiceConn != null && mContext != null) {
            try {
                mContext.unbindService(mServiceConn);
            } catch (IllegalArgumentException e) {
                // not bound
            }
        }
        mDisposed = true;
        mContext = null;
        mServiceConn = null;
        if (mService != null) mService.clearService();
        mService = null;
        mPurchaseListener = null;
    }

    /** Reads the owned in-app items (and subscriptions, where supported) on a worker thread. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        // Results always come back on the main thread; the sample helper posts to a Handler made
        // on the calling thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                int response;
                try {
                    // Sku details are not fetched, unlike the sample, whose one-argument overload
                    // also queries them, so the inventory holds purchases only.
                    response = queryPurchases(inventory, "inapp");
                    if (response == 0 && mSubscriptionsSupported) response = queryPurchases(inventory, "subs");
                } catch (RemoteException e) {
                    response = -1001;
                } catch (JSONException e) {
                    response = -1002;
                }
                final IabResult result = new IabResult(response, response == 0 ? "Inventory refresh successful." : "Error refreshing inventory.");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mDisposed) listener.onQueryInventoryFinished(result, inventory);
                    }
                });
            }
        }).start();
    }

    private int queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException {
        // Only one page is read: no continuation token is sent or followed, whereas the sample
        // loops until INAPP_CONTINUATION_TOKEN comes back empty.
        Bundle owned = mService.getPurchases(3, mContext.getPackageName(), itemType, null);
        int response = owned.getInt("RESPONSE_CODE");
        if (response != 0) return response;
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        if (data == null || signatures == null) return -1002;
        for (int i = 0; i < data.size(); i++) {
            Purchase purchase = new Purchase(itemType, data.get(i), signatures.get(i));
            inventory.mPurchaseMap.put(purchase.getSku(), purchase);
        }
        return 0;
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, "subs", listener, extraData);
    }

    /** Opens the store's purchase screen; its result comes back through handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, OnIabPurchaseFinishedListener listener, String extraData) {
        // Nothing guards against another async operation in progress, which the sample helper
        // rejects with an IllegalStateException.
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        if ("subs".equals(itemType) && !mSubscriptionsSupported) {
            listener.onIabPurchaseFinished(new IabResult(-1009, "Subscriptions are not available."), null);
            return;
        }
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, itemType, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != 0) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            mPurchaseListener = listener;
            mPurchasingItemType = itemType;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), RC_PURCHASE, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(-1004, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(-1001, "Remote exception while starting purchase flow"), null);
        }
    }

    /** Hands the purchase screen's result to the purchase in progress; true when it was one. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_PURCHASE || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(-1002, "Null data in IAB result"), null);
            return true;
        }
        int response = data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        if (resultCode == Activity.RESULT_OK && response == 0) {
            // Only the purchase data is checked for null; the sample also answers -1008 when the
            // signature extra is missing, and -1003 when verification fails.
            if (purchaseData == null) {
                listener.onIabPurchaseFinished(new IabResult(-1008, "IAB returned null purchaseData"), null);
                return true;
            }
            try {
                Purchase purchase = new Purchase(mPurchasingItemType, purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"));
                listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(-1002, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchashing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(-1005, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(-1006, "Unknown purchase response."), null);
        }
        return true;
    }

    protected void checkNotDisposed() {
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    protected void logDebug(String msg) {
        if (mDebugLog) Log.d("IabHelper", msg);
    }
}
