/*
 * Shows a book feed as two linked views: a vertical list of entry titles and a horizontal paging
 * strip of cover image buttons. reloadData requests the feed. If the feed has exactly one entry,
 * this fragment is swapped for a YLBookDetailFragment. Otherwise both views are filled from the
 * same entry list, in the same order. When the list comes to rest, the strip pages to the matching
 * entry, and when the strip changes page, the list selects that row. Screen tracking is sent after
 * each load and on every resume except the first one following a reload.
 */
package li.yapp.sdk.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.RequestOptions;

import io.reactivex.functions.Consumer;

import java.util.List;

import li.yapp.sdk.R;
import li.yapp.sdk.adapter.YLGsonFeedAdapter;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.delegate.YLHorizontalScrollViewDelegate;
import li.yapp.sdk.model.YLAnalytics;
import li.yapp.sdk.model.YLRedirectConfig;
import li.yapp.sdk.model.gson.fragmented.YLBookJSON;
import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.view.YLCustomView;
import li.yapp.sdk.view.YLHorizontalScrollView;

/**
 * Registered as the scroll view's delegate so that page changes in the strip come back to the list
 * through onHorizontalScrollPageChanged.
 */
public class YLBookFragment extends YLBaseFragment implements YLHorizontalScrollViewDelegate {

    private static final String TAG = "YLBookFragment";
    // UI parts
    private ListView listView;
    YLHorizontalScrollView scrollView;
    LinearLayout contentLayout;
    MyAdapter adapter;
    /**
     * Kept from onCreateView so the load callback can inflate pager buttons later.
     */
    LayoutInflater inflater;
    /**
     * Stays null until the first load callback runs; item clicks before then pass a null title.
     */
    String navigationTitle;
    String feedTitle;
    String feedId;
    // states
    private boolean resumed;

    public YLBookFragment() {
        // Required empty public constructor
    }

    /**
     * Static, so getView uses the inflater and activity it inherits from YLGsonFeedAdapter, not
     * the fragment's fields.
     */
    public static class MyAdapter extends YLGsonFeedAdapter<YLBookJSON.Entry> {

