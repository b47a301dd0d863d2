/*
 * Shows a scrollable list of coupons from a remote feed, with an optional two-tab header that
 * switches between all coupons and favorited ones. onCreateView builds the list, the tab header
 * and the adapter; onResume calls reloadData, which checks the coupon runtime permission and then
 * requests the feed at tabbarLink._href. The success callback copies feed-level values into
 * fields, hands the entries and style to the adapter, and shows either the list or the empty-state
 * layout. The adapter filters entries lazily through the shared couponManager and caches the
 * result in filteredEntries; each tab change or load clears the manager and nulls that cache so
 * the next getCount rebuilds it.
 */
package li.yapp.sdk.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.target.SizeReadyCallback;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import li.yapp.sdk.R;
import li.yapp.sdk.YLWelcomeActivity;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.config.YLDefaultManager;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.model.YLAnalytics;
import li.yapp.sdk.model.YLCoupon;
import li.yapp.sdk.model.YLCouponManager;
import li.yapp.sdk.model.YLRedirectConfig;
import li.yapp.sdk.model.YLRuntimePermission;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLCouponJSON;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.support.YLGlideSupport;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.view.YLCustomView;

public class YLCouponFragment extends YLBaseFragment {
    ListView listView;
    RelativeLayout informationLayout;
    LinearLayout noCouponLayout;
    LinearLayout tabBar;
    MyAdapter adapter;

    /**
     * Feed-level values copied by each successful load; the adapter reads iconUrl, subtitle and
     * updatedDate when building rows, and title is the feed title used for the navigation title
     * and analytics.
     */
    String iconUrl;
    String title;
    String subtitle;
    Date updatedDate;
    /**
     * Only feed links with a non-null _href, passed as JSON to the welcome screen opened from a
     * registration mask.
     */
    List<YLLink> links;
    YLCouponJSON feedJson;
    private DateFormat dateFormat;
    YLCouponManager couponManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout root is a RelativeLayout; this cast fails if fragment_coupon's root changes
        // type.
        View view = (RelativeLayout) inflater.inflate(R.layout.fragment_coupon, container, false);

        YLCustomView.customFragmentView(this, view);

        // One manager per view creation, shared with the adapter: getFilteredEntries builds
        // coupons through it and getView fetches them back by id with getCoupon.
        couponManager = new YLCouponManager(getActivity());

        listView = (ListView) view.findViewById(R.id.list);
        informationLayout = (RelativeLayout) view.findViewById(R.id.informationLayout);
        noCouponLayout = (LinearLayout) view.findViewById(R.id.noCoupon);

        // tabbarのセットアップ
        tabBar = (LinearLayout) inflater.inflate(R.layout.content_tab_bar, listView, false);
        String[] tab_titles = new String[] {
                getString(R.string.coupon_tab_0),
                getString(R.string.coupon_tab_1)
        };
        int display_width = YLApplication.getDisplayWidth(getActivity());
        // Tabs split the display width evenly; the division is already integer, so e.g. 1081
        // pixels over 2 tabs gives 540 each.
        int tab_width = (int) Math.floor(display_width / tab_titles.length);
        for (int i = 0; i < tab_titles.length; i++) {
            // Inflated without a parent, so the indicator gets no layout params from XML; they are
            // set explicitly on the next lines.
            LinearLayout tabBarLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.content_tab_indicator, null);
            LinearLayout.LayoutParams tabLayoutParam = new LinearLayout.LayoutParams(tab_width, LinearLayout.LayoutParams.MATCH_PARENT);
            tabBarLayout.setLayoutParams(tabLayoutParam);
            tabBar.addView(tabBarLayout);
            Button tabButton = (Button) tabBarLayout.findViewById(R.id.content_tab_button);
            // This flag only feeds the styling call; selectTab(0) at the end of onCreateView
            // resets every button's selected state so tab 0 starts selected.
            Boolean selected = (1 == i);

