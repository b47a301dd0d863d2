/*
 * Stand-in for the trivialdrive billing helper's purchase (not served by any registry): one purchase as the
 * store's purchase data JSON gives it.
 */
package com.example.android.trivialdrivesample.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String mSku;
    private final String mDeveloperPayload;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        mSku = json.getString("productId");
        mDeveloperPayload = json.optString("developerPayload");
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}