        public MyAdapter(Activity activity) {
            super(activity);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; cell_book is inflated only when there is none.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_book, parent, false);
            }
            // set texts
            YLBookJSON.Entry entry = getItem(position);
            TextView textView = (TextView) convertView.findViewById(R.id.title);
            // Text is styled only for a non-empty title; an empty title clears the text.
            if (!entry.title.isEmpty()) {
                textView.setText(entry.title);
                YLCustomView.customListViewCellText(activity, textView);
            } else {
                textView.setText("");
            }
            YLCustomView.customListViewCell(activity, convertView);
            return convertView;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_book, container, false);

        YLCustomView.customFragmentView(this, view);

        FragmentActivity activity = getActivity();
        adapter = new MyAdapter(activity);
        listView = (ListView) view.findViewById(R.id.list);

        // オートフィットのために、リストの丈表示領域分の空セルを作成する
        View dummyView = new View(activity);
        // Footer height is the display height minus 230 dp. For example, 1920 px at density 3
        // gives 1920 - 690 = 1230 px. This lets the last rows scroll up to the top, so every entry
        // can become the first visible position.
        dummyView.setLayoutParams(new AbsListView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            YLApplication.getDisplayHeight(activity)
                                    - (int) Math.floor(230 * YLApplication.getDensity(activity))));
        // Added as not selectable, so item clicks are not reported for the footer and click
        // positions map directly onto adapter entries.
        listView.addFooterView(dummyView, null, false);

        scrollView = (YLHorizontalScrollView) view.findViewById(R.id.scroll_view);
        scrollView.delegate = this;
        contentLayout = (LinearLayout) view.findViewById(R.id.scroll_content);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position indexes the adapter directly; there is no header to offset it.
                YLBookJSON.Entry item = adapter.getItem(i);
                Bundle bundle = new Bundle();
                bundle.putString("NAVIGATION_TITLE", navigationTitle);
                YLRedirectConfig.from(YLBookFragment.this)
                                .entry(item)
                                .bundle(bundle)
                                .redirect();
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int state) {
                if (state != SCROLL_STATE_IDLE) return;
                // When the first visible child is the plain footer View, there is no entry row to
                // page to.
                if (absListView.getChildAt(0).getClass().equals(View.class)) return;

                ViewGroup parent = (ViewGroup) absListView.getChildAt(0);
                int pos = absListView.getFirstVisiblePosition();
                // 表示の見栄えを考え、画面上部のセルが下半分を切る際にはポジションを一つ進める
                if (Math.abs(parent.getTop()) >= Math.abs(parent.getBottom()))
                    pos++;
                // For example, with top -120 and bottom 80, |-120| >= 80, so the half-hidden top
                // row is skipped and the strip pages to the next entry.
                scrollView.scrollToPage(pos);
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i2, int i3) {

            }
        });

        // The footer is added before setAdapter, which older Android releases require.
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        reloadData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume after a reload is skipped because the load callback already sends
        // tracking.
        if (this.resumed)
            sendScreenTracking(this.feedTitle, this.feedId);
        this.resumed = true;
    }

    @Override
    public void reloadData() {
        // Success and failure callbacks are handed to the base class through setRequestObservable;
        // the URL comes from the tab bar link.
        setRequestObservable(new RequestObservable<>(tabbarLink._href, YLBookJSON.class,
                new Consumer<YLBookJSON>() {
                    @Override
                    public void accept(YLBookJSON book) {
                        List<YLBookJSON.Entry> entries = book.feed.entry;

                        // With one entry, the detail screen opens straight away. It receives a
                        // copy of this fragment's arguments plus the entry's first link,
                        // serialized as JSON under "link".
                        if (entries.size() == 1) {
                            YLBookJSON.Entry entry = entries.get(0);
                            YLBookDetailFragment fragment = new YLBookDetailFragment();
                            hideProgressDialog();
                            Bundle bundle = new Bundle(args);
                            bundle.putString("link", YLGsonUtil.gson().toJson(entry.link.get(0)));
                            fragment.setArguments(bundle);

                            // The replacement happens in the parent fragment's child manager and
                            // is put on the back stack, so Back returns to this screen.
                            FragmentManager manager = getParentFragment().getChildFragmentManager();
                            FragmentTransaction transaction = manager.beginTransaction();
                            transaction.replace(R.id.content_fragment, fragment);
                            transaction.addToBackStack(null);
                            transaction.commit();
                        } else {
                            // Earlier buttons are cleared so a reload does not add duplicate
                            // pages.
                            contentLayout.removeAllViews();
                            for (final YLBookJSON.Entry entry : entries) {
                                ImageButton button = (ImageButton)
                                        inflater.inflate(R.layout.pager_book, contentLayout, false);
                                GlideApp.with(YLBookFragment.this)
                                        .load(entry.content._src)
                                        .apply(new RequestOptions().fitCenter())
                                        .into(button);
                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        YLRedirectConfig.from(YLBookFragment.this)
                                                        .putBundle("NAVIGATION_TITLE", navigationTitle)
                                                        .entry(entry)
                                                        .redirect();
                                    }
                                });
                                contentLayout.addView(button);
                            }
                            // 中心に来るような padding を設定
                            contentLayout.setPadding(0, 0, 0, 0);
                            // Padding and paging are reset before measuring, so the measured width
                            // covers only the buttons.
                            scrollView.enablePaging(0);
                            contentLayout.measure(0, 0);
                            int width = contentLayout.getMeasuredWidth();
                            int screenWidth = YLApplication.getDisplayWidth(getActivity());
                            float sectionWidth = (float) width / entries.size();
                            // For example, 3 buttons measuring 900 px on a 1080 px screen give a
                            // 300 px section and round(780 / 2) = 390 px padding on each side,
                            // which centers the first and last pages.
                            int padding = Math.round((screenWidth - sectionWidth) / 2);
                            contentLayout.setPadding(padding, 0, padding, 0);
                            scrollView.enablePaging(sectionWidth);

                            // The title list is filled only in the multi-entry branch; in the
                            // single-entry case it stays as it was.
                            adapter.setListItems(entries);
                            adapter.notifyDataSetChanged();
                        }

                        // The title falls back in order: getNavigationTitle, the NAVIGATION_TITLE
                        // argument, the feed title, then "". An empty non-null value also falls
                        // through to the feed title.
                        navigationTitle = getNavigationTitle();
                        if (navigationTitle == null) {
                            navigationTitle = getArguments().getString("NAVIGATION_TITLE", "");
                        }
                        if (navigationTitle.isEmpty()) {
                            navigationTitle = book.feed.title;
                        }
                        if (navigationTitle == null) {
                            navigationTitle = "";
                        }
                        // analytics
                        feedTitle = book.feed.title;
                        if (feedTitle == null) {
                            feedTitle = "";
                        }
                        feedId = book.feed.id;
                        sendScreenTracking(feedTitle, feedId);
                    }
                }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                // On failure only a toast is shown; the list and strip keep their previous
                // contents.
                Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
            }
        }));
        // Reset synchronously so the next onResume does not send tracking a second time alongside
        // the load callback.
        this.resumed = false;
    }

    final void sendScreenTracking(String feedTitle, String feedId) {
        // Nothing is sent when the fragment is shown as a scroll menu, or once it has no activity.
        if (!getArguments().getBoolean("SCROLL_MENU", false)) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                YLAnalytics.sendScreenTrackingForBookMaster(activity, feedTitle, feedId);
            }
        }
    }

    @Override
    public void onHorizontalScrollPageChanged(int page) {
        // The strip page index equals the list position, because both views are built from the
        // same entries in the same order.
        listView.setSelection(page);
    }
}
