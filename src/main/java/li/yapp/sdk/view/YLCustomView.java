/*
 * Most helpers read a key from the application's config through color and fall back to a fixed
 * light-theme colour, so a missing or malformed entry still styles the view. Some parts, such as
 * the border stroke and section backgrounds, take their colour from app resources instead. The
 * icon helpers set a tint first and then load the image from a resource or, through Glide, from a
 * URL.
 */
package li.yapp.sdk.view;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ImageViewCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import li.yapp.sdk.R;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.model.YLRouteitem;
import li.yapp.sdk.module.GlideApp;

/**
 * Styles the app's views with the colours of the tab bar feed (YLApplication.getConfig), falling
 * back to a light theme.
 */
public class YLCustomView {
    /**
     * Fallback colours in Color.parseColor's #rrggbb form, used when the config has no usable
     * value.
     */
    private static final String BACKGROUND = "#ffffff";
    private static final String CELL_TEXT = "#212121";
    private static final String ACCESSORY_TEXT = "#757575";
    private static final String BORDER = "#e0e0e0";
    private static final String TAB_TEXT = "#c0c0c0";
    private static final String TAB_SELECTED = "#007aff";

    /** The config colour of the key, else the fallback. */
    static int color(Activity activity, String key, String fallback) {
        String value = ((YLApplication) activity.getApplication()).getConfig(key);
        // A null or empty value takes the fallback. A value Color.parseColor rejects, such as
        // "abc" without a leading #, throws IllegalArgumentException and takes the fallback too.
        try {
            return Color.parseColor(value == null || value.isEmpty() ? fallback : value);
        } catch (IllegalArgumentException e) {
            // This second parse is not caught, so any fallback a caller passes must itself parse.
            return Color.parseColor(fallback);
        }
    }

    public static void customActivityView(Activity activity) {
        View content = activity.findViewById(R.id.content);
        // A layout without R.id.content is left unstyled.
        if (content != null) {
            content.setBackgroundColor(color(activity, "background-color", BACKGROUND));
        }
    }

    public static void customFragmentView(Fragment fragment, View view) {
        // A fragment not attached to an activity has no application to read the config from, so
        // its view is left as it is.
        if (fragment.getActivity() != null) {
            view.setBackgroundColor(color(fragment.getActivity(), "background-color", BACKGROUND));
        }
    }

    /**
     * The cell text colour also tints list icons, music icons and wired buttons, so this one key
     * changes all of them.
     */
    public static int listViewCellTextColor(Activity activity) {
        return color(activity, "tableviewcell-text-color", CELL_TEXT);
    }

    public static void customListViewCell(Activity activity, View cell) {
        cell.setBackgroundColor(color(activity, "tableviewcell-background-color", BACKGROUND));
    }

    public static void customListViewCellText(Activity activity, TextView text) {
        text.setTextColor(listViewCellTextColor(activity));
    }

    /** A border line between parts of a cell. */
    public static void customListViewCellAccesoryText(Activity activity, TextView text) {
        text.setTextColor(color(activity, "tableviewcell-accessorytext-color", ACCESSORY_TEXT));
    }

    public static void customListViewCellDetailText(Activity activity, TextView text) {
        text.setTextColor(color(activity, "tableviewcell-detailtext-color", ACCESSORY_TEXT));
    }

    public static void customListIconColor(Activity activity, ImageView icon, YLRouteitem item) {
        tintedIcon(icon, item, ColorStateList.valueOf(listViewCellTextColor(activity)));
    }

