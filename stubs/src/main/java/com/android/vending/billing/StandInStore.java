/*
 * Stand-in for an app store's billing service (a store is not rebuilt). It answers for both billing interfaces.
 * It is unpaid: a purchase ends as the user's cancel (response 1) and nothing is owned. Only a test's own call to
 * setPaid(true) changes that: then the buy intent carries the purchase that the store's purchase screen hands
 * back as its result (response 0, the purchase data JSON), and the item is owned from then on.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.valvilio.appmarket.billing.IInRakutenCheckoutService;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInStore extends Binder implements IInAppBillingService, IInRakutenCheckoutService {
    private static boolean paid;
    /** sku to purchase data JSON */
    private static final Map<String, String> owned = new LinkedHashMap<>();

    private final Context context;

    public StandInStore(Context context) {
        this.context = context;
    }

    /** For tests only: true makes purchases go through; false makes the store unpaid again and owns nothing. */
    public static synchronized void setPaid(boolean isPaid) {
        paid = isPaid;
        if (!isPaid) owned.clear();
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        if (!paid) {
            bundle.putInt("RESPONSE_CODE", 1);
            return bundle;
        }
        String data;
        try {
            data = new JSONObject().put("orderId", "order-" + (owned.size() + 1)).put("packageName", packageName)
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", developerPayload).put("purchaseToken", "token-" + sku).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        owned.put(sku, data);
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "");
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen, PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if ("inapp".equals(type)) {
            for (Map.Entry<String, String> entry : owned.entrySet()) {
                skus.add(entry.getKey());
                data.add(entry.getValue());
                signatures.add("");
            }
        }
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return 0;
    }
}
