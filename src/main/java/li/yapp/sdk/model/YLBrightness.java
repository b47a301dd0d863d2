package li.yapp.sdk.model;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Screen brightness of a window: a level of 0 to 100, or RESET for the system setting.
 */
public class YLBrightness {
    public static final int BRIGHTNESS_RESET = -1;
    public static final int BRIGHTNESS_HIGH = 100;

    public static void switchBrightness(Activity activity, int level) {
        if (activity == null) return;
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        attributes.screenBrightness = level < 0
                ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                : Math.min(level, BRIGHTNESS_HIGH) / (float) BRIGHTNESS_HIGH;
        activity.getWindow().setAttributes(attributes);
    }
}
