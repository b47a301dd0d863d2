/*
 * Shows a dialog listing shops parsed from a JSON array string and reports the shop the user taps.
 * newInstance stores the title and JSON in the arguments; onCreateDialog sets up the window and
 * calls setupView, which parses the JSON with Gson into entries and hands them to a RecyclerView
 * adapter. The adapter tags each row view with its entry and gives every row one shared click
 * listener, which reads the tag back, passes the entry to the selection listener and dismisses. A
 * window-focus listener adjusts the list height against a maximum, and the cancel button only
 * dismisses.
 */
package li.yapp.sdk.fragment.checkin;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import li.yapp.sdk.R;
import li.yapp.sdk.model.gson.fragmented.YLGPSCheckinJSON;

public class YLShopListDialog extends DialogFragment {
    private static final String TAG = YLShopListDialog.class.getSimpleName();

    private final static String ARGS_TITLE = "ARGS_TITLE";
    private final static String ARGS_ENTRY_SHOP = "ARGS_ENTRY_SHOP";

    @Nullable
    private OnShopEntrySelectedListener shopEntrySelectedListener = null;

    /**
     * Expects shopEntryJson to be a JSON array of entries; null or empty text leads to a list with
     * no rows.
     */
    @NonNull
    public static final YLShopListDialog newInstance(@Nullable String title, @Nullable String shopEntryJson) {
        Bundle args = new Bundle();
        args.putString(ARGS_TITLE, title);
        args.putString(ARGS_ENTRY_SHOP, shopEntryJson);

        YLShopListDialog fragment = new YLShopListDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        // Without an activity, or below without a window, the default dialog is returned and no
        // list is built.
        if (activity == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        Dialog dialog = new Dialog(activity);
        Window window = dialog.getWindow();
        if (window == null) {
            return super.onCreateDialog(savedInstanceState);
        }

        dialog.setCanceledOnTouchOutside(false);

        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        dialog.setContentView(R.layout.dialog_shop_list);

        setupView(dialog);

        return dialog;
    }

    private void setupView(@NonNull Dialog dialog) {
        Bundle args = getArguments();
        String title = "";
        String shopEntryJson = "";
        if (args != null) {
            title = args.getString(ARGS_TITLE, "");
            shopEntryJson = args.getString(ARGS_ENTRY_SHOP, "");
        }

        TextView contentText = (TextView) dialog.findViewById(R.id.content_text);
        RecyclerView shopList = (RecyclerView) dialog.findViewById(R.id.shop_list);
        Button cancelButton = (Button) dialog.findViewById(R.id.cancel_button);
        contentText.setText(title);

        // The anonymous TypeToken subclass captures the generic List of Entry type, which a class
        // literal cannot express.
        Type entryListType = new TypeToken<List<YLGPSCheckinJSON.Entry>>(){}.getType();
        // Gson returns null for empty text, which the adapter shows as zero rows; malformed JSON
        // throws a JsonSyntaxException here, inside onCreateDialog.
        List<YLGPSCheckinJSON.Entry> shopEntries = new Gson().fromJson(shopEntryJson, entryListType);

        shopList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        ShopListAdapter shopListAdapter = new ShopListAdapter(shopEntries, shopEntryClickListener);
        shopList.setAdapter(shopListAdapter);
        // Height adjustment waits for a window focus change, by which time the list has been laid
        // out and its height is known.
        shopList.getViewTreeObserver().addOnWindowFocusChangeListener(windowFocusChangeListener);

        cancelButton.setOnClickListener(cancelClickListener);
    }

    @Nullable
    private View.OnClickListener shopEntryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag comes from onBindViewHolder; a view whose tag is not an Entry passes null to
            // the listener.
            Object tag = v.getTag();
            YLGPSCheckinJSON.Entry shopEntry = tag instanceof YLGPSCheckinJSON.Entry ? (YLGPSCheckinJSON.Entry) tag : null;

            if (shopEntrySelectedListener != null) {
                shopEntrySelectedListener.onShopEntrySelected(shopEntry);
            }

            // Dismisses after notifying, even when no listener is set.
            dismiss();
        }
    };

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    /**
     * Example: if the dimen resolves to 300 px, a list laid out at 500 px is fixed at 300 px and
     * scrolls inside it, while one at 200 px is left at WRAP_CONTENT.
     */
    private ViewTreeObserver.OnWindowFocusChangeListener windowFocusChangeListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            // With no dialog attached there is nothing to resize.
            Dialog dialog = getDialog();
            if (dialog == null) {
                return;
            }

            RecyclerView shopList = (RecyclerView) dialog.findViewById(R.id.shop_list);
            int height = shopList.getHeight();
            int maxHeight = getResources().getDimensionPixelSize(R.dimen.checkin_dialog_shop_list_max_height);

            ViewGroup.LayoutParams layoutParams = shopList.getLayoutParams();

            if (height > maxHeight) {
                layoutParams.height = maxHeight;
            } else {
                layoutParams.height = RecyclerView.LayoutParams.WRAP_CONTENT;
            }
            shopList.setLayoutParams(layoutParams);
        }
    };

    /**
     * Read at click time, so it may be set before or after the dialog is shown.
     */
    public void setOnShopEntrySelectedListener(@Nullable OnShopEntrySelectedListener listener) {
        shopEntrySelectedListener = listener;
    }

    public interface OnShopEntrySelectedListener {
        void onShopEntrySelected(@Nullable YLGPSCheckinJSON.Entry selectedShopEntry);
    }

    /**
     * Handles a null list and null entries: getItemCount gives 0 for a null list, and
     * onBindViewHolder blanks any row whose entry is null.
     */
    private static class ShopListAdapter extends RecyclerView.Adapter {
        private final String tag = YLShopListDialog.class.getSimpleName();
        private List<YLGPSCheckinJSON.Entry> entries;
        private View.OnClickListener clickListener;

        ShopListAdapter(List<YLGPSCheckinJSON.Entry> entries, View.OnClickListener listener) {
            this.entries = entries;
            this.clickListener = listener;
        }

        @Override
        public int getItemCount() {
            return (entries == null) ? 0 : entries.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            View holderView = inflater.inflate(R.layout.cell_checkin_shop_list, parent, false);

            return new ViewHolder(holderView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
            // The cast holds because onCreateViewHolder only creates this adapter's ViewHolder.
            ViewHolder holder = (ViewHolder) rawHolder;

            if (entries == null) {
                clearHolder(holder);
                return;
            }

            YLGPSCheckinJSON.Entry entry = entries.get(position);
            if (entry == null) {
                clearHolder(holder);
                return;
            }

            // One listener serves every row, so the entry travels as the row view's tag and the
            // click handler reads it back.
            holder.itemView.setOnClickListener(clickListener);
            holder.itemView.setTag(entry);

            TextView titleText = (TextView) holder.itemView.findViewById(R.id.title_text);
            TextView addressText = (TextView) holder.itemView.findViewById(R.id.address_text);

            titleText.setText(entry.title);
            addressText.setText(entry.summary);
        }

        /**
         * Removing the click listener stops a blank row from reporting a selection; clearing the
         * texts removes what a recycled row showed before.
         */
        private static void clearHolder(@NonNull ViewHolder holder) {
            holder.itemView.setOnClickListener(null);

            TextView titleText = (TextView) holder.itemView.findViewById(R.id.title_text);
            TextView addressText = (TextView) holder.itemView.findViewById(R.id.address_text);

            titleText.setText("");
            addressText.setText("");
        }

        /**
         * Holds nothing but the row view; the text views are looked up with findViewById on each
         * bind.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            private final String tag = ViewHolder.class.getSimpleName();

            ViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
