/*
 * Builds the bar from views already in the activity's layout. draw colours them from the config,
 * wires the back and right buttons, and keeps the title view. setTitle and setTitleVisibility
 * change that title view later, and they do nothing until draw has found the bar.
 */
package li.yapp.sdk.view;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import li.yapp.sdk.R;
import li.yapp.sdk.YLFragmentActivity;
import li.yapp.sdk.YLMainActivity;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.model.gson.fragmented.YLTabbarJSON;

/**
 * The navigation bar of a screen (the "actionbar" layout in the screen's layout): the title, a
 * back button on screens above the main one, and the tab bar feed's right-hand button.
 */
public class YLActionBar {
    private final Activity activity;
    private final YLTabbarJSON tabbarJSON;
    private TextView title;

    public YLActionBar(Activity activity, YLTabbarJSON tabbarJSON) {
        this.activity = activity;
        this.tabbarJSON = tabbarJSON;
    }

    public void draw() {
        View bar = activity.findViewById(R.id.actionbar);
        // A layout without the bar leaves title null, so the later title calls stay no-ops.
        if (bar == null) return;
        bar.setBackgroundColor(YLCustomView.color(activity, "navigationbar-tint-color", "#f8f8f8"));

        title = (TextView) bar.findViewById(R.id.navigation_title);
        title.setTextColor(YLCustomView.color(activity, "navigationbar-title-color", "#212121"));
        // Only a YLFragmentActivity with a title of its own sets the text; otherwise the layout's
        // text stays.
        if (activity instanceof YLFragmentActivity && ((YLFragmentActivity) activity).getNavigationTitle() != null) {
            title.setText(((YLFragmentActivity) activity).getNavigationTitle());
        }

        Button back = (Button) bar.findViewById(R.id.navigation_back);
        back.setTextColor(YLCustomView.color(activity, "navigationbar-back-item-title-color", "#007aff"));
        back.setVisibility(activity instanceof YLMainActivity ? View.GONE : View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity's own back handling decides what going back means, the same as the
                // hardware key.
                activity.onBackPressed();
            }
        });

        final YLTabbarJSON.Entry rightEntry = tabbarJSON.getFirstRightButtonEntry();
        Button right = (Button) bar.findViewById(R.id.navigation_right);
        // Both a right entry and a YLSupportFragmentActivity are needed, since the click below
        // casts to it to get the request observable the router uses; otherwise the button is
        // hidden.
        if (rightEntry == null || !(activity instanceof YLSupportFragmentActivity)) {
            right.setVisibility(View.GONE);
            return;
        }
        right.setVisibility(View.VISIBLE);
        right.setText(rightEntry.title);
        // The right button reuses the back item's colour key, so both buttons match.
        right.setTextColor(YLCustomView.color(activity, "navigationbar-back-item-title-color", "#007aff"));
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YLRouter.redirectToActivity(activity,
                        ((YLSupportFragmentActivity) activity).getRequestCacheObservable(), rightEntry);
            }
        });
    }

    public void setTitle(String text) {
        if (title != null) {
            title.setText(text);
        }
    }

    public void setTitleVisibility(int visibility) {
        if (title != null) {
            title.setVisibility(visibility);
        }
    }
}
