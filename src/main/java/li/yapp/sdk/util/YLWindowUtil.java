package li.yapp.sdk.util;

import android.content.Context;
import android.content.res.Resources;

import li.yapp.sdk.application.YLApplication;

/**
 * Sizes of the window the screens draw in.
 */
public class YLWindowUtil {
    /** The heights of the action bar and the tab bar (layout actionbar, activity_main's tabbar). */
    private static final int ACTION_BAR_HEIGHT_DP = 48;
    private static final int TAB_BAR_HEIGHT_DP = 56;

    public static int getApplicationDisplayWidth(Context context) {
        return YLApplication.getDisplayWidth(context);
    }

    /** The display height less the status bar, the action bar and the tab bar. */
    public static int getContentsAreaHeight(Context context) {
        Resources resources = context.getResources();
        int statusBarHeight = 0;
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            statusBarHeight = resources.getDimensionPixelSize(id);
        }
        float density = YLApplication.getDensity(context);
        return YLApplication.getDisplayHeight(context) - statusBarHeight
                - (int) ((ACTION_BAR_HEIGHT_DP + TAB_BAR_HEIGHT_DP) * density);
    }
}
