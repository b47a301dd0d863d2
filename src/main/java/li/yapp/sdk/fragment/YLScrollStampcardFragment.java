/*
 * Shows stamp cards as swipeable pages, one child fragment per confirmed feed entry, with the
 * feed's first entry placed last and selected after each network load. onCreateView moves any
 * query from tabbarLink._href into stampEventQuery and hands it to the pager adapter. The adapter
 * passes the query only to the fragment at the last position, once, then clears its own copy and,
 * through stampEventListener, the outer field. reloadData fetches the card list, ignores cached
 * responses, refreshes the pager and toasts when cards were added. onResume skips reloading while
 * the visible card shows a wait dialog.
 */
package li.yapp.sdk.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import li.yapp.sdk.R;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLStampcardListJSON;
import li.yapp.sdk.rx.request.RequestObservable2;
import li.yapp.sdk.rx.request.StateCacheResponse;
import li.yapp.sdk.util.YLGsonUtil;

public class YLScrollStampcardFragment extends YLBaseFragment {
    private static final String TAG = "YLScrollStampcardFragment";

    ViewPager viewPager;
    private LinearLayout pageControl;
    /**
     * While null, onCreateView parses the href again; the first parse also clears the query from
     * the href, so a later parse yields null.
     */
    private String stampEventQuery = null;

    /**
     * Clears the outer field once the adapter has used the query, so a view created again builds
     * its adapter without it and the query reaches a card only once.
     */
    private RemoveStampEventQueryListener stampEventListener = new RemoveStampEventQueryListener() {
        @Override
        public void removeStampEventQuery() {
            stampEventQuery = null;
        }
    };

    public interface RemoveStampEventQueryListener {
        void removeStampEventQuery();
    }

    /**
     * Its factory stores the link as JSON under "link" and, only when non-null, the query under
     * "BUNDLE_KEY_STAMP_EVENT_QUERY", so a card without the key sees no query.
     */
    public static class RecentStampcardFragment extends YLStampcardFragment {
        private static Gson gson = YLGsonUtil.gson();

        static public RecentStampcardFragment newInstance(YLLink link, String stampEventQuery) {
            Bundle args = new Bundle();
            args.putString("link", gson.toJson(link));
            if (stampEventQuery != null) {
                args.putString("BUNDLE_KEY_STAMP_EVENT_QUERY", stampEventQuery);
            }

            RecentStampcardFragment fragment = new RecentStampcardFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }

    MyAdapter adapter;

    /**
     * Pages come from cards, which reloadData replaces and which starts empty, so the pager shows
     * no page until the first load.
     */
    static class MyAdapter extends FragmentPagerAdapter {
        List<YLLink> cards = new ArrayList<>();
        String stampEventQuery;
        RemoveStampEventQueryListener queryListener;

        public MyAdapter(FragmentManager fm, String stampEventQuery, RemoveStampEventQueryListener queryListener) {
            super(fm);
            this.stampEventQuery = stampEventQuery;
            this.queryListener = queryListener;
        }

        @Override
        public Fragment getItem(int position) {
            YLLink link = cards.get(position);
            RecentStampcardFragment fragment;

            // Only the last position gets the query, for example position 2 of 3 cards; clearing
            // the field right away means a page built again later gets null.
            if (position == cards.size() - 1 && stampEventQuery != null) {
                fragment = RecentStampcardFragment.newInstance(link, stampEventQuery);
                stampEventQuery = null;

                if (queryListener != null) {
                    queryListener.removeStampEventQuery();
                }
            } else {
                // 最新カード以外は stampEventQuery を無視する
                fragment = RecentStampcardFragment.newInstance(link, null);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            int totalCount = cards.size();
            return totalCount;
        }
    }
    /**
     * Bound to the tab's href in reloadData and then handed to the base class.
     */
    RequestObservable2<YLStampcardListJSON> stampcardRequest = new RequestObservable2<>(YLStampcardListJSON.class);
    private LayoutInflater layoutInflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutInflater = inflater;
        View view = inflater.inflate(R.layout.fragment_scroll_stampcard, container, false);
        viewPager = view.findViewById(R.id.view_pager);
        pageControl = view.findViewById(R.id.page_control);
        if (stampEventQuery == null) {
            Uri uri = Uri.parse(tabbarLink._href);
            String query = uri.getQuery();

            if (query != null) {
                // tabbarLinkからqueryを削除
                tabbarLink._href = uri.buildUpon().clearQuery().toString();
            }
            stampEventQuery = query;
        }