    /** The tab's icon, in the tab bar's title colours (the selected one while selected). */
    public static void customTabIconColor(Activity activity, ImageView icon, YLRouteitem tab) {
        // ColorStateList picks the first state set the view matches. The selected entry must
        // therefore come before the empty set, which matches every state. The icon view's selected
        // state then switches it between the two config colours.
        tintedIcon(icon, tab, new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}},
                new int[]{color(activity, "tabbar-selected-image-title-color", TAB_SELECTED),
                        color(activity, "tabbar-title-color", TAB_TEXT)}));
    }

    private static void tintedIcon(ImageView icon, YLRouteitem item, ColorStateList tint) {
        ImageViewCompat.setImageTintList(icon, tint);
        // A nonzero drawable resource wins over the URL; with neither, the view keeps whatever
        // image it had, now with the new tint.
        if (item.icon != 0) {
            icon.setImageResource(item.icon);
        } else if (item.icon_url != null && !item.icon_url.isEmpty()) {
            // Glide loads asynchronously and replaces an earlier request on the same view, so a
            // reused icon view ends on the latest URL.
            GlideApp.with(icon.getContext()).load(item.icon_url).into(icon);
        }
    }

    public static void customContentTabLayout(Activity activity, LinearLayout tabLayout) {
        tabLayout.setBackgroundColor(color(activity, "tableviewcell-background-color", BACKGROUND));
    }

    /** A content tab; the last one has no divider on its right. */
    public static void customContentTab(Activity activity, Button button, int width, boolean isLast) {
        // A tab can grow past width for longer text but never shrinks below it.
        button.setMinimumWidth(width);
        button.setBackgroundResource(isLast ? R.drawable.content_tab_last : R.drawable.content_tab);
    }

    /** A block of a screen on the cell background, with a thin border. */
    public static void customBackgroundBorder(Activity activity, View view) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color(activity, "tableviewcell-background-color", BACKGROUND));
        // The stroke is 1 pixel in a resource colour, not one taken from the config.
        background.setStroke(1, ContextCompat.getColor(activity, R.color.shop_border));
        view.setBackground(background);
    }

    public static void customListViewSection(Activity activity, View section) {
        section.setBackgroundColor(ContextCompat.getColor(activity, R.color.shop_section_background));
    }

    /** An outlined button in the cell text colour, with the icon at the URL on its left when one is given. */
    public static void customWiredButtonWithIconUrl(Activity activity, Button button, String iconUrl) {
        int textColor = listViewCellTextColor(activity);
        GradientDrawable outline = new GradientDrawable();
        // GradientDrawable stroke widths are pixels, so the outline is 2 px whatever the screen
        // density.
        outline.setStroke(2, textColor);
        button.setBackground(outline);
        button.setTextColor(textColor);
        if (iconUrl == null || iconUrl.isEmpty()) {
            // Clearing the compound drawables keeps a reused button from showing an earlier icon.
            button.setCompoundDrawables(null, null, null, null);
            return;
        }
        // The icon arrives later and is set with its intrinsic bounds, so it shows at the size
        // Glide decoded it.
        GlideApp.with(activity).load(iconUrl).into(new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable icon, Transition<? super Drawable> transition) {
                button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }
        });
    }

    /** The cells of a photo grid row take the screen background. */
    public static void customCollectionView(Activity activity, ImageView[] cells) {
        for (ImageView cell : cells) {
            // Each cell goes through the single-view overload below.
            customCollectionView(activity, cell);
        }
    }

    public static void customCollectionView(Activity activity, View cell) {
        cell.setBackgroundColor(color(activity, "background-color", BACKGROUND));
    }

    /** The backdrop of an item's info panel: the cell background, a little see-through. */
    public static void customItemInfoView(Activity activity, View view) {
        // Keeps the configured RGB and forces alpha to 0xe0, 224 of 255 (about 88% opaque), so
        // white 0xffffffff becomes 0xe0ffffff. Any alpha in the config colour is dropped.
        view.setBackgroundColor((color(activity, "tableviewcell-background-color", BACKGROUND) & 0x00ffffff) | 0xe0000000);
    }

    public static void customImageWithColorOverlay(Activity activity, ImageButton button, int drawableRes, int color) {
        button.setImageResource(drawableRes);
        ImageViewCompat.setImageTintList(button, ColorStateList.valueOf(color));
    }

    /** A disabled button can't be pressed and shows faded. */
    public static void setButtonEnabled(ImageButton button, boolean enabled) {
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1.0f : 0.3f);
    }

    /** A music icon in the cell text colour. */
    public static void customMusicIconColor(Activity activity, ImageView icon, int drawableRes) {
        icon.setImageResource(drawableRes);
        ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(listViewCellTextColor(activity)));
    }

    /** A list on the cell background. */
    public static void customListView(YLApplication application, ListView list) {
        // Reads the config directly rather than through color, and takes the fallback for an empty
        // or unparseable value.
        String value = application.getConfig("tableviewcell-background-color");
        try {
            list.setBackgroundColor(Color.parseColor(value.isEmpty() ? BACKGROUND : value));
        } catch (IllegalArgumentException e) {
            list.setBackgroundColor(Color.parseColor(BACKGROUND));
        }
    }
}
