/* Stand-in for the Marketing Cloud SDK's analytic id list (the SDK is not served): ids joined by commas. */
package com.salesforce.marketingcloud.analytics;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public final class EtAnalyticIds {
    private EtAnalyticIds() {
    }

    public static String joinIds(List<EtAnalyticItem> items) {
        List<String> ids = new ArrayList<>();
        for (EtAnalyticItem item : items) ids.add(String.valueOf(item.id));
        return TextUtils.join(",", ids);
    }

    public static String[] splitIds(String ids) {
        return ids.split(",");
    }
}
