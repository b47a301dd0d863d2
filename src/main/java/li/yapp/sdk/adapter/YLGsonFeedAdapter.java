/*
 * Backs a list view with a list of feed items held in memory. Count, item lookup and ids come from
 * that list, and subclasses build the row views with the shared inflater.
 */
package li.yapp.sdk.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over the entries of a feed.
 */
public abstract class YLGsonFeedAdapter<T> extends BaseAdapter {
    protected Activity activity;
    protected LayoutInflater inflater;
    protected List<T> listItems;

    public YLGsonFeedAdapter(Activity activity) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.listItems = new ArrayList<>();
    }

    /**
     * The list is kept by reference, not copied. The view only refreshes after
     * notifyDataSetChanged is called.
     */
    public void setListItems(List<T> listItems) {
        this.listItems = listItems;
    }

    public List<T> getListItems() {
        return listItems;
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    /** null outside the list */
    @Override
    public T getItem(int position) {
        if (position < 0 || position >= listItems.size()) {
            return null;
        }
        return listItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change when items are inserted or reordered.
        return position;
    }
}
