/*
 * Holds the billing permission names and service IDs for two billing services, and checks whether
 * this app's own manifest requests a given permission.
 */
package li.yapp.sdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class YLIabUtil {
    public final static String PERMISSION_GOOGLE_PLAY = "com.android.vending.BILLING";
    public final static String PERMISSION_RAKUTEN     = "jp.co.valvilio.appmarket.billing.BIND";

    public final static int SERVICE_GOOGLE_PLAY = 1;
    public final static int SERVICE_RAKUTEN = 2;

    final static String TAG = YLIabUtil.class.getSimpleName();

    /**
     * 指定したパーミッションが宣言されているか判定する
     */
    public static boolean hasPermission(Context context, String permission) {
        // Reads this package's requested permissions and compares each one by equality. A
        // NameNotFoundException is only printed, and the result is then false.
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            for (String x : packageInfo.requestedPermissions) {
                if (x.equals(permission)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }
}