            YLCustomView.customContentTab(getActivity(), tabButton, tab_width, selected);
            // The tab index travels as a string tag and is parsed back in the click handler, so
            // tag and index must stay in step.
            tabButton.setTag(String.format("%d", i));
            tabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = Integer.parseInt(v.getTag().toString());
                    selectTab(index);
                }
            });
            tabButton.setText(tab_titles[i]);
        }

        adapter = new MyAdapter(this);

        // The tab bar is the list's first header; header rows shift item positions, which the
        // click handler below compensates for.
        listView.addHeaderView(tabBar);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Subtract header rows to get the adapter index: with the tab header present,
                // tapping position 3 opens filtered entry 2, and tapping the header itself gives
                // -1 and is ignored.
                int index = position - listView.getHeaderViewsCount();
                if (index < 0) {
                    return;
                }
                YLCouponJSON.Entry entry = adapter.getEntry(index);

                YLRouter.redirectToActivity(YLCouponFragment.this, entry);
            }
        });

        dateFormat = new SimpleDateFormat(getString(R.string.json_date_parse_format));

        // Starts on the all-coupons tab; selectTab needs the adapter and tabBar already created
        // above.
        selectTab(0);

        return view;
    }

    /**
     * 指定したタブを選択状態にする
     * @param index 選択したいタブのindex
     */
    private void selectTab(int index) {

        // 選択状態のUIに切り替える
        for (int i = 0, l = tabBar.getChildCount(); i < l; i++) {
            Button button =
                    (Button) tabBar.getChildAt(i).findViewById(R.id.content_tab_button);

            button.setSelected(i == index);
        }

        // Tab 0 shows all available coupons; any other index restricts the list to favorites.
        adapter.favoritesOnly = (index != 0);

        // ListViewの表示を切り替えたいので。
        couponManager.clear();
        // Clearing the manager and dropping the cached list together makes the next getCount
        // re-run the filter for the new tab; notifyDataSetChanged triggers that call.
        adapter.filteredEntries = null;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void reloadData() {
        // Runs on every resume. The reload goes ahead only when showPermissionDialog reports false
        // and the coupon permission is granted; otherwise it stops after the dialog or the denial
        // alert.
        YLRuntimePermission permission = new YLRuntimePermission(getActivity(), YLRuntimePermission.TYPE_COUPON);
        // パーミッション許可をリクエスト
        if (permission.showPermissionDialog()) {
            return;
        }
        // パーミッションチェック
        if (!permission.hasPermission()) {
            // パーミッション拒否時のアラートを表示
            permission.showPermissionAlert();
            return;
        }

        couponManager.clear();

        // Hands the request to the base fragment through setRequestObservable; the first consumer
        // receives the parsed feed cast to YLCouponJSON, the second handles a failure.
        setRequestObservable(
            new RequestObservable(
                tabbarLink._href,
                YLCouponJSON.class,
                new Consumer() {
                    @Override
                    public void accept(Object obj) {
                        final YLCouponJSON json = (YLCouponJSON) obj;
                        final FragmentActivity activity = getActivity();

                        feedJson = json;
                        iconUrl = feedJson.feed.icon;
                        title = feedJson.feed.title;
                        subtitle = feedJson.feed.subtitle;
                        updatedDate = feedJson.feed.updated;

                        YLCouponJSON.CouponStyle styles = YLCouponJSON.CouponStyle.getStyleFromCategories(json.feed.category);
                        // Keeps only links with a non-null _href: flatMap turns each missing one
                        // into an empty stream. fromIterable is synchronous, so blockingGet
                        // returns at once; e.g. three links with one null _href yield a list of
                        // two.
                        links = (List) Observable.fromIterable(json.feed.link)
                                .flatMap(new Function() {
                                    @Override
                                    public ObservableSource apply(Object obj) throws Exception {
                                        YLLink link = (YLLink) obj;
                                        return (null != link._href) ? Observable.just(link) : Observable.empty();
                                    }
                                }).toList()
                                .blockingGet();

                        // Replacing entries and nulling filteredEntries after clearing the manager
                        // forces a fresh filter against the new feed on the next getCount.
                        adapter.couponStyle = styles;
                        adapter.entries = json.feed.entry;
                        couponManager.clear();
                        adapter.filteredEntries = null;
                        adapter.notifyDataSetChanged();

                        // add tab if parsed types contain favorite
                        boolean tabBarEnabled = listView.getHeaderViewsCount() > 0;
                        // The tab header is kept only when the feed style has flag 4, the same
                        // flag that shows the favorite controls in each row; the header count
                        // check avoids adding it twice or removing it when absent.
                        if (styles.has(4)) {
                            if (!tabBarEnabled) {
                                // TabBar もヘッダの一部となり、リストが下にさがる
                                listView.addHeaderView(tabBar);
                            }
                        } else {
                            if (tabBarEnabled) {
                                listView.removeHeaderView(tabBar);
                            }
                        }

                        // getCount here runs the filter, so the empty state follows the current
                        // tab: a feed whose coupons are all unavailable or ended, or a favorites
                        // tab with none favorited, shows the empty layout.
                        if (adapter.getCount() == 0) {
                            listView.setVisibility(View.GONE);
                            informationLayout.setVisibility(View.VISIBLE);
                            noCouponLayout.setVisibility(View.VISIBLE);

                            // The empty box is made half as tall as it is wide, e.g. 600 pixels
                            // wide gives 300; before the box has been laid out getWidth returns 0
                            // and so does the height.
                            int height = noCouponLayout.getWidth() / 2;
                            ViewGroup.LayoutParams noCouponLayoutParams = noCouponLayout.getLayoutParams();
                            noCouponLayoutParams.height = height;
                            noCouponLayout.setLayoutParams(noCouponLayoutParams);
                            TextView noCouponText = (TextView) noCouponLayout.findViewById(R.id.noCouponText);
                            YLCustomView.customListViewCellDetailText(activity, noCouponText);

                        } else {
                            listView.setVisibility(View.VISIBLE);
                            informationLayout.setVisibility(View.GONE);
                            noCouponLayout.setVisibility(View.GONE);
                        }

                        // Analytics
                        // スクロールメニューからの表示では送信しない
                        Bundle args = getArguments();
                        // Analytics is skipped when the fragment was opened with SCROLL_MENU true;
                        // a missing flag counts as false.
                        boolean viaScrollMenu = args.getBoolean("SCROLL_MENU", false);
                        if (!viaScrollMenu) {
                            FragmentActivity currentActivity = getActivity();
                            // The callback can fire after the fragment has detached, when
                            // getActivity is null, so the event is sent only with a live activity.
                            if (null != currentActivity) {
                                YLAnalytics.sendScreenTrackingForCouponMaster(
                                        currentActivity,
                                        json.feed.title,
                                        json.feed.id
                                );
                            }
                        }
                    }
                },
                new Consumer() {
                    @Override
                    public void accept(Object o) {
                        // A request failure only shows a long toast.
                        Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
                    }
                }
            )
        );

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume re-checks the permission and refetches, so returning to the
        // fragment rebuilds the list from a fresh feed.
        reloadData();
    }

    /**
     * Binds filtered coupon entries to cell_coupon_list rows. As an inner class it reads the outer
     * fragment's feed fields and couponManager directly.
     */
    class MyAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;
        YLBaseFragment fragment;
        /**
         * Placeholder style until the first successful load replaces it.
         */
        YLCouponJSON.CouponStyle couponStyle = new YLCouponJSON.CouponStyle();
        boolean favoritesOnly;
        List<YLCouponJSON.Entry> entries = new ArrayList<>();
        /**
         * Null means stale: getFilteredEntries rebuilds it on the next call. Anything that changes
         * entries, favoritesOnly or coupon data needs to null it.
         */
        List<YLCouponJSON.Entry> filteredEntries;

        public MyAdapter(YLBaseFragment fragment) {
            this.fragment = fragment;
            FragmentActivity activity = fragment.getActivity();
            layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Returns the cache when present; otherwise builds a coupon per entry, drops those not
         * available or already ended, and with favoritesOnly set also drops unfavorited ones.
         * Example: A (available, favorited), B (not available), C (available, not favorited) give
         * [A, C] on tab 0 and [A] on tab 1.
         */
        private List<YLCouponJSON.Entry> getFilteredEntries() {
            if (null != this.filteredEntries) {
                return filteredEntries;
            }
            List<YLCouponJSON.Entry> filtered = new ArrayList<>();
            for (YLCouponJSON.Entry entry : entries) {
                // Each coupon is built with the feed's updated date; getView later fetches the
                // same coupons by id through getCoupon, so this filter must have run before rows
                // bind, which the ListView's getCount call ahead of getView provides.
                YLCoupon coupon = couponManager.buildCoupon(getActivity(), entry, updatedDate);
                if (!(coupon.isAvailable()) || coupon.isEnd()) {
                    continue;
                }
                if(!favoritesOnly || coupon.isFavorited()){
                    filtered.add(entry);
                }
            }
            this.filteredEntries = filtered;
            return filteredEntries;
        }


        @Override
        public int getCount() {
            return getFilteredEntries().size();
        }

        /**
         * Returns null for a position past the end instead of throwing, e.g. position 5 in a list
         * of 5; getView then returns the row unbound.
         */
        public final YLCouponJSON.Entry getEntry(int position) {
            if(getFilteredEntries().size() > position){

                YLCouponJSON.Entry entry = getFilteredEntries().get(position);
                return entry;
            }
            return null;
        }

        @Override
        public Object getItem(int position) {
            return getEntry(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; nothing here relies on ids.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view;
            // Favorite icons and the subtitle are set only when a row is first inflated; recycled
            // rows keep what they were given then.
            if (null == convertView) {
                view = layoutInflater.inflate(R.layout.cell_coupon_list, parent, false);

                if (null != iconUrl) {
                    ImageButton favoriteImageButton = (ImageButton) view.findViewById(R.id.favorite);
                    YLGlideSupport.with(fragment).fitCenter(favoriteImageButton, iconUrl, null);

                    ImageButton unfavoriteImageButton = (ImageButton) view.findViewById(R.id.unfavorite);
                    // The alternate icon URL swaps a trailing .png for -selected.png, e.g.
                    // icons/star.png becomes icons/star-selected.png; a URL without that suffix is
                    // used unchanged.
                    String selectedUrl = iconUrl.replaceFirst("\\.png$", "-selected.png");
                    YLGlideSupport.with(fragment).fitCenter(unfavoriteImageButton, selectedUrl, null);

                    favoriteImageButton.setVisibility(View.VISIBLE);
                    unfavoriteImageButton.setVisibility(View.GONE);
                }
                if (null != subtitle) {
                    TextView subtitleTextView = (TextView) view.findViewById(R.id.subtitle);
                    subtitleTextView.setText(subtitle);
                }

            } else {
                view = convertView;
            }

            final FragmentActivity activity = fragment.getActivity();
            final YLCouponJSON.Entry entry = getEntry(position);
            final boolean isLastCoupon = (getFilteredEntries().size() - 1 == position);

            if (null != entry) {
                final FragmentActivity context = getActivity();
                final String couponId = entry.id;
                final YLCouponJSON.ParsedCategory parsedCategory = entry.getParsedCategory(activity);

                final TextView titleTextView = (TextView)view.findViewById(R.id.title);
                final View innerLayoutView = view.findViewById(R.id.inner_layout);
                final View regMaskView = view.findViewById(R.id.registrationMask);

                // set title bar background color
                titleTextView.setBackgroundColor(parsedCategory.background_color);
                titleTextView.setTextColor(parsedCategory.title_color);

                // set margin
                LinearLayout.LayoutParams innerLayoutParams = (LinearLayout.LayoutParams)innerLayoutView.getLayoutParams();
                // Each row has top and side margins; only the last adds a bottom one, so gaps
                // between rows are not doubled. With a margin of 8, rows sit 8 apart and the list
                // ends with 8 below.
                int bottom = isLastCoupon ? parsedCategory.margin : 0;
                innerLayoutParams.setMargins(parsedCategory.margin, parsedCategory.margin, parsedCategory.margin, bottom);
                innerLayoutView.setLayoutParams(innerLayoutParams);
                innerLayoutView.setVisibility(View.VISIBLE);

                // Hide first and show only for a non-empty title, since a recycled row may still
                // show a previous one.
                titleTextView.setVisibility(View.GONE);
                if (null != entry.title && !entry.title.isEmpty()) {
                    titleTextView.setText(entry.title);
                    titleTextView.setVisibility(View.VISIBLE);
                }

                // set image
                final ImageButton imageButton = (ImageButton)view.findViewById(R.id.image);

                // Before Lollipop the registration mask is sized to the loaded image's height;
                // from Lollipop on only the image visibility is set here.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                    if (null != entry.content && null != entry.content._src) {
                        imageButton.setVisibility(View.VISIBLE);

                        new YLFreeLayoutFragment.SizeViewTarget(imageButton, new SizeReadyCallback() {
                            @Override
                            public void onSizeReady(int width, int height) {
                                final int calculatedHeight = height;
                                // new Handler() binds to the calling thread's Looper; the height
                                // change is posted so it runs as a later message instead of inside
                                // the size callback.
                                Handler handler = new Handler();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ViewGroup.LayoutParams layoutParams = regMaskView.getLayoutParams();
                                        layoutParams.height = calculatedHeight;
                                        regMaskView.setLayoutParams(layoutParams);
                                    }
                                });
                            }
                        });
                        YLGlideSupport.with(context).fitCenter(imageButton, entry.content._src, entry.getContentImageSize(context));

                    } else {
                        // Without an image the mask's params are set to fill its parent in both
                        // directions.
                        final ViewGroup.LayoutParams layoutParams = regMaskView.getLayoutParams();
                        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        layoutParams.width  = ViewGroup.LayoutParams.MATCH_PARENT;
                        imageButton.setVisibility(View.GONE);
                    }
                } else {
                    if (null != entry.content && null != entry.content._src) {
                        imageButton.setVisibility(View.VISIBLE);
                        YLGlideSupport.with(context).fitCenter(imageButton, entry.content._src, entry.getContentImageSize(context));
                    } else {
                        imageButton.setVisibility(View.GONE);
                    }
                }

                // Entry title for the analytics label; it shadows the fragment's title field,
                // hence YLCouponFragment.this.title below for the feed title.
                final String title = entry.title;

                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Entries without links do nothing when tapped; otherwise YLRedirectConfig
                        // opens the entry with the feed title as NAVIGATION_TITLE.
                        if (0 < entry.link.size()) {
                            Bundle bundle = new Bundle();
                            bundle.putString("NAVIGATION_TITLE", YLCouponFragment.this.title);
                            YLRedirectConfig.from(fragment).entry(entry).bundle(bundle).redirect();
                        }
                    }
                };

                // set registration mask if condition
                if (parsedCategory.registration_required && !(new YLDefaultManager(context).getRegistered())) {
                    // When the category requires registration and the user is not registered, the
                    // mask takes the taps and opens the welcome screen with the filtered links as
                    // JSON.
                    regMaskView.setVisibility(View.VISIBLE);
                    regMaskView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), YLWelcomeActivity.class);
                            intent.putExtra("BUNDLE_KEY_AVAILABLE_LINKS", YLGsonUtil.gson().toJson(links));
                            intent.putExtra("BUNDLE_KEY_SHOW_INTRO_AFTER_APP_LAUNCHED", true);
                            startActivity(intent);
                        }
                    });
                    // Nulling the listener also clears taps on image and title left over from a
                    // recycled row, so only the mask reacts.
                    onClickListener = null;
                } else {
                    regMaskView.setVisibility(View.GONE);
                }

                // The same listener, or null, goes on the image area, the title and the image so
                // all three behave alike.
                view.findViewById(R.id.imageLayout).setOnClickListener(onClickListener);
                view.findViewById(R.id.title).setOnClickListener(onClickListener);
                view.findViewById(R.id.image).setOnClickListener(onClickListener);

                YLCustomView.customBackgroundBorder(getActivity(), view.findViewById(R.id.imageBorder));
                YLCustomView.customBackgroundBorder(getActivity(), view.findViewById(R.id.favoriteBorder));

                final YLCoupon coupon = couponManager.getCoupon(couponId);
                final TextView subTextView = (TextView)view.findViewById(R.id.subtext);
                final View favoriteContainer = view.findViewById(R.id.favoriteContainer);
                final View favoriteBorder = view.findViewById(R.id.favoriteBorder);
                // Favorite controls follow the same style flag 4 that decides whether the tab
                // header shows.
                if (couponStyle.has(4)) {
                    favoriteContainer.setVisibility(View.VISIBLE);
                    favoriteBorder.setVisibility(View.VISIBLE);
                } else {
                    favoriteContainer.setVisibility(View.GONE);
                    favoriteBorder.setVisibility(View.GONE);
                }

                if (null != coupon.getExpiredMessage()) {
                    subTextView.setText(coupon.getExpiredMessage());
                    subTextView.setVisibility(View.VISIBLE);
                } else {
                    subTextView.setVisibility(View.GONE);
                }

                final View fav = view.findViewById(R.id.favorite);
                final View unfav = view.findViewById(R.id.unfavorite);
                // The favorite view shows for unfavorited coupons and the unfavorite view for
                // favorited ones; each click flips the stored state.
                if (coupon.isFavorited()) {
                    fav.setVisibility(View.GONE);
                    unfav.setVisibility(View.VISIBLE);
                } else {
                    fav.setVisibility(View.VISIBLE);
                    unfav.setVisibility(View.GONE);
                }

                fav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        coupon.setFavorite(requestCacheObservable, true);
                        // This redraw refreshes the icons; filteredEntries is not nulled, so the
                        // set of rows only changes on the next tab switch or reload.
                        adapter.notifyDataSetChanged();

                        // Analytics
                        FragmentActivity activity = getActivity();
                        if (null != activity) {
                            // The event carries the feed title, the favorite action string and the
                            // entry title.
                            YLAnalytics.sendEventForCouponMasterFavorite(
                                    activity,
                                    YLCouponFragment.this.title,
                                    getString(R.string.analytics_action_button_favorite),
                                    title
                            );
                        }
                    }
                });

                unfav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        coupon.setFavorite(requestCacheObservable, false);
                        // Unfavoriting sends no analytics event.
                        adapter.notifyDataSetChanged();
                    }
                });

                final LinearLayout useLayout = (LinearLayout)view.findViewById(R.id.useLayout);
                final LinearLayout useTextLayout = (LinearLayout)view.findViewById(R.id.useTextLayout);
                LinearLayout usedLayout = (LinearLayout)view.findViewById(R.id.usedLayout);
                TextView usedDateTextView = (TextView)usedLayout.findViewById(R.id.usedDate);
                TextView usedMessageTextView = (TextView)usedLayout.findViewById(R.id.usedMessage);
                usedLayout.setBackgroundColor(parsedCategory.tint_color);
                usedDateTextView.setTextColor(parsedCategory.tint_text_color);
                usedMessageTextView.setTextColor(parsedCategory.tint_text_color);

                // Without a tint-text-color appearance in the category, used-state text falls back
                // to opaque white (0xFFFFFFFF in ARGB).
                if (!entry.category.hasCategoryAppearance(activity, "tint-text-color")) {
                    usedDateTextView.setTextColor(0xFFFFFFFF);
                    usedMessageTextView.setTextColor(0xFFFFFFFF);
                }

                if (coupon.isUsed()) {
                    Date usedDate = new Date();
                    // getLastUsedDate is taken as epoch milliseconds by Date.setTime and shown
                    // with the coupon_used_date_format pattern.
                    usedDate.setTime(coupon.getLastUsedDate());
                    SimpleDateFormat usedDateFormat = new SimpleDateFormat(getString(R.string.coupon_used_date_format));

                    usedDateTextView.setText(usedDateFormat.format(usedDate));
                    usedLayout.setVisibility(View.VISIBLE);

                    useLayout.setVisibility(View.GONE);
                    useTextLayout.setVisibility(View.GONE);

                } else {
                    usedLayout.setVisibility(View.GONE);
                    useLayout.setVisibility(View.VISIBLE);
                    useTextLayout.setVisibility(View.VISIBLE);
                }

                useLayout.setVisibility(View.GONE);
                useTextLayout.setVisibility(View.GONE);
            }

            // A null entry returns the row as inflated or recycled, without binding.
            return view;
        }
    }
}
