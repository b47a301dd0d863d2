/*
 * Shows the user's favorite entries, fetched from the tab's link, in a RecyclerView laid out
 * either as a two-column staggered grid or as a horizontal pager with one card per page and a
 * toolbar of action icons. The mode comes from BUNDLE_KEY_LAYOUT_MANAGER in the arguments. Tapping
 * a grid card replaces this fragment with a new horizontal instance and passes it the loaded feed
 * JSON and the image size cache, so the pager can draw before its own request returns. A
 * shared-element move transition links the two images, and the pager reports its current page back
 * to the grid through setTransitionPosition on its target fragment. Data reloads on resume and, in
 * grid mode, whenever a local "YLFavoriteSaveDone" broadcast arrives.
 */
package li.yapp.sdk.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.SharedElementCallback;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.joooonho.SelectableRoundedImageView;

import io.reactivex.functions.Consumer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import li.yapp.sdk.R;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.database.YLFavorite;
import li.yapp.sdk.model.YLRedirectConfig;
import li.yapp.sdk.model.gson.YLCommonEntry;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLFavoriteJSON;
import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.rx.request.RequestObservable2;
import li.yapp.sdk.rx.request.StateCacheResponse;
import li.yapp.sdk.support.YLGlideSupport;
import li.yapp.sdk.util.YLAPIUtil;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.util.YLIOSCompatibility;
import li.yapp.sdk.util.YLImageUtil;
import li.yapp.sdk.util.YLWindowUtil;
import li.yapp.sdk.view.YLCustomView;
import li.yapp.sdk.view.YLLinearLayoutWithMaxHeight;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;

public class YLFavoriteFragment extends YLBaseFragment {
    private static final String TAG3 = "YLScrollMenuFragment";
    /**
     * Argument keys read in onCreateView and in the holder constructor, and written by the grid
     * card's click handler: layout mode, first index, serialized feed JSON and serialized image
     * size cache.
     */
    public static final String BUNDLE_KEY_LAYOUT_MANAGER = "BUNDLE_KEY_LAYOUT_MANAGER";
    public static final String BUNDLE_KEY_LAYOUT_MANAGER_START_INDEX = "BUNDLE_KEY_LAYOUT_MANAGER_START_INDEX";
    public static final String BUNDLE_KEY_TRANSITION_JSON = "BUNDLE_KEY_TRANSITION_JSON";
    public static final String BUNDLE_KEY_IMAGE_SIZE_CACHE = "BUNDLE_KEY_IMAGE_SIZE_CACHE";
    /**
     * The two layout modes. onCreateView treats any value other than HORIZONTAL as the grid, while
     * the shared element callbacks and the click handlers test each value exactly.
     */
    public static final int BUNDLE_VALUE_LAYOUT_MANAGER_STAGGERED_GRID = 0;
    public static final int BUNDLE_VALUE_LAYOUT_MANAGER_HORIZONTAL = 1;

    private View rootView;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private MyAdapter adapter;
    private LinearLayout toolbarLayout;
    private CardView emptyMessageCardView;
    private TextView emptyMessageTextView;
    /**
     * Position scrolled to after each data load and used to pick the toolbar. It comes from the
     * arguments, from the first fully visible page in onPause in horizontal mode, or from
     * transitionPosition when the grid returns with that card off screen.
     */
    private int startIndex = 0;
    /**
     * Decoded bitmap sizes keyed by content image URL. Glide fills it when a load finishes, and it
     * is consulted when the entry itself gives no size. It is sent as JSON to the horizontal
     * fragment, which swaps in the decoded map when that map is not null.
     */
    protected ConcurrentHashMap<String, YLImageUtil.Size> sizeCache = new ConcurrentHashMap<>();
    int layoutManagerType = BUNDLE_VALUE_LAYOUT_MANAGER_STAGGERED_GRID;
    /**
     * Page last reported by a horizontal child through setTransitionPosition. -1 means none, and
     * then the grid callback maps no shared element.
     */
    private int transitionPosition = -1;
    /**
     * Visible grid range saved in onPause. When the view is rebuilt, it decides whether the
     * returning card is still on screen.
     */
    Pair<Integer, Integer> firstAndLastPosition = new Pair<>(0, 0);
    /**
     * Set when the view was filled from the transition JSON, so that the first onResume sends no
     * request. onResume clears it, so later resumes reload.
     */
    boolean skipNextReload = false;

