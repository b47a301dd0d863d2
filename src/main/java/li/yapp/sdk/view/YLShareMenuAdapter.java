/*
 * Supplies a list view with one row per share item, in the order of a list that can be swapped at
 * any time. Each row is a single TextView that is built once with 16 dp padding and then reused.
 * Only the icon and title are set again on each call.
 */
package li.yapp.sdk.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import li.yapp.sdk.model.YLShareItem;

/**
 * The rows of the share menu: each item's icon beside its title.
 */
public class YLShareMenuAdapter extends BaseAdapter {
    private Context context;
    /**
     * Starts empty, so getCount is 0 before setListItems is called. The list passed in is kept by
     * reference.
     */
    private ArrayList<YLShareItem> listItems = new ArrayList<>();

    public YLShareMenuAdapter(Context context) {
        this.context = context;
    }

    public void setListItems(ArrayList<YLShareItem> listItems) {
        this.listItems = listItems;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public YLShareItem getItem(int position) {
        return listItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The recycled view is cast straight to TextView, because every row this adapter hands out
        // is one.
        TextView row = (TextView) convertView;
        if (row == null) {
            // 16 dp converted to pixels for the screen density, for example 32 px at density 2.0.
            // The same value serves as the padding and as the gap between icon and text.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
            row = new TextView(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            row.setCompoundDrawablePadding(padding);
        }
        YLShareItem item = getItem(position);
        // The icon goes in the left slot only; the zeros leave top, right and bottom empty.
        row.setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, 0, 0);
        row.setText(item.title);
        return row;
    }
}
