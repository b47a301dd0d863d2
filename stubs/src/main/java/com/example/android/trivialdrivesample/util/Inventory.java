/*
 * Stand-in for the trivialdrive billing helper's inventory (not served by any registry): the owned purchases
 * by sku.
 */
package com.example.android.trivialdrivesample.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class Inventory {
    public final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
