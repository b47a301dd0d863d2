/*
 * Shows a horizontally scrolling tab menu above a LoopViewPager of pages, built from a scroll-menu
 * feed. reloadData binds a request, and a fresh response reaches setupData. setupData reads
 * appearance settings from category URIs, fills a ViewPagerAdapter and builds two rows of menu
 * items per entry: topContainer for backgrounds and icons, clickContainer for titles and taps,
 * with tabMenuSelecter between them inside contentLayout, which trackScroller scrolls.
 * PageChangeListener then drives colour blending, indicator position and scroll offset from pager
 * callbacks, and scheduleScroll resets the other tabs once paging settles. The fragment also
 * routes back presses, front-fragment refreshes and touch-interception requests through nested
 * fragments, and sends screen tracking for the selected entry.
 */
package li.yapp.sdk.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.uphyca.android.loopviewpager.LoopViewPager;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import li.yapp.sdk.R;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.fragment.webview.YLMypageFragment;
import li.yapp.sdk.interfaces.YLFragmentInFragment;
import li.yapp.sdk.model.YLAnalytics;
import li.yapp.sdk.model.YLRouteitem;
import li.yapp.sdk.model.gson.YLCategory;
import li.yapp.sdk.model.gson.YLEntry;
import li.yapp.sdk.model.gson.fragmented.YLScrollMenuJSON;
import li.yapp.sdk.rx.request.RequestObservable2;
import li.yapp.sdk.rx.request.StateCacheResponse;
import li.yapp.sdk.util.YLStringUtil;
import li.yapp.sdk.view.YLCustomImageView;
import li.yapp.sdk.view.YLLoopHScrollView;
import li.yapp.sdk.view.YLTabMenuSelecterView;

/**
 * Implements YLFragmentInFragment so enclosing fragments can route back presses and refreshes into
 * the page currently shown in the pager.
 */
public class YLScrollMenuFragment extends YLBaseFragment implements YLFragmentInFragment {
    /**
     * Argument key set by ViewPagerAdapter.getItem; it is true only for the page whose index
     * equals the position the adapter was built with.
     */
    public static final String BUNDLE_IS_CURRENT_FRAGMENT = "BUNDLE_IS_CURRENT_FRAGMENT";
    private static final String TAG = "YLScrollMenuFragment";
    /**
     * feedId and feedTitle are filled from the loaded feed in setupData; feedTitle stays null
     * until then, which onResume uses to skip tracking.
     */
    private String feedId;
    private String navigationTitle;
    private String feedTitle;

    /**
     * Row of menu items that shows background colours and icons; it is created in onCreateView and
     * refilled by setupData.
     */
    private ViewGroup topContainer;
    private FrameLayout contentLayout;
    /**
     * Row laid over topContainer that carries titles and click listeners; each child's tag holds
     * that item's ScrollMenuConfig, which updateColors and highlightTab read.
     */
    private ViewGroup clickContainer;

    /**
     * Indicator drawn between the two rows; its colour, x position and width follow the pager
     * scroll.
     */
    private YLTabMenuSelecterView tabMenuSelecter;

    YLLoopHScrollView trackScroller;

    LoopViewPager pager;

    /**
     * Null until setupData has run, which getFrontFragments checks before using it.
     */
    PageChangeListener pageChangeListener;