        // The adapter gets its own copy of the query; the listener is how it clears the fragment's
        // field too.
        adapter = new MyAdapter(getChildFragmentManager(), stampEventQuery, stampEventListener);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // Page callbacks can arrive after the fragment has left its activity, when
                // getResources would fail.
                if (getActivity() == null) {
                    return;
                }

                pageControl.removeAllViews();
                int cardCount = adapter.getCount();
                // The dots are hidden on the last page; otherwise they are rebuilt with one circle
                // per card and the selected one using the "on" drawable, e.g. 4 cards with page 1
                // selected gives 4 dots, the second highlighted.
                if (i == cardCount - 1) {
                    pageControl.setVisibility(View.INVISIBLE);
                } else {
                    pageControl.setVisibility(View.VISIBLE);
                    for (int j = 0; j < cardCount; j++) {
                        ImageView image = (ImageView) layoutInflater.inflate(R.layout.stampcard_page_control_circle, pageControl, false);
                        if (j == i) {
                            image.setImageDrawable(getResources().getDrawable(R.drawable.stampcard_page_control_circle_on));
                        }
                        pageControl.addView(image);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // skip reloading while the current card shows a wait dialog
        if (adapter.getCount() > 0) {
            // instantiateItem returns the fragment held for the current page, creating it if
            // needed; the cast holds because getItem only makes RecentStampcardFragment.
            YLStampcardFragment frag = (YLStampcardFragment) adapter.instantiateItem(viewPager, viewPager.getCurrentItem());
            if (frag.existsWaitDialog()) {
                return;
            }
        }

        reloadData();
    }

    @Override
    public void reloadData() {
        stampcardRequest.bind(tabbarLink._href, stampcard -> {
            StateCacheResponse response = (StateCacheResponse) stampcard;
            // Cached responses are dropped, so only a fresh network result rebuilds the pager.
            if (getActivity() == null || response.isCache ) {
                return ;
            }

            YLStampcardListJSON json = (YLStampcardListJSON) response.json;
            // The toast shows only when cards were already shown, so the first load never triggers
            // it. The confirmed entry count is compared with the confirmed cards previously shown.
            // Example: 3 cards shown and 4 confirmed entries in the feed gives a toast.
            int previousCount = adapter.getCount();

            MyAdapter myAdapter = this.adapter;
            // Keeps only confirmed entries.
            myAdapter.cards = (List) Observable.fromIterable(json.feed.entry)
                    .filter(entry -> {
                        return entry.isConfirmed();
                    })
                    .toList()
                    .blockingGet();
            // Reversing puts the feed's first entry at the last position, the page selected below
            // and the one handed the query.
            Collections.reverse(myAdapter.cards);
            boolean addNewCard = previousCount > 0 && myAdapter.cards.size() > previousCount;
            adapter.notifyDataSetChanged();
            // Always jumps to the last page, even when the user had swiped elsewhere before the
            // reload.
            viewPager.setCurrentItem(adapter.getCount()-1); // setCurrentItemはposition : 0-based
            if (addNewCard) {
                Toast.makeText(getActivity(), R.string.message_stampcard_added_new_card, Toast.LENGTH_SHORT).show();
            }
        }, throwable -> {
            throwable.printStackTrace();
            Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
        });

        setRequestObservable(stampcardRequest);
    }

}
