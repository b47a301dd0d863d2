/*
 * Shows product images as a vertical pager built on a ListView whose cells each fill the whole
 * list. The feed address comes from the first link of the root entry parsed from the arguments.
 * The adapter repeats the loaded items three times, and the list starts at the first row of the
 * middle copy. When a touch scroll settles, the fragment snaps to the mostly visible cell, jumping
 * back into the middle copy when it drifts into an outer one, so scrolling appears endless. An
 * optional delegate is told about loads, the focused item and clicks.
 */
package li.yapp.sdk.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.request.RequestOptions;

import io.reactivex.functions.Consumer;

import li.yapp.sdk.R;
import li.yapp.sdk.adapter.YLGsonFeedAdapter;
import li.yapp.sdk.delegate.YLProductDetailItemDelegate;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLProductDetailJSON;
import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.util.YLUri;
import li.yapp.sdk.view.YLCustomView;

public class YLProductDetailVerticalFragment extends YLBaseFragment {

    private static final String tag = YLProductDetailVerticalFragment.class.getSimpleName();

    private ProgressBar progressBar;
    private ListView listView;
    private MyAdapter adapter;

    private YLProductDetailJSON.Entry rootEntry;
    /**
     * Optional; every use checks for null, so events before setDelegate are dropped.
     */
    private YLProductDetailItemDelegate delegate = null;
    /**
     * Set by a touch scroll and cleared at the next idle, so snapping ignores idles the user did
     * not start, such as the one ending a smooth scroll.
     */
    private boolean scrolling = false;
    /**
     * Index into the tripled row list, not into the loaded items; getItem reduces it with a
     * modulo.
     */
    private int currentPosition = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_product_detail_vertical, container, false);
        YLCustomView.customFragmentView(this, view);

        this.progressBar = (ProgressBar) view.findViewById(R.id.view_progress_bar);
        this.progressBar.setVisibility(View.GONE);

        this.listView = (ListView) view.findViewById(R.id.list);
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView absListView, int scrollState) {

                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        scrolling = true;
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        if (!scrolling) {
                            return;
                        }

                        // Picks the cell covering most of the list. With the first child's top at
                        // -300 and bottom at 700, that child is kept (offset 0); at -600 and 400,
                        // the next one is (offset 1).
                        ViewGroup current = (ViewGroup) absListView.getChildAt(0);
                        int top = Math.abs(current.getTop());
                        int bottom = Math.abs(current.getBottom());

                        int offset = (top < bottom) ? 0 : 1;
                        currentPosition = absListView.getFirstVisiblePosition() + offset;

                        // divCount is the number of real items, since getCount returns three times
                        // that. A position outside the middle copy maps to the same item inside
                        // it: with 4 items (12 rows), position 9 becomes 9 % 4 + 4 = 5.
                        int divCount = adapter.getCount() / 3;
                        // With one item or none, divCount is 0 and the position is used as is; the
                        // second condition below is then always true.
                        int newSelectionIndex = (divCount == 0) ? currentPosition : ((currentPosition % divCount) + divCount);

                        // Outside the middle copy the list jumps without animation;
                        // currentPosition keeps its outer index, which still resolves to the same
                        // entry through getItem's modulo.
                        if (currentPosition < divCount || currentPosition >= (divCount * 2)) {
                            listView.setSelection(newSelectionIndex);

                            reloadItemData();

                        } else {
                            // Inside the middle copy the snap is animated, posted so it runs after
                            // this scroll-state callback returns.
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    absListView.smoothScrollToPosition(currentPosition);
                                    reloadItemData();
                                }
                            });
                        }

                        scrolling = false;
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }
        });

        this.adapter = new MyAdapter(getActivity());
        this.listView.setAdapter(adapter);

        // The root entry must be parsed here, before onViewCreated calls reloadData. Its first
        // link gives the feed URL. Opened by the router, the screen's own entry stands in for it.
        String rawEntryJSON = getArguments().getString("root_entry", getArguments().getString("entry"));
        this.rootEntry = YLGsonUtil.gson().fromJson(rawEntryJSON, YLProductDetailJSON.Entry.class);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        reloadData();
    }

    //////////////////////////////////////////////////////////////////////////
    // Methods
    //////////////////////////////////////////////////////////////////////////
    public void setDelegate(YLProductDetailItemDelegate delegate) {

        this.delegate = delegate;
    }

    /**
     * Also called after each snap. An empty item list triggers a full reload instead; otherwise
     * the delegate gets the focused entry and the tripled row count, 12 for 4 items.
     */
    public void reloadItemData() {

        if (adapter.getListItems().size() == 0) {
            reloadData();
        } else {
            YLProductDetailJSON.Entry currentEntry = adapter.getItem(currentPosition);
            if (currentEntry != null && delegate != null) {
                delegate.productDetailItemDidFocus(currentEntry, adapter.getCount());
            }
        }
    }

    @Override
    public void reloadData() {
        // Needs rootEntry from onCreateView with at least one link; the address is passed through
        // YLUri with the activity before requesting.
        final YLLink link = rootEntry.link.get(0);
        RequestObservable request = new RequestObservable(new YLUri(getActivity(), link._href).toString(), YLProductDetailJSON.class, new Consumer<YLProductDetailJSON>() {
            @Override public void accept(YLProductDetailJSON json) throws Exception {
                adapter.setListItems(json.feed.entry);
                adapter.notifyDataSetChanged();

                // Starts on the first row of the middle copy: with 4 items there are 12 rows and
                // row 4 is selected, leaving a full copy to scroll into above and below.
                listView.setSelection(adapter.getCount() / 3);

                if (delegate != null) {
                    // The delegate gets the feed address and the loaded entries, not the tripled
                    // rows.
                    delegate.productDetailItemDidLoad(link._href, json.feed.entry);
                }

            }
        }, new Consumer<Throwable>() {
            @Override public void accept(Throwable throwable) throws Exception {
                // On failure the error is printed and toasted; the adapter keeps its previous
                // items.
                throwable.printStackTrace();
                Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
            }
        });
        setRequestObservable(request);
    }

    /**
     * Left empty so no progress display appears while loading; the layout's progress bar is
     * already hidden in onCreateView.
     */
    @Override
    public void showProgressDialog() {
        // do nothing
    }

    @Override
    public void hideProgressDialog() {
        // do nothing
    }

    private class MyAdapter extends YLGsonFeedAdapter<YLProductDetailJSON.Entry> {

        //////////////////////////////////////////////////////////////////////////
        // Constructors
        //////////////////////////////////////////////////////////////////////////
        public MyAdapter(Activity activity) {

            super(activity);
        }

        //////////////////////////////////////////////////////////////////////////
        // Methods
        //////////////////////////////////////////////////////////////////////////
        // The items are repeated three times unless there is only one
        @Override
        public int getCount() {

            int count = super.getCount();
            return (count == 1) ? 1 : (count * 3);
        }

        @Override
        public final YLProductDetailJSON.Entry getItem(int position) {
            // Maps any row of the tripled list to its real item: with 4 items, rows 1, 5 and 9 all
            // return item 1.
            return super.getItem(position % listItems.size());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Cells get the list's full width and height only when inflated; recycled views keep
            // that size, so each row fills the visible area like a page.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.cell_product_detail, parent, false);
                convertView.setLayoutParams(new AbsListView.LayoutParams(listView.getWidth(), listView.getHeight()));
            }

            ImageView imageView = (ImageView) convertView.findViewById(R.id.image_view);

            final YLProductDetailJSON.Entry entry = getItem(position);

            // The first link of each entry is the image address, which Glide fits inside the cell
            // without cropping.
            YLLink link = entry.link.get(0);
            GlideApp.with(activity)
                    .load(link._href)
                    .apply(new RequestOptions().fitCenter())
                    .into(imageView);

            // A new listener on every bind captures this row's entry, so a recycled image view
            // reports the item it currently shows.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (delegate != null) {
                        delegate.productDetailItemDidClick(entry);
                    }
                }
            });

            YLCustomView.customCollectionView(YLProductDetailVerticalFragment.this.getActivity(), convertView);

            return convertView;
        }
    }
}