    SharedElementCallback gridSharedElementCallback = new SharedElementCallback() {
        // Throws away whatever the framework proposed and maps only the image of the card at
        // transitionPosition, found through the item_ tag that setItem puts on the card. If the
        // position is out of range or that card is not laid out, both collections stay empty and
        // nothing animates.
        @Override
        public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
            if (layoutManagerType == BUNDLE_VALUE_LAYOUT_MANAGER_STAGGERED_GRID) {
                names.clear();
                sharedElements.clear();
                int index = transitionPosition;
                if (0 <= index && index < adapter.items.size()) {
                    String transitionName = adapter.items.get(index).getTransitionName();
                    View itemView = recyclerView.findViewWithTag("item_" + transitionName);
                    if (itemView != null) {
                        ImageView view = (ImageView) itemView.findViewById(R.id.imageView);
                        if (view != null) {
                            names.add(transitionName);
                            sharedElements.put(transitionName, view);
                        }
                    }
                }
            }
        }
    };

    SharedElementCallback horizontalSharedElementCallback = new SharedElementCallback() {
        // Does the same mapping for the pager, but takes the position from the first fully visible
        // page, so the image that animates back is the page the user ended on. The index is -1
        // when no page is fully visible, and then nothing is mapped.
        @Override
        public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
            if (layoutManagerType == BUNDLE_VALUE_LAYOUT_MANAGER_HORIZONTAL) {
                int index = ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
                names.clear();
                sharedElements.clear();
                if (0 <= index && index < adapter.items.size()) {
                    String transitionName = adapter.items.get(index).getTransitionName();
                    View itemView = recyclerView.findViewWithTag("item_" + transitionName);
                    if (itemView != null) {
                        ImageView view = (ImageView) itemView.findViewById(R.id.imageView);
                        if (view != null) {
                            names.add(transitionName);
                            sharedElements.put(transitionName, view);
                        }
                    }
                }
            }
        }
    };

    BroadcastReceiver saveDoneReceiver = new BroadcastReceiver() {
        // Reloads the grid when a favorite is saved elsewhere. It is registered only between
        // onResume and onPause and does nothing in horizontal mode.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (layoutManagerType == BUNDLE_VALUE_LAYOUT_MANAGER_STAGGERED_GRID) {
                reloadData();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_favorite, container, false);

        YLCustomView.customFragmentView(this, rootView);

        // The adapter is kept across onCreateView calls on the same instance, so items loaded
        // earlier are still present when the grid decides below how to restore a returning card.
        if (adapter == null) {
            adapter = new MyAdapter(this);
        }
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setHorizontalScrollBarEnabled(false);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        toolbarLayout = (LinearLayout) rootView.findViewById(R.id.favorite_toolbar);
        emptyMessageCardView = (CardView) rootView.findViewById(R.id.emptyMessageCardView);
        emptyMessageTextView = (TextView) rootView.findViewById(R.id.emptyMessageTextView);
        // Missing arguments act like an empty bundle, which gives grid mode at index 0.
        Bundle argument = getArguments();
        if (argument == null) {
            argument = new Bundle();
        }
        startIndex = argument.getInt(BUNDLE_KEY_LAYOUT_MANAGER_START_INDEX, 0);
        layoutManagerType = argument.getInt(BUNDLE_KEY_LAYOUT_MANAGER, BUNDLE_VALUE_LAYOUT_MANAGER_STAGGERED_GRID);
        // PagerSnapHelper snaps scrolling to one card at a time, which turns the horizontal list
        // into a pager.
        if (layoutManagerType == BUNDLE_VALUE_LAYOUT_MANAGER_HORIZONTAL) {
            layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(layoutManager);
            new PagerSnapHelper().attachToRecyclerView(recyclerView);
        } else {
            // Grid mode uses two vertical columns.
            layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
        }
        if (layoutManagerType == BUNDLE_VALUE_LAYOUT_MANAGER_HORIZONTAL) {
            // Setup scroll listener for horizontal scroll
            this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // After each scroll, the toolbar is rebuilt for the first fully visible page,
                    // and that page is pushed to the grid fragment that opened this one so the
                    // return transition targets the right card. A scroll that leaves no page fully
                    // visible is ignored.
                    if (layoutManager == null) {
                        return;
                    }
                    if (!(layoutManager instanceof LinearLayoutManager)) {
                        return;
                    }
                    int position = ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    YLFavoriteFragment.this.renderToolbar(position);
                    Fragment fragment = getTargetFragment();
                    if (fragment != null && fragment instanceof YLFavoriteFragment) {
                        ((YLFavoriteFragment) fragment).setTransitionPosition(position);
                    }
                }
            });
            // The enter transition waits until the list is about to draw, so the shared image
            // exists when the move runs. The listener removes itself so it fires only once.
            postponeEnterTransition();
            recyclerView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                        startPostponedEnterTransition();
                        return true;
                    }
                }
            );
            // The toolbar is shown only in the pager; grid mode hides it below.
            toolbarLayout.setVisibility(View.VISIBLE);
        } else {
            // On return to an existing grid, a card the pager ended on outside the range visible
            // at pause is scrolled to directly, without postponing. Otherwise the transition waits
            // for the first draw and then recomputes span assignments so the staggered columns lay
            // out again. Example: with saved range (4, 9), transitionPosition 12 scrolls to 12,
            // while 6 takes the postponed path.
            if (adapter.items.size() > 0 && transitionPosition >= 0) {
                if (transitionPosition < firstAndLastPosition.first || firstAndLastPosition.second < transitionPosition) {
                    startIndex = transitionPosition;
                    recyclerView.scrollToPosition(startIndex);
                } else {
                    postponeEnterTransition();
                    recyclerView.getViewTreeObserver().addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                                startPostponedEnterTransition();
                                ((StaggeredGridLayoutManager) layoutManager).invalidateSpanAssignments();
                                return true;
                            }
                        }
                    );
                }
            } else {
                // First load, or no page was reported: the transition is postponed in the same
                // way.
                postponeEnterTransition();
                recyclerView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                            startPostponedEnterTransition();
                            ((StaggeredGridLayoutManager) layoutManager).invalidateSpanAssignments();
                            return true;
                        }
                    }
                );
            }
            toolbarLayout.setVisibility(View.GONE);
        }

        // Only Lollipop and later put the transition data into the arguments in the click handler,
        // so it is read only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // When the grid passed its feed JSON, the pager fills the adapter at once, applies
            // half the feed margin as list padding, scrolls to the tapped card and builds its
            // toolbar. It then sets skipNextReload so onResume makes no request.
            String json = argument.getString(BUNDLE_KEY_TRANSITION_JSON, "");
            if (!json.isEmpty()) {
                YLFavoriteJSON response = YLGsonUtil.gson().fromJson(json, YLFavoriteJSON.class);
                adapter.setListItems(response);
                adapter.notifyDataSetChanged();
                int margin = response.feed.getParsedCategory(getContext()).margin;
                // Half the margin on the list plus half on each card in setItem gives a full
                // margin both between cards and at the list edges. For example, margin 10 gives 5
                // + 5.
                recyclerView.setPadding(margin / 2, margin / 2, margin / 2, margin / 2);
                recyclerView.scrollToPosition(startIndex);
                renderToolbar(startIndex);
                skipNextReload = true;
            }
            String imageSizeJson = argument.getString(BUNDLE_KEY_IMAGE_SIZE_CACHE, "");
            if (!imageSizeJson.isEmpty()) {
                Gson gson = YLGsonUtil.gson();
                // TypeToken keeps the generic map type so Gson builds Size values. A null result
                // leaves the current cache in place.
                Type type = new TypeToken<ConcurrentHashMap<String, YLImageUtil.Size>>() {}.getType();
                ConcurrentHashMap<String, YLImageUtil.Size> sizes = gson.fromJson(imageSizeJson, type);
                if (sizes != null) {
                    sizeCache = sizes;
                }
            }
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits the receiver to the resumed state.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(saveDoneReceiver, new IntentFilter("YLFavoriteSaveDone"));
        if (skipNextReload) {
            skipNextReload = false;
        } else {
            this.reloadData();
        }
    }

    @Override
    public void onPause() {
        // The scroll position is saved before pausing. The pager's fully visible page becomes
        // startIndex for the next reload, and the grid records its visible range for the return
        // check in onCreateView.
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(saveDoneReceiver);
        if (layoutManagerType == BUNDLE_VALUE_LAYOUT_MANAGER_HORIZONTAL) {
            startIndex = ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
        } else {
            firstAndLastPosition = getFirstAndLastPositionFromStaggeredGridLayoutManager((StaggeredGridLayoutManager) layoutManager);
        }
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // When shown, span assignments are recomputed. When hidden, the top entry of this
        // fragment's back stack is popped.
        if (isVisibleToUser) {
            ((StaggeredGridLayoutManager) layoutManager).invalidateSpanAssignments();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * One request object per fragment. reloadData binds it to the tab link again each time and
     * hands it to the base class through setRequestObservable.
     */
    RequestObservable2<YLFavoriteJSON> favoriteRequest = new RequestObservable2<>(YLFavoriteJSON.class);

    @Override
    public void reloadData() {
        // Each delivered state is handled on its own. A non-cache state first stores every entry
        // id as a favorite. The list is redrawn only for cached data or when hasUpdate is set, so
        // a network response without an update leaves the view as it is.
        favoriteRequest.bind(tabbarLink._href, new Consumer<StateCacheResponse<YLFavoriteJSON>>() {
            @Override
            public void accept(StateCacheResponse<YLFavoriteJSON> state) throws Exception {
                FragmentActivity activity = getActivity();
                // Returns early when the fragment is detached, since the activity is needed both
                // for the favorite store and for parsing categories.
                if (activity == null) return;
                if (!state.isCache) {
                    for (YLFavoriteJSON.Entry entry : state.json.feed.entry) {
                        YLFavorite favorite = YLFavorite.getInstance(activity, entry.id);
                        favorite.save(null);
                    }
                }
                if (state.isCache || state.hasUpdate) {
                    adapter.setListItems(state.json);
                    adapter.notifyDataSetChanged();
                    // An empty feed shows the message card, with its text tinted in the feed's
                    // title color.
                    if (state.json.feed.entry.isEmpty()) {
                        YLFavoriteJSON.ParsedFeedCategory parsedFeedCategory = state.json.feed.getParsedCategory(getActivity());
                        emptyMessageTextView.setTextColor(parsedFeedCategory.title_color);
                        emptyMessageCardView.setVisibility(View.VISIBLE);
                    } else {
                        emptyMessageCardView.setVisibility(View.GONE);
                    }
                    int margin = state.json.feed.getParsedCategory(activity).margin;
                    recyclerView.setPadding(margin / 2, margin / 2, margin / 2, margin / 2);
                    // Scrolls back to startIndex after each redraw, so a reload keeps the pager on
                    // the page saved in onPause.
                    recyclerView.scrollToPosition(startIndex);
                    renderToolbar(startIndex);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Failures are printed, and a toast is shown only while attached.
                throwable.printStackTrace();
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                Toast.makeText(activity, R.string.no_data_found, Toast.LENGTH_LONG).show();
            }
        });
        setRequestObservable(favoriteRequest);
    }

    /**
     * Returns the span-wide range used to decide whether a card is on screen. min comes from the
     * spans' first visible positions, and max from the array after
     * findLastVisibleItemPositions(from) has written into it. A null manager, or no values past the
     * starting bounds, yields (0, 0).
     */
    public static Pair<Integer, Integer> getFirstAndLastPositionFromStaggeredGridLayoutManager(StaggeredGridLayoutManager layoutManager) {
        int min = Integer.MAX_VALUE;
        int max = -1;
        if (layoutManager != null) {
            int[] from = layoutManager.findFirstVisibleItemPositions(null);
            for (int i = 0; i < from.length; i++) {
                if (min > from[i]) {
                    min = from[i];
                }
            }
            // The same array is reused: findLastVisibleItemPositions overwrites from, so the
            // minimum has to be taken before this call.
            layoutManager.findLastVisibleItemPositions(from);
            for (int i = 0; i < from.length; i++) {
                if (max < from[i]) {
                    max = from[i];
                }
            }
        }
        // Example with spans whose first positions are [3, 4] and last positions are [8, 9]: min 3
        // and max 9 give (3, 9).
        if (min > max) {
            min = 0;
            max = 0;
        }
        return new Pair<>(min, max);
    }

    /**
     * Called by a horizontal child on each scroll. Read by gridSharedElementCallback and by
     * onCreateView when this grid's view is rebuilt.
     */
    public void setTransitionPosition(int position) {
        transitionPosition = position;
    }

    /**
     * Rebuilds the toolbar for the entry at index, clamping negatives to 0. When the index is past
     * the end, it only clears the toolbar. Each toolbar item gets one inflated cell, and an item
     * without an image source keeps an empty cell with no click handler.
     */
    private void renderToolbar(int index) {
        if (index < 0) { index = 0; }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        toolbarLayout.removeAllViews();
        if (adapter.items.size() > index) {
            for (final YLFavoriteJSON.Toolbar toolbar : adapter.items.get(index).entry.toolbar) {
                final View view = inflater.inflate(R.layout.cell_favorite_toolbar, toolbarLayout, false);
                final ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
                toolbarLayout.addView(view);
                String url = toolbar.content._src;
                if (url == null || url.isEmpty()) { continue; }
                YLLink favoriteLink = null;
                if (toolbar.link.size() > 0) {
                    for (final YLLink link : toolbar.link) {
                        final String href = link._href;
                        // A link starting with native:/action/favorite makes the cell a like
                        // toggle for the id in its query. The icon shows the stored state now and
                        // flips at once on tap, before the redirect runs the action. Only the
                        // first such link is used.
                        if (href != null && !href.isEmpty() && href.startsWith("native:/action/favorite")) {
                            favoriteLink = link;
                            final String id = Uri.parse(href).getQueryParameter("id");
                            YLFavorite favorite = YLFavorite.getInstance(getContext(), id);
                            setLikeButtonState(imageView, favorite.has());
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The instance is fetched again on tap, so the icon flips from
                                    // the stored state at that moment and not from the state at
                                    // render time.
                                    YLFavorite favorite = YLFavorite.getInstance(getContext(), id);
                                    setLikeButtonState(imageView, !favorite.has());
                                    YLRedirectConfig.from(YLFavoriteFragment.this)
                                        .fakeEntry(href)
                                        .redirect();
                                }
                            });
                            break;
                        }
                    }
                }
                // Cells without a favorite link load their own image and, on tap, follow the first
                // link that can load a URL. If no link can, the tap does nothing.
                if (favoriteLink == null) {
                    GlideApp.with(this).load(toolbar.content._src).centerInside().into(imageView);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            for (final YLLink link : toolbar.link) {
                                if (link.canLoadUrl()) {
                                    YLRedirectConfig.from(YLFavoriteFragment.this)
                                            .fakeEntry(link)
                                            .redirect();
                                    break;
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Chooses the selected or the plain like icon and resolves its relative path through
     * YLAPIUtil.getAbsoluteUrl before loading it.
     */
    private void setLikeButtonState(ImageView imageView, boolean on) {
        String url = on
            ? YLAPIUtil.getAbsoluteUrl(getContext(), "static/2x/icon/ico_like-selected.png")
            : YLAPIUtil.getAbsoluteUrl(getContext(), "static/2x/icon/ico_like.png");
        GlideApp.with(YLFavoriteFragment.this).load(url).centerInside().into(imageView);
    }

    /**
     * Holds one MyItem per feed entry. Every holder is the Default cell, whatever the view type.
     */
    public static final class MyAdapter extends RecyclerView.Adapter<MyViewHolder> {
        List<MyItem> items = new ArrayList<>();
        /**
         * Time of the last setListItems. It is handed to each new holder so that horizontal cards
         * created just after a data change fade in; holders created later get an older time and
         * skip the fade.
         */
        DateTime lastUpdated = DateTime.now();
        YLFavoriteFragment fragment;

        public MyAdapter(YLFavoriteFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Builds a fresh list instead of clearing the old one. The caller must call
         * notifyDataSetChanged afterwards, as both callers do.
         */
        public final void setListItems(final YLFavoriteJSON json) {
            items = new ArrayList<>();
            for (YLFavoriteJSON.Entry entry : json.feed.entry) {
                items.add(new MyItem(json, entry));
            }
            lastUpdated = DateTime.now();
        }

        @Override
        public final MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout ll = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_favorite_default, parent, false);
            return new MyViewHolder.Default(fragment, ll, lastUpdated);
        }

        @Override
        public final int getItemViewType(int index) {
            // Reports the entry's own view type even though onCreateViewHolder builds the same
            // cell for every type. Different types only keep RecyclerView from reusing a holder
            // across them.
            return items.get(index).entry.getViewType();
        }

        @Override
        public final void onBindViewHolder(MyViewHolder h, int index) {
            h.setItem(items.get(index));
        }

        @Override
        public final int getItemCount() {
            return items.size();
        }
    }

    /**
     * Base holder that reads the layout mode from the fragment's arguments itself, because the
     * adapter does not pass it. In horizontal mode the cell is centred and stretched to the list's
     * height.
     */
    static abstract class MyViewHolder extends RecyclerView.ViewHolder {
        int layoutManagerType = BUNDLE_VALUE_LAYOUT_MANAGER_STAGGERED_GRID;
        YLFavoriteFragment fragment;
        Context context;
        float widthRatio;

        public abstract void setItem(MyItem item);

        public MyViewHolder(YLFavoriteFragment fragment, View view) {
            super(view);
            this.fragment = fragment;
            this.context = fragment.getContext();
            Bundle arg = fragment.getArguments();
            if (arg == null) { arg = new Bundle(); }
            layoutManagerType = arg.getInt(BUNDLE_KEY_LAYOUT_MANAGER, BUNDLE_VALUE_LAYOUT_MANAGER_STAGGERED_GRID);
            if (layoutManagerType == BUNDLE_VALUE_LAYOUT_MANAGER_HORIZONTAL) {
                ((LinearLayout) view).setGravity(Gravity.CENTER);
                view.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            widthRatio = YLIOSCompatibility.widthRatio(context);
        }

        public static class Default extends MyViewHolder {
            CardView cardView;
            SelectableRoundedImageView contentImageView;
            YLLinearLayoutWithMaxHeight textComponent;
            TextView titleView;
            TextView detailView;
            YLLinearLayoutWithMaxHeight textComponent2;
            TextView titleView2;
            TextView detailView2;
            int margin = 0;
            float cornerRadius = 0;
            int borderWidth = 0;
            DateTime adapterUpdateTime;

            public Default(YLFavoriteFragment fragment, View view, DateTime adapterUpdateTime) {
                super(fragment, view);
                this.adapterUpdateTime = adapterUpdateTime;
                this.cardView = (CardView) view.findViewById(R.id.cardView);
                this.contentImageView = (SelectableRoundedImageView) view.findViewById(R.id.imageView);
                this.textComponent = (YLLinearLayoutWithMaxHeight) view.findViewById(R.id.textComponent);
                this.titleView = (TextView) view.findViewById(R.id.textView);
                this.detailView = (TextView) view.findViewById(R.id.detailView);
                this.textComponent2 = (YLLinearLayoutWithMaxHeight) view.findViewById(R.id.textComponent2);
                this.titleView2 = (TextView) view.findViewById(R.id.textView2);
                this.detailView2 = (TextView) view.findViewById(R.id.detailView2);
            }

            @Override
            public void setItem(final MyItem item) {
                // Applies the entry's style on every bind, because holders are reused. The card
                // gets a translucent rounded background with the entry's border, and both text
                // blocks get the same color rounded only at the bottom, inset by the border width
                // so the stroke stays visible.
                final YLFavoriteJSON.ParsedEntryCategory parsedEntryCategory = item.entry.getParsedCategory(context);
                cornerRadius = parsedEntryCategory.corner_radius;
                margin = item.json.feed.getParsedCategory(context).margin;
                borderWidth = parsedEntryCategory.border_width;
                GradientDrawable background = new GradientDrawable();
                background.setStroke(borderWidth, parsedEntryCategory.border_color);
                background.setCornerRadius(cornerRadius);
                // Alpha is fixed at 70%: round(255 × 0.70) = 179, combined with the RGB of the
                // entry's background color.
                int backgroundColor = Color.argb(
                    Math.round(255 * 0.70f),
                    Color.red(parsedEntryCategory.background_color),
                    Color.green(parsedEntryCategory.background_color),
                    Color.blue(parsedEntryCategory.background_color));
                background.setColor(backgroundColor);
                cardView.setRadius(cornerRadius);
                cardView.setBackground(background);
                cardView.setPreventCornerOverlap(false);
                GradientDrawable background2 = new GradientDrawable();
                background2.setColor(backgroundColor);
                // Radii come as x/y pairs in the order top-left, top-right, bottom-right,
                // bottom-left, so only the two bottom corners are rounded.
                background2.setCornerRadii(new float[]{0, 0, 0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
                textComponent2.setBackground(background2);
                textComponent.setBackground(background2);
                setViewMargins(textComponent2, borderWidth, 0, borderWidth, borderWidth);
                setViewMargins(textComponent, borderWidth, 0, borderWidth, borderWidth);

                if (layoutManagerType == BUNDLE_VALUE_LAYOUT_MANAGER_HORIZONTAL) {
                    // The text area may take at most a third of the tallest image that fits, and
                    // the card spans 83.7% of the display. Example: content area 1800 px, toolbar
                    // 150 px and margin 20 give a 1630 px maximum image height and a 543 px text
                    // limit; a 1080 px display gives a 903 px card.
                    final float maxTextAreaHeightRatio = 0.33333333f;
                    int maxTextAreaHeight = (int) (maxTextAreaHeightRatio * calculateImageMaxHeight(context, margin));
                    textComponent.setMaxHeight(maxTextAreaHeight);
                    cardView.getLayoutParams().width = (int) (YLWindowUtil.getApplicationDisplayWidth(context) * 0.837F);
                }

                if (layoutManagerType == BUNDLE_VALUE_LAYOUT_MANAGER_HORIZONTAL) {
                    // Horizontal cards fade in over 500 ms only while adapterUpdateTime.plusMillis(300).getMillis()
                    // is still after the current time.
                    long millis = adapterUpdateTime.plusMillis(300).getMillis();
                    long nowMillis = DateTimeUtils.getInstantMillis(DateTime.now());
                    if (millis > nowMillis) {
                        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                        alphaAnimation.setDuration(500);
                        alphaAnimation.setStartTime(0);
                        alphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                        cardView.startAnimation(alphaAnimation);
                    }
                }
                // Defaults until the image decides: the first text block is shown and the second
                // hidden.
                textComponent.setVisibility(View.VISIBLE);
                textComponent2.setVisibility(View.GONE);
                if (!item.entry.title.isEmpty()) {
                    if (layoutManagerType == BUNDLE_VALUE_LAYOUT_MANAGER_HORIZONTAL) {
                        // After layout, a title longer than two lines is cut at the end of line
                        // two and its last three characters are replaced by "..." in both title
                        // views. Example: if line two ends at index 60, the first 57 characters
                        // are kept. The listener removes itself after the first layout pass.
                        titleView.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override public void onGlobalLayout() {
                                    if (titleView.getLineCount() > 2) {
                                        int endIndex = titleView.getLayout().getLineEnd(1);
                                        String title = titleView.getText().subSequence(0, endIndex - 3) + "...";
                                        titleView.setText(title);
                                        titleView2.setText(title);
                                    }
                                    titleView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                            }
                        );
                    }
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setText(item.entry.title);
                    titleView.setTextColor(parsedEntryCategory.title_color);
                    titleView.setTextSize(parsedEntryCategory.title_font_size);
                    // Padding entries are used in the order left, top, right, bottom.
                    titleView.setPadding(
                        parsedEntryCategory.padding[0],
                        parsedEntryCategory.padding[1],
                        parsedEntryCategory.padding[2],
                        parsedEntryCategory.padding[3]);
                    titleView2.setVisibility(View.VISIBLE);
                    titleView2.setText(item.entry.title);
                    titleView2.setTextColor(parsedEntryCategory.title_color);
                    titleView2.setTextSize(parsedEntryCategory.title_font_size);
                    titleView2.setPadding(
                        parsedEntryCategory.padding[0],
                        parsedEntryCategory.padding[1],
                        parsedEntryCategory.padding[2],
                        parsedEntryCategory.padding[3]);
                } else {
                    titleView.setVisibility(View.GONE);
                    titleView2.setVisibility(View.GONE);
                }

                // Summaries appear only in the pager; grid cards show just the title and the
                // image. The detail text drops its top padding so it sits right under the title.
                if (layoutManagerType == BUNDLE_VALUE_LAYOUT_MANAGER_HORIZONTAL) {
                    if (!item.entry.summary.isEmpty()) {
                        detailView.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override public void onGlobalLayout() {
                                    if (detailView.getLineCount() > 2) {
                                        int endIndex = detailView.getLayout().getLineEnd(1);
                                        String title = detailView.getText().subSequence(0, endIndex - 3) + "...";
                                        detailView.setText(title);
                                        detailView2.setText(title);
                                    }
                                    detailView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                            }
                        );
                        this.detailView.setVisibility(View.VISIBLE);
                        this.detailView.setText(item.entry.summary);
                        this.detailView.setTextColor(parsedEntryCategory.detail_text_color);
                        this.detailView.setTextSize(parsedEntryCategory.detail_text_font_size);
                        this.detailView.setPadding(
                            parsedEntryCategory.padding[0],
                            0,
                            parsedEntryCategory.padding[2],
                            parsedEntryCategory.padding[3]);
                        this.detailView2.setVisibility(View.VISIBLE);
                        this.detailView2.setText(item.entry.summary);
                        this.detailView2.setTextColor(parsedEntryCategory.detail_text_color);
                        this.detailView2.setTextSize(parsedEntryCategory.detail_text_font_size);
                        this.detailView2.setPadding(
                            parsedEntryCategory.padding[0],
                            0,
                            parsedEntryCategory.padding[2],
                            parsedEntryCategory.padding[3]);
                    } else {
                        this.detailView.setVisibility(View.GONE);
                        this.detailView2.setVisibility(View.GONE);
                    }
                } else {
                    this.detailView.setVisibility(View.GONE);
                    this.detailView2.setVisibility(View.GONE);
                }

                if (!item.entry.content._src.isEmpty()) {
                    contentImageView.setVisibility(View.VISIBLE);
                    // The size comes from the entry first and then from sizeCache, and is passed
                    // with the URL's options to YLGlideSupport.setSizedAlpha before the bitmap
                    // arrives.
                    YLImageUtil.Size contentImageSize = item.entry.getContentImageSize(context);
                    if (contentImageSize == null && fragment.sizeCache.containsKey(item.entry.getContentImageUrl())) {
                        contentImageSize = fragment.sizeCache.get(item.entry.getContentImageUrl());
                    }
                    RequestOptions options = YLGlideSupport.with(this.fragment)
                        .setSizedAlpha(contentImageSize, YLGlideSupport.getOptions(context, item.entry.getContentImageUrl()));
                    GlideApp.with(this.fragment)
                        .asBitmap()
                        .load(item.entry.getContentImageUrl())
                        .apply(options)
                        .fitCenter()
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public final boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                // Records the decoded size for later binds and for the pager.
                                // Dividing by the screen density turns the pixel corner radius
                                // into the dp value that setCornerRadiiDP expects.
                                fragment.sizeCache.put(item.entry.getContentImageUrl(), new YLImageUtil.Size(resource.getWidth(), resource.getHeight()));
                                float radius = cornerRadius / YLApplication.getDensity(fragment.getActivity());
                                // In the pager, the image height is scaled to the card width. If
                                // it reaches two thirds of the maximum image height, the text
                                // moves to textComponent2, capped at a third of that height, and
                                // the image gets all corners rounded and a border margin on every
                                // side. Example: a 1000 × 2000 bitmap in a 903 px card scales to
                                // 1806 px, which is at least 1630 × 0.667 ≈ 1087, so
                                // textComponent2 is used and capped at 602 px.
                                if (layoutManagerType == BUNDLE_VALUE_LAYOUT_MANAGER_HORIZONTAL) {
                                    float height = resource.getHeight() * ((float) cardView.getLayoutParams().width / (float) resource.getWidth());
                                    float textAreaRatio = 0.66666666f;
                                    boolean shouldUseBackgroundForTextArea =
                                        height < calculateImageMaxHeight(context, margin) * textAreaRatio;
                                    if (!shouldUseBackgroundForTextArea) {
                                        textComponent.setVisibility(View.GONE);
                                        textComponent2.setVisibility(View.VISIBLE);
                                        textComponent2.setMaxHeight((int) (height / 3.0));
                                        contentImageView.setCornerRadiiDP(radius, radius, radius, radius);
                                        setViewMargins(contentImageView, borderWidth, borderWidth, borderWidth, borderWidth);
                                        // Returning false lets Glide put the bitmap into the view
                                        // as usual.
                                        return false;
                                    }
                                    textComponent.setVisibility(View.VISIBLE);
                                    textComponent2.setVisibility(View.GONE);
                                }
                                // Otherwise, and always in the grid, only the top corners are
                                // rounded and the bottom margin is zero, leaving the bottom edge
                                // to the text block.
                                contentImageView.setCornerRadiiDP(radius, radius, 0, 0);
                                setViewMargins(contentImageView, borderWidth, borderWidth, borderWidth, 0);
                                return false;
                            }

                            @Override
                            public final boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                // Returning false leaves failure handling to Glide's default.
                                return false;
                            }
                        })
                        .into(contentImageView);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // The transition name and the item_ tag both come from the entry id; the
                        // shared element callbacks find a card through this tag.
                        contentImageView.setTransitionName(item.getTransitionName());
                        this.itemView.setTag("item_" + item.getTransitionName());
                    }
                } else {
                    contentImageView.setVisibility(View.GONE);
                }

                // Half the margin goes on each side. A zero or negative margin clears any padding
                // left on a reused holder.
                if (margin > 0) {
                    this.itemView.setPadding(margin / 2, margin / 2, margin / 2, margin / 2);
                } else {
                    this.itemView.setPadding(0, 0, 0, 0);
                }

                if (layoutManagerType == BUNDLE_VALUE_LAYOUT_MANAGER_STAGGERED_GRID) {
                    // A grid tap opens a horizontal copy of this fragment at the tapped position.
                    // The copy's target is this grid, so it can report its page back.
                    this.itemView.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Bundle args = new Bundle(fragment.args);
                                args.putInt(BUNDLE_KEY_LAYOUT_MANAGER, BUNDLE_VALUE_LAYOUT_MANAGER_HORIZONTAL);
                                args.putInt(BUNDLE_KEY_LAYOUT_MANAGER_START_INDEX, getAdapterPosition());
                                Fragment nextFragment = new YLFavoriteFragment();
                                FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();
                                ft.setReorderingAllowed(true);
                                // On Lollipop and later, the image becomes a shared element with a
                                // move transition in both directions. The feed JSON and the size
                                // cache travel along so the pager can draw at once.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    View sharedElement = contentImageView;
                                    Transition transition = TransitionInflater.from(context).inflateTransition(android.R.transition.move);
                                    nextFragment.setSharedElementEnterTransition(transition);
                                    fragment.setSharedElementReturnTransition(transition);
                                    Gson gson = YLGsonUtil.gson();
                                    args.putString(BUNDLE_KEY_TRANSITION_JSON, gson.toJson(item.json));
                                    args.putString(BUNDLE_KEY_IMAGE_SIZE_CACHE, gson.toJson(fragment.sizeCache));
                                    ft.addSharedElement(sharedElement, sharedElement.getTransitionName());
                                }
                                // The tab link is wrapped as a fake entry and serialized under the
                                // "entry" argument of the new fragment.
                                YLCommonEntry entry = YLCommonEntry.makeFakeEntry(fragment.tabbarLink);
                                args.putString("entry", YLGsonUtil.gson().toJson(entry));
                                nextFragment.setArguments(args);
                                nextFragment.setTargetFragment(fragment, 0);
                                ft.replace(R.id.content_fragment, nextFragment);
                                // The back stack entry lets back return to the grid, whose view is
                                // then rebuilt using the saved transition data.
                                ft.addToBackStack(null);
                                ft.commit();
                            }
                        }
                    );
                } else if (layoutManagerType == BUNDLE_VALUE_LAYOUT_MANAGER_HORIZONTAL) {
                    this.itemView.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // A pager tap redirects to the entry only when its URL link is not
                                // empty.
                                String redirectUrl = item.entry.getUrlLink();
                                if (redirectUrl != null && !redirectUrl.isEmpty()) {
                                    YLRedirectConfig.from(fragment).entry(item.entry).redirect();
                                }
                            }
                        }
                    );
                } else {
                    // Any other mode clears the listener a reused holder might still carry.
                    this.itemView.setOnClickListener(null);
                }
            }

            /**
             * Height left for the image: the content area minus the toolbar and the margin. margin
             * / 2 * 2 drops an odd pixel, so margin 15 subtracts 14.
             */
            private static int calculateImageMaxHeight(Context context, int margin) {
                final int toolbarHeight = (int) context.getResources().getDimension(R.dimen.favorite_toolbar_height);
                return YLWindowUtil.getContentsAreaHeight(context) - toolbarHeight - margin / 2 * 2;
            }

            /**
             * Requires the view's layout params to be MarginLayoutParams. Setting them back
             * triggers a new layout pass.
             */
            private static void setViewMargins(View view, int left, int top, int right, int bottom) {
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                p.setMargins(left, top, right, bottom);
                view.setLayoutParams(p);
            }
        }
    }

    /**
     * Pairs an entry with the whole feed it came from, so a holder can read the feed-level margin
     * and a click can pass the full feed to the pager.
     */
    public static final class MyItem {
        YLFavoriteJSON json;
        YLFavoriteJSON.Entry entry;

        MyItem(final YLFavoriteJSON json, final YLFavoriteJSON.Entry entry) {
            this.json = json;
            this.entry = entry;
        }

        /**
         * The entry id is both the transition name and, with the item_ prefix, the view tag. The
         * ids must be unique in the feed for the mapping to find the right card.
         */
        public final String getTransitionName() {
            return entry.id;
        }
    }
}