    /**
     * Page to reopen: taken from the previous pager when the view is recreated, and 0 on first
     * creation.
     */
    private int initialPosition = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_scrollmenu, container, false);
        trackScroller = (YLLoopHScrollView) rootView.findViewById(R.id.track_scroller);
        topContainer = new LinearLayout(getContext());
        clickContainer = new LinearLayout(getContext());

        tabMenuSelecter = new YLTabMenuSelecterView(getContext());

        // A non-null pager here belongs to the previous view of this same fragment instance, so
        // its current page is saved before the field is replaced.
        if (pager != null) {
            initialPosition = pager.getCurrentItem();
        }
        pager = (LoopViewPager) rootView.findViewById(R.id.pager);
        contentLayout = new FrameLayout(getContext());

        // Children are stacked in this order, so clickContainer is drawn on top and receives taps,
        // with the indicator between the two rows.
        contentLayout.addView(topContainer);
        contentLayout.addView(tabMenuSelecter);
        contentLayout.addView(clickContainer);

        // Data is requested each time the view is created, because setupData must fill the newly
        // created containers.
        reloadData();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // feedTitle is set only by setupData, so nothing is tracked until data has been shown
        // once.
        if (feedTitle != null) {
            PagerAdapter pa = pager.getAdapter();
            if (pa instanceof ViewPagerAdapter) {
                final YLEntry e = ((ViewPagerAdapter) pa).getTabItem(pager.getCurrentItem()).entry;
                sendScreenTracking(feedTitle, feedId, e.title, e.id);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * フラグメント固有設定
     */
    RequestObservable2<YLScrollMenuJSON> feedRequest = new RequestObservable2<>(YLScrollMenuJSON.class);

    @Override
    public void reloadData() {
        // The first consumer handles responses and the second handles errors; setRequestObservable
        // then hands the bound request to the base class.
        feedRequest.bind(tabbarLink._href,
                new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        // Only a response with hasUpdate rebuilds the menu; a cached response
                        // without an update only shows a toast, and any other response is ignored.
                        StateCacheResponse response = (StateCacheResponse) o;
                        if (response.hasUpdate) { //最新のデータを受け取った場合
                            setupData((YLScrollMenuJSON) response.json);
                        } else if (response.isCache) { //キャッシュが返された場合
                            //フォールバック用のキャッシュを提供するので，キャッシュが返された場合はエラー処理を行う
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (isRemoving()) {
                                        //ユーザーがもう画面にいない場合，Toastはもちろん何も行わない
                                        return;
                                    }
                                    Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                },
                new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        Throwable e = (Throwable) o;
                        e.printStackTrace();
                        // The error can arrive after the fragment is detached, when getActivity is
                        // null and no toast can be shown.
                        if (getActivity() == null) return;
                        Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
                    }
                });
        setRequestObservable(feedRequest);
    }

    /**
     * カテゴリ取得
     */
    protected HashMap<String, String> getCategoryConfig(List<YLCategory> category) {
        // Each category whose URI fragment starts with !/appearance? adds the rest of that
        // fragment as the key and the category term as the value; a fragment of
        // !/appearance?height with term 44 puts height=44. A later duplicate key replaces an
        // earlier one, and categories without such a fragment are skipped.
        HashMap<String, String> layout = new HashMap<String, String>();
        for (YLCategory c : category) {
            Uri uri = Uri.parse(c._scheme);
            String fragment = uri.getFragment();
            if (fragment != null && fragment.startsWith("!/appearance?")) {
                layout.put(fragment.substring("!/appearance?".length()), c._term);
            }
        }
        return layout;
    }

    @Override
    public boolean popFirstBackStack() {
        // FragmentPagerAdapter tags its fragments android:switcher:<pager id>:<item id>, and the
        // item id defaults to the position, so this tag finds the page fragment for the current
        // item.
        int count = pager.getCurrentItem();
        String tag = "android:switcher:" + pager.getId() + ":" + count;
        Fragment f = getChildFragmentManager().findFragmentByTag(tag);
        if (f != null && f instanceof YLFragmentInFragment) {
            // The page first tries its own nested back stacks; only if that pops nothing is the
            // manager holding the page asked to pop. The result is false when no page is found,
            // the page is not a YLFragmentInFragment, or nothing was popped.
            if (((YLFragmentInFragment) f).popFirstBackStack()) return true;
            FragmentManager fm = f.getFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
                return true;
            }
        }
        return false;
    }

    @Override
    public Fragment getContentRootFragment() {
        // The parent is returned only when it is a YLRootFragment; otherwise the result is null.
        Fragment parent = getParentFragment();
        if (parent == null || !(parent instanceof YLRootFragment)) return null;
        return parent;
    }

    @Override
    public Fragment[] getFrontFragments() {
        Fragment front = null;
        // Before setupData, or when the selected route item has no instance, the result is an
        // empty array.
        if (pageChangeListener != null) {
            Fragment f = pageChangeListener.adapter.tabItems.get(pageChangeListener.selectedPosition).getInstance();
            if (f != null) front = f;
        }
        return (front == null) ? (new Fragment[0]) : new Fragment[]{front};
    }

    @Override
    public void refreshOnViewInFront() {
        Fragment[] fronts = getFrontFragments();
        // Nested fragment containers are refreshed recursively and a
        // YLMypageFragment.YLMyWebviewFragment is reloaded; other fragment types are left alone.
        for (Fragment f : fronts) {
            if (f instanceof YLFragmentInFragment) {
                ((YLFragmentInFragment) f).refreshOnViewInFront();
            } else if (f instanceof YLMypageFragment.YLMyWebviewFragment) {
                ((YLMypageFragment.YLMyWebviewFragment) f).reloadData();
            }
        }
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        // The request goes both to the pager and up through each parent that is a
        // YLFragmentInFragment, so a child can stop every enclosing pager from taking its touches.
        if (pager != null) pager.requestDisallowInterceptTouchEvent(disallow);
        Fragment parent = getParentFragment();
        if (parent != null && parent instanceof YLFragmentInFragment)
            ((YLFragmentInFragment) parent).requestDisallowInterceptTouchEvent(disallow);
    }

    /**
     * Colours of one menu item, read once from its entry's category appearance when the item is
     * built.
     */
    private class ScrollMenuConfig {
        int highlightColor;
        int backgroundColor;
        int selectedBackgroundColor;
        int titleColor;
        int selectedTitleColor;
        int imageColor;
        int selectedImageColor;

        /**
         * A missing or empty value gives 0, which is fully transparent; createMenuItem treats a
         * zero alpha in image-color or title-color as hiding the icon or the title. A non-empty
         * value must be a format Color.parseColor accepts, or it throws IllegalArgumentException.
         */
        private int parseCategoryColor(Context context, YLEntry entry, String name) {
            String platformColor = entry.category.getCategoryAppearance(context, name);
            if (platformColor != null && platformColor.length() != 0) {
                return Color.parseColor(platformColor);
            }
            return 0;
        }

        public ScrollMenuConfig(Context context, YLEntry entry) {
            highlightColor = parseCategoryColor(context, entry, ("highlight-color"));
            backgroundColor = parseCategoryColor(context, entry, ("background-color"));
            selectedBackgroundColor = parseCategoryColor(context, entry, ("selected-background-color"));
            titleColor = parseCategoryColor(context, entry, ("title-color"));
            selectedTitleColor = parseCategoryColor(context, entry, ("selected-title-color"));
            imageColor = parseCategoryColor(context, entry, ("image-color"));
            selectedImageColor = parseCategoryColor(context, entry, ("selected-image-color"));
        }
    }

    /**
     * Receives pager callbacks and keeps the two rows, the indicator and the scroll offset in step
     * with the pages.
     */
    class PageChangeListener implements LoopViewPager.OnPageChangeListener {
        ViewPagerAdapter adapter;
        /**
         * selectedPosition is the last page reported by onPageSelected; lastSettledPosition copies
         * it whenever the state is idle or dragging, and scrollIndicatorTo falls back on it for a
         * negative position.
         */
        int selectedPosition, lastSettledPosition;
        Disposable scrollDisposable;

        PageChangeListener(ViewPagerAdapter adapter) {
            this.adapter = adapter;
        }

        /**
         * Blends each ARGB channel linearly and truncates to an int: ratio 0 gives from and ratio
         * 1 gives to. Blending 0xFF000000 to 0xFFFFFFFF at 0.5 gives 127 per colour channel (255
         * times 0.5 is 127.5) and alpha 255, so 0xFF7F7F7F.
         */
        private int blendColors(float ratio, int from, int to) {
            return ((0xFF & (int) (Color.alpha(to) * ratio + Color.alpha(from) * (1 - ratio))) << 24)
                    | ((0xFF & (int) (Color.red(to) * ratio + Color.red(from) * (1 - ratio))) << 16)
                    | ((0xFF & (int) (Color.green(to) * ratio + Color.green(from) * (1 - ratio))) << 8)
                    | ((0xFF & (int) (Color.blue(to) * ratio + Color.blue(from) * (1 - ratio))) << 0);
        }

        /**
         * Resets every tab except scrollTo to its unselected look, then on completion paints
         * scrollTo as selected through updateColors at offset 0. With count 4 and scrollTo 2, tabs
         * 0, 1 and 3 are reset, then tab 2 is painted.
         */
        private void scheduleScroll(int count, final int scrollTo) {
            if (scrollDisposable != null && !scrollDisposable.isDisposed()) {
                //前回の処理が終わっていない場合は，中断する
                scrollDisposable.dispose();
            }

            // Numbers are emitted on the io scheduler, but observeOn moves every view change back
            // to the main thread, where views must be touched.
            scrollDisposable = Observable.range(0, count)
                    .subscribeOn(Schedulers.io())
                    .filter(new Predicate<Integer>() {
                        @Override
                        public boolean test(Integer integer) throws Exception {
                            return integer != scrollTo;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnComplete(new Action() {
                        @Override
                        public void run() throws Exception {
                            updateColors(scrollTo, 0);
                        }
                    })
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) throws Exception {
                            highlightTab(integer);
                        }
                    });
        }

        /**
         * Last ViewPager scroll state: 0 idle, 1 dragging, 2 settling.
         */
        private int scrollState = 0;

        @Override
        public final void onPageSelected(int position) {
            if (position >= 0) selectedPosition = position;
            // While the user is dragging no reset is scheduled; onPageScrollStateChanged schedules
            // it once the pager returns to idle.
            if (scrollState == 0 || scrollState == 2) {
                this.scheduleScroll(topContainer.getChildCount(), selectedPosition);
            }
            // The newly selected page is refreshed and tracked on every selection, whatever the
            // scroll state.
            refreshOnViewInFront();
            final YLEntry e = adapter.getTabItem(selectedPosition).entry;
            sendScreenTracking(feedTitle, feedId, e.title, e.id);
        }

        @Override
        public final void onPageScrollStateChanged(int state) {
            scrollState = state;
            // Settling is excluded, so during a settle the remembered position is still the page
            // the scroll started from.
            if (state < 2) lastSettledPosition = selectedPosition;

            if (state == 0) {
                this.scheduleScroll(topContainer.getChildCount(), selectedPosition);
            }
        }

        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Called for each scroll step with the left page and the fraction of the way toward
            // the next one.
            scrollIndicatorTo(position, positionOffset);
        }

        final void updateColors(int position, float offset) {
            ViewGroup iView1, iView2;

            // Positions wrap by the item count so the last tab blends into the first; with 5 tabs,
            // position 4 pairs tab 4 with tab 0.
            int translatingPage = position % clickContainer.getChildCount();
            int nextPage = (translatingPage + 1) % clickContainer.getChildCount();

            iView1 = (ViewGroup) clickContainer.getChildAt(translatingPage);
            iView2 = (ViewGroup) clickContainer.getChildAt(nextPage);

            ViewGroup topLayout1 = (ViewGroup) topContainer.getChildAt(translatingPage);
            ViewGroup topLayout2 = (ViewGroup) topContainer.getChildAt(nextPage);

            ScrollMenuConfig config1 = (ScrollMenuConfig) iView1.getTag();
            ScrollMenuConfig config2 = (ScrollMenuConfig) iView2.getTag();
            // As offset goes from 0 to 1, the indicator moves from the first tab's highlight
            // colour to the next tab's, the first tab fades from selected to normal, and the next
            // fades from normal to selected.
            tabMenuSelecter.setColor(blendColors(offset, config1.highlightColor, config2.highlightColor));

            topLayout1.setBackgroundColor(blendColors(offset, config1.selectedBackgroundColor, config1.backgroundColor));
            topLayout2.setBackgroundColor(blendColors(offset, config2.backgroundColor, config2.selectedBackgroundColor));
            // Child 0 of a top item is its icon view, so the icon of the tab being left fades out
            // while the next icon fades in.
            topLayout1.getChildAt(0).setAlpha(1 - offset);
            topLayout2.getChildAt(0).setAlpha(offset);

            (((TextView) iView1.getChildAt(1))).setTextColor(
                    blendColors(offset, config1.selectedTitleColor, config1.titleColor));
            (((TextView) iView2.getChildAt(1))).setTextColor(
                    blendColors(offset, config2.titleColor, config2.selectedTitleColor));
        }

        final void scrollIndicatorTo(int position, float offset) {

            // A negative position falls back to the page after the last settled one.
            if (position < 0) position = lastSettledPosition + 1;

            int count = clickContainer.getChildCount();
            // With no items there is nothing to position.
            if (count == 0) {
                return;
            }
            int translatingPage = position % count;
            int nextPage = (translatingPage + 1) % count;


            View iView1, iView2;

            iView1 = clickContainer.getChildAt(translatingPage);
            iView2 = clickContainer.getChildAt(nextPage);

            updateColors(translatingPage, offset);
            /*
             * indicator scroll manually
             * */

            int screenWidth = YLApplication.getDisplayWidth(getContext());
            // Right edge of the last item, the full content width; it is added to the target when
            // the pair wraps from the last tab to the first.
            int leftOfLastItem = clickContainer.getChildAt(clickContainer.getChildCount() - 1).getLeft()
                    + clickContainer.getChildAt(clickContainer.getChildCount() - 1).getWidth();

            //0~1 0になるとiView1,1になるとiView2
            int scrollXBase = iView1.getLeft() - (screenWidth - iView1.getWidth()) / 2;

            // The indicator width moves linearly from the first tab's width to the next tab's.
            int indicatorWidth = iView2 == null
                    ? iView1.getWidth()
                    : (int) (iView1.getWidth() * (1 - offset) + iView2.getWidth() * offset);

            //ラッピングした時に適切な位置にスクロールさせる処理
            int nextScrollScrollX = iView2.getLeft() - (screenWidth - iView2.getWidth()) / 2;
            // Each target scroll centres its tab on screen: a tab at left 400 and width 200 on a
            // 1080 px screen gives 400 minus 440, so -40. On a wrap the next target is shifted one
            // content width right so scrolling keeps going forward; with five 300 px tabs, tab 4
            // gives 810 and tab 0 gives -390 plus 1500, so 1110.
            if (nextPage < translatingPage) nextScrollScrollX += leftOfLastItem;

            // Interpolated by offset, so halfway between 810 and 1110 gives 960.
            int scrollX = (int) (scrollXBase + (nextScrollScrollX - scrollXBase) * offset);

            // A negative value is moved up by one container width and then reduced modulo that
            // width, skipped when the width is zero; -390 with a 1500 px container becomes 1110.
            if (scrollX < 0) scrollX += clickContainer.getWidth();

            int clickContainerWidth = clickContainer.getWidth();
            if (clickContainerWidth != 0) scrollX = scrollX % clickContainerWidth;

            // The indicator is centred on screen and shifted by the same scrollX as the track, so
            // after scrolling it sits under the current tab.
            tabMenuSelecter.setX((screenWidth - indicatorWidth) / 2 + scrollX);
            tabMenuSelecter.setWidth(indicatorWidth);

            trackScroller.scrollTo(scrollX, 0);
        }
    }

    /**
     * Gives one tab its unselected look: normal background on the top item, the icon view's first
     * child hidden and second shown, and the normal title colour on the click item. setupData
     * applies it to every tab, and scheduleScroll to each tab other than the selected one.
     */
    private void highlightTab(int index) {
        ViewGroup clickMenu = (ViewGroup) clickContainer.getChildAt(index);
        ViewGroup tabMenu = (ViewGroup) topContainer.getChildAt(index);

        ScrollMenuConfig config = (ScrollMenuConfig) clickMenu.getTag();

        tabMenu.setBackgroundColor(config.backgroundColor);
        ((ViewGroup) tabMenu.getChildAt(0)).getChildAt(0).setAlpha(0f);
        ((ViewGroup) tabMenu.getChildAt(0)).getChildAt(1).setAlpha(1f);
        ((TextView) clickMenu.getChildAt(1)).setTextColor(config.titleColor);
    }

    /**
     * Pages for the pager: one YLRouteitem per feed entry, each opened as a YLRootFragment.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter {
        public ArrayList<YLRouteitem> tabItems = new ArrayList<>();

        private int selectedIndex = 0;

        /**
         * selectedPosition marks the page told through BUNDLE_IS_CURRENT_FRAGMENT that it is the
         * current one.
         */
        public ViewPagerAdapter(FragmentManager fm, int selectedPosition) {
            super(fm);
            selectedIndex = selectedPosition;
        }

        public void add(YLScrollMenuJSON.Entry entry) {
            // The icon path comes from YLApplication.getIconPath for the entry's content source,
            // and the numeric icon is left at 0.
            String path = YLApplication.getIconPath(entry.content._src);
            YLRouteitem item = new YLRouteitem();
            item.title = entry.title;
            item.icon_url = path;
            item.icon = 0;
            item.clss = YLRootFragment.class;
            item.entry = entry;

            tabItems.add(item);
        }

        @Override
        public Fragment getItem(int i) {
            YLRouteitem item = tabItems.get(i);
            // args is not created here, so the same bundle object gets both flags rewritten for
            // each page before it is passed to getFragment.
            args.putBoolean("SCROLL_MENU", true);
            args.putBoolean(BUNDLE_IS_CURRENT_FRAGMENT, i == selectedIndex);
            Fragment fragment = item.getFragment(args);
            return fragment;
        }

        public YLRouteitem getTabItem(int i) {
            return tabItems.get(i);
        }

        @Override
        public int getCount() {
            return tabItems.size();
        }
    }

    /**
     * Builds one menu item: a square icon view, then a title of the given height, in a horizontal
     * LinearLayout tagged with its ScrollMenuConfig. With fade false it shows background and icon
     * but a transparent title, as in the top row; with fade true it shows the title and hides the
     * icon while keeping its space, as in the click row.
     */
    private View createMenuItem(Context context, YLScrollMenuJSON.Entry entry, final int padding[], int textSize, final int height, boolean fade, View.OnClickListener clickListener) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final ScrollMenuConfig config = new ScrollMenuConfig(context, entry);
        float density = getResources().getDisplayMetrics().density;

        final LinearLayout itmenp = new LinearLayout(getContext());

        // sep is 5 dp, so at density 2 it is 10 px and the icon is height minus 20 px on each
        // side.
        final int sep = (int) (5 * density);
        final TextView text = (TextView) inflater.inflate(R.layout.tab_item, topContainer, false);
        text.setText(entry.title);
        text.setTextSize(textSize);
        text.setTag(config);
        text.setGravity(Gravity.CENTER);
        text.setPadding(sep, 0, sep, 0);

        Paint mPaint = new Paint();
        mPaint.setTextSize(textSize);
        Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
        float topSpace = Math.abs(fontMetrics.top);
        float bottomSpace = Math.abs(fontMetrics.bottom);

        final YLCustomImageView image = new YLCustomImageView(getContext());
        image.setPadding(sep, sep, sep, sep);
        image.load(entry.content._src, config.imageColor, config.selectedImageColor, new YLCustomImageView.OnLoadListener() {
            @Override
            public void onLoaded(boolean success) {
            }
        });

        if (!fade) {
            itmenp.setBackgroundColor(config.backgroundColor);
            text.setTextColor(Color.TRANSPARENT);
        } else {
            image.setVisibility(View.INVISIBLE);
            text.setTextColor(config.titleColor);
        }

        // A zero alpha in image-color, including the 0 given for a missing value, removes the icon
        // and its horizontal padding.
        if ((config.imageColor >> 24 & 0xff) == 0) {
            image.setVisibility(View.GONE);
            image.setPadding(0, sep, 0, sep);
        }

        int gravity = Gravity.CENTER_VERTICAL;
        // A zero alpha in title-color removes the title and centres the icon in the item.
        if ((config.titleColor >> 24 & 0xff) == 0) {
            text.setVisibility(View.GONE);
            image.setPadding(0, sep, 0, sep);
            gravity = Gravity.CENTER;
        }

        itmenp.addView(image, new LinearLayout.LayoutParams(height - sep * 2, height - sep * 2));
        itmenp.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));

        itmenp.setPadding(padding[0], padding[1], padding[2], padding[3]);
        itmenp.setTag(config);
        itmenp.setGravity(gravity);

        // Only the click row passes a listener, so top-row items get none here.
        if (clickListener != null) itmenp.setOnClickListener(clickListener);
        return itmenp;
    }


    protected void setupData(YLScrollMenuJSON data) {

        // The response can arrive after the fragment is detached; then nothing is built.
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        // Title order: getNavigationTitle, then the NAVIGATION_TITLE argument, then an empty
        // string.
        navigationTitle = getNavigationTitle();
        if (navigationTitle == null) {
            navigationTitle = getArguments().getString("NAVIGATION_TITLE");
            if (navigationTitle == null) navigationTitle = "";
        }

        feedTitle = data.feed.title;
        if (feedTitle == null) feedTitle = "";

        feedId = data.feed.id;


        // Both rows are cleared so a reload rebuilds them from the new feed instead of appending
        // to the old items.
        topContainer.removeAllViews();
        clickContainer.removeAllViews();
        int padding[] = null;
        int margin[] = null;
        int height = 0;
        int radius = 0;
        int textSize = 0;

        float density = YLApplication.getDensity(getActivity());

        HashMap<String, String> layout = getCategoryConfig(data.feed.category);
        // The appearance must supply height and radius as integers, or Integer.parseInt
        // throws; a decimal text-font-size is truncated. Height and radius are scaled by density, for example 44 at
        // density 2 gives 88 px. The font size is not scaled.
        height = (int) (Integer.parseInt(layout.get("height")) * density);
        // padding and margin are converted from CSS-style values by YLStringUtil; padding goes to
        // every item, while margin and radius go to the indicator.
        padding = YLStringUtil.cssPositionToAndroidPosition(layout.get("padding"), density);
        margin = YLStringUtil.cssPositionToAndroidPosition(layout.get("margin"), density);
        radius = (int) (Integer.parseInt(layout.get("radius")) * density);
        textSize = (int) Float.parseFloat(layout.get("text-font-size"));
        tabMenuSelecter.setMargin(margin);
        tabMenuSelecter.setRadius(radius);



        // The adapter's current page is the one restored in onCreateView.
        final ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager(), initialPosition);
        final int finalHeight = height;
        final int[] finalPadding = padding;
        final int finalTextSize = textSize;

        // Each entry becomes one page plus two menu items of equal size: the top-row item and the
        // click-row item that selects this page when tapped.
        for (int i = 0; i < data.feed.entry.size(); i++) {
            YLScrollMenuJSON.Entry entry = data.feed.entry.get(i);
            adapter.add(entry);

            topContainer.addView(
                    createMenuItem(activity, entry, finalPadding, finalTextSize, height, false, null),
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, finalHeight));
            final int position = i;
            clickContainer.addView(
                    createMenuItem(activity, entry, finalPadding, finalTextSize, finalHeight, true,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    pager.setCurrentItem(position);
                                }
                            }),
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height));
        }
        pager.setAdapter(adapter);
        pager.setCurrentItem(initialPosition, false);

        // The listener is set only after the initial setCurrentItem, so that jump fires no
        // callbacks, and both positions are seeded from the pager here instead.
        pager.setOnPageChangeListener(pageChangeListener = new PageChangeListener(adapter));
        pageChangeListener.selectedPosition = pageChangeListener.lastSettledPosition = pager.getCurrentItem();

        // Measuring with UNSPECIFIED specs gives the row's natural width before any width is
        // forced.
        clickContainer.measure(View.MeasureSpec.makeMeasureSpec(
                0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // If the items fit, each gets an equal share of the display width and the integer
        // remainder stays unused: 1080 px across 7 items gives 154 px each, 1078 px in total.
        boolean fitScreen = clickContainer.getMeasuredWidth() < YLApplication.getDisplayWidth(getContext());

        if (fitScreen) {
            int max = clickContainer.getChildCount();
            int width = YLApplication.getDisplayWidth(getContext()) / max;
            // The top item at the same index gets the same width so both rows stay aligned.
            for (int i = 0; i < max; i++) {
                {
                    View v = clickContainer.getChildAt(i);
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    lp.width = width;
                    v.setLayoutParams(lp);
                }
                {
                    View v = topContainer.getChildAt(i);
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    lp.width = width;
                    v.setLayoutParams(lp);
                }
            }
        }

        // Every tab starts with its unselected look; the selected look comes from later pager
        // callbacks.
        for (int i = 0; i < topContainer.getChildCount(); i++) {
            highlightTab(i);
        }

        // The third argument is true only when the items do not fit the screen.
        trackScroller.setChildViewGroup(contentLayout,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, finalHeight), !fitScreen);

        // Tracks the page shown once the menu has been built.
        YLEntry entry = adapter.getTabItem(pager.getCurrentItem()).entry;
        sendScreenTracking(feedTitle, feedId, entry.title, entry.id);
    }

    private void sendScreenTracking(String feedTitle, String feedId, String title, String id) {

        // Tracking is dropped when the fragment is not attached.
        FragmentActivity activity = getActivity();
        if (activity != null) YLAnalytics.sendScreenTrackingForScrollMenu(activity, feedTitle, feedId, title, id);
    }

}
