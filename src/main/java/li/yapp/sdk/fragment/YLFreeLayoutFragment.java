/*
 * Shows a feed of entries as a scrolling list whose rows pack several entries side by side.
 * reloadData binds a request for the tab's link; each response can send screen tracking, stores
 * and applies the feed's brightness, and, when it carries an update, has MyAdapter pack entries
 * into CellItem rows by width fraction. Each row's view type is its fingerprint of entry view
 * types. MyViewHolder builds one sub-holder per fingerprint piece inside a horizontal
 * LinearLayout. Measured image sizes flow through listeners into SizeCacheManager, which feeds
 * later binds and Glide preloading. Brightness is applied on resume and visibility changes and
 * reset on pause.
 */
package li.yapp.sdk.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.request.transition.Transition;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import li.yapp.sdk.R;
import li.yapp.sdk.event.YLReloadCouponFragmentEvent;
import li.yapp.sdk.fragment.YLBioFragment.CountdownViewHolder;
import li.yapp.sdk.fragment.YLBioFragment.ImageOnlyViewHolder;
import li.yapp.sdk.fragment.YLBioFragment.MultiTypeBioViewHolder;
import li.yapp.sdk.fragment.YLBioFragment.MyBaseViewHolder;
import li.yapp.sdk.fragment.YLBioFragment.TextOnlyViewHolder;
import li.yapp.sdk.model.YLAnalytics;
import li.yapp.sdk.model.YLBrightness;
import li.yapp.sdk.model.YLRedirectConfig;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLBioJSON;
import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.rx.request.RequestObservable2;
import li.yapp.sdk.rx.request.StateCacheResponse;
import li.yapp.sdk.util.HashMapTree;
import li.yapp.sdk.util.YLImageUtil;
import li.yapp.sdk.view.YLCustomView;

import org.greenrobot.eventbus.Subscribe;

public class YLFreeLayoutFragment extends YLBaseFragment {
    private final static String LOG_TAG = "YLFreeLayoutFragment";


    /**
     * Created only when null, so row data, the fingerprint table and the size cache outlive a
     * destroyed view and are reused when the view is rebuilt.
     */
    private MyAdapter adapter;
    /**
     * -1 means no feed has been loaded yet; onResume applies a brightness only once a response has
     * stored a value of 0 or more.
     */
    private int brightness = -1;
    /**
     * Gate for setUserVisibleHint: while false, a visibility change only records the hint and
     * leaves screen brightness alone.
     */
    boolean brightnessControlled = true;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bio, container,false);
        YLCustomView.customFragmentView(this, view);


        if (adapter == null) {
            adapter = new MyAdapter(this);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setAutoMeasureEnabled(false);

        // The adapter serves as both the preload model provider and the size provider, and Glide
        // looks up to 10 items ahead of the scroll.
        RecyclerViewPreloader preloader = new RecyclerViewPreloader<YLBioJSON.Entry>(this, adapter, adapter, 10);

        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.recyclerView);
        recyclerView.setVerticalScrollBarEnabled(false); // スクロールバーを非表示にする
        recyclerView.setHorizontalScrollBarEnabled(false);//スクロールバーを非表示にする

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(preloader);

        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        return view;
    }

    @Override
    public void onDestroyView() {
        // The rows die with the view, so their cells' receivers and players are released here.
        for (MyViewHolder holder : adapter.holders) {
            for (MyBaseViewHolder baseHolder : holder.baseHolders) {
                YLBioFragment.MyViewHolder.release(baseHolder);
            }
        }
        // Emptied so the next view's holders are not mixed with holders whose cells were already
        // released.
        adapter.holders.clear();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume, so returning to the screen always requests the feed again.
        reloadData();

        // Reapplies the brightness kept from the last feed; applyBrightness does nothing unless
        // the fragment is marked user-visible.
        if(brightness >= 0) this.applyBrightness(brightness);

        // Listens only while resumed, since onPause unregisters it; a "YLFavoriteSaveDone"
        // broadcast triggers a reload.
        LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(reloadReceiver, new IntentFilter("YLFavoriteSaveDone"));
    }

    @Override
    public void onPause() {
        super.onPause();

        // The screen is put back to its reset brightness whenever this fragment leaves the
        // foreground.
        this.applyBrightness(YLBrightness.BRIGHTNESS_RESET);

        // Tells local listeners that this fragment paused, identified by its simple class name.
        Intent intent = new Intent("BROADCAST_FILTER_NAME_FRAGMENT_LIFECYCLE");
        intent.putExtra("BROADCAST_INTENT_KEY_FRAGMENT_NAME", YLFreeLayoutFragment.class.getSimpleName());
        intent.putExtra("BROADCAST_INTENT_KEY_FRAGMENT_EVENT", "BROADCAST_INTENT_VALUE_ON_PAUSE");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        localBroadcastManager.sendBroadcast(intent);

        localBroadcastManager.unregisterReceiver(reloadReceiver);
    }

    private void applyBrightness(int brightness) {
        // Hidden pages, such as one preloaded beside the current page, must not change brightness.
        boolean isCurrentFragment = this.getUserVisibleHint();
        if(!isCurrentFragment) return;
        YLBrightness.switchBrightness(this.getActivity(), brightness);
    }


    @Override
    public void reloadData() {
        // The success consumer may be called more than once, for a cached response and for a
        // network one, so its steps are written to run repeatedly.
        bioRequest.bind(
                tabbarLink._href,
                new Consumer<StateCacheResponse<YLBioJSON>>() {
                    @Override
                    public void accept(StateCacheResponse<YLBioJSON> jsonStateCacheResponse) {
                        FragmentActivity activity = getActivity();
                        // A response arriving after the fragment is detached is dropped.
                        if(activity == null) return;

                        // アナリティクス処理
                        if (jsonStateCacheResponse.isCache || adapter.getItemCount() == 0) {
                            // Screen tracking goes out for a cached response or while the list is
                            // still empty, that is on first display, and never for a fragment
                            // loaded from a scroll menu.
                            if (args.getBoolean("SCROLL_MENU", false)) {

                            } else {
                                if(getActivity() != null) {
                                    YLAnalytics.sendScreenTrackingForBio(getActivity(), jsonStateCacheResponse.json.feed.title, jsonStateCacheResponse.json.feed.id);
                                }
                            }
                        }

                        // brightness がある場合は保持して即座に適応する (もしも可能なタイミングがあるなら)
                        brightness = jsonStateCacheResponse.json.feed.device.brightness;
                        Bundle args = getArguments();
                        boolean isScrollMenu = args.getBoolean("SCROLL_MENU", false);
                        boolean isCurrentFragment = args.getBoolean("BUNDLE_IS_CURRENT_FRAGMENT", false);
                        // A standalone fragment applies the brightness at once.
                        if (!isScrollMenu) { // ScrollMenu からロードされたものでなければ、単体で明るさを適応する
                            YLBrightness.switchBrightness(getActivity(), brightness);
                        }else{ // ScrollMenu からロードされたものであれば、カレントフラグメント判定を適応し、args から BUNDLE_IS_CURRENT_FRAGMENT を削除。
                            // setUserVisibleHint runs with the gate set to the current-page flag:
                            // a current page applies the feed brightness, while a non-current page
                            // records the hint without resetting brightness. The gate is then
                            // reopened for later visibility changes.
                            brightnessControlled = isCurrentFragment;
                            setUserVisibleHint(isCurrentFragment);
                            brightnessControlled = true;
                            // Removing the key makes later responses read false for it.
                            args.remove("BUNDLE_IS_CURRENT_FRAGMENT");
                        }

                        // Rows are rebuilt only when the response reports an update. Category
                        // appearances are generated before packing, which reads each entry's width
                        // fraction from them.
                        if(jsonStateCacheResponse.hasUpdate){
                            jsonStateCacheResponse.json.feed.generateEntryCategoryAppearance(activity);
                            adapter.setListItems(activity, jsonStateCacheResponse.json.feed.entry);
                            adapter.notifyDataSetChanged();
                        }
                    }
                },
                new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // On failure the list keeps whatever rows it already had, and a toast
                        // reports that no data was found.
                        throwable.printStackTrace();
                        FragmentActivity activity = getActivity();
                        if (activity == null) return;
                        Toast.makeText(activity, R.string.no_data_found, Toast.LENGTH_LONG).show();
                    }
                }
        );
        setRequestObservable(bioRequest);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // While the gate is closed, only the hint is stored.
        if(!brightnessControlled) return;
        if (isVisibleToUser) {
            YLBrightness.switchBrightness(this.getActivity(), brightness);
        }else{
            YLBrightness.switchBrightness(this.getActivity(), YLBrightness.BRIGHTNESS_RESET);
        }
    }

    RequestObservable2<YLBioJSON> bioRequest = new RequestObservable2<>(YLBioJSON.class);

    /**
     * Registered in onResume and unregistered in onPause.
     */
    BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadData();
        }
    };


    //EventBusの購読者メソッドの追加
    @Subscribe
    public void onEvent(YLReloadCouponFragmentEvent event){
        // A coupon reload event posted on the EventBus reloads the feed the same way a resume
        // does.
        reloadData();
    }



    // RecyclerView 系 Class
    final static public class CellItem{
        /**
         * Separator between view-type codes in a fingerprint; MyViewHolder splits on it to rebuild
         * the sub-holders.
         */
        public static final String FingerPrintSpliter = "_";
        List<YLBioJSON.Entry> entries = new ArrayList<>();
        public CellItem(List<YLBioJSON.Entry> entries){
            this.entries = entries;
        }
        private String viewTypeFingerPrint = null;
        /**
         * Built lazily and cached, e.g. entries with view types 1, 2 and 1 give "1_2_1". The
         * entries list is held by reference, so the cache assumes it does not change after the
         * first call.
         */
        public final String getViewTypeFingerPrint(){
            if (viewTypeFingerPrint == null) {
                List<String> fingerPrint = new ArrayList<>();
                for (YLBioJSON.Entry entry : entries) {
                    fingerPrint.add(Integer.toString(entry.getViewType()));
                }
                viewTypeFingerPrint = TextUtils.join(FingerPrintSpliter, fingerPrint);
            }
            return viewTypeFingerPrint;
        }
        public final List<YLBioJSON.Entry> getEntries(){
            return entries;
        }
    }

    /**
     * 今の所画像要素のみを保持する
     * 【データ構造】[ int:position to [int: imageView to Size]   ]
     */
    final static class SizeCacheManager{
        /**
         * Two-level tree: row position as a string, then image index within the row as a string,
         * leading to a measured width and height.
         */
        HashMapTree<String, YLImageUtil.Size> cache = new HashMapTree<>();

        /**
         * position と imageView の index からキャッシュ済みのサイズを返す。無ければ null
         */
        public final YLImageUtil.Size getSize2(int position, int imageViewIndex){
            // Returns null when no size is stored as a leaf for that position and index, i.e.
            // before the image view has reported its size.
            HashMapTree<String, YLImageUtil.Size> positionedCache = cache.getNode(Integer.toString(position));
            HashMapTree<String, YLImageUtil.Size> sizeNode = positionedCache.getNode(Integer.toString(imageViewIndex));
            if(sizeNode.isLeaf()) {
                return sizeNode.getLeaf();
            }
            return null;
        }

    }


    /**
     * Uses Glide's view size detection only to learn a view's laid-out size; the constructor asks
     * for it at once, and the empty onResourceReady means no image is ever shown through this
     * target.
     */
    public final static class SizeViewTarget extends ViewTarget<View, Object> {
        public SizeViewTarget(View view, SizeReadyCallback cb){
            super(view);
            this.getSize(cb);
        }
        @Override
        public void onResourceReady(Object resource, Transition<? super Object> transition) {}
    }


    /**
     * ViewTypeFingerPrint is passed along, but the adapter's listener keys its cache only by
     * position and image index.
     */
    public interface ImageViewSizeChangeListener{
       void onSizeChange(int position, String ViewTypeFingerPrint, int imageViewIndex, int width, int height);
    }

    public final static class MyAdapter extends RecyclerView.Adapter<MyViewHolder> implements ListPreloader.PreloadModelProvider<YLBioJSON.Entry>, ListPreloader.PreloadSizeProvider<YLBioJSON.Entry> {
        List<CellItem> cellItems = new ArrayList<>();
        /**
         * Index in this list is the RecyclerView view type; entries are only appended, so a
         * fingerprint keeps its type across every setListItems call.
         */
        List<String> viewTypeFingerPrints = new ArrayList<>();
        /**
         * Every holder ever created for this adapter, kept so onDestroyView can release their
         * cells.
         */
        List<MyViewHolder> holders = new ArrayList<>();

        SizeCacheManager sizeCache = new SizeCacheManager();
        YLBaseFragment fragment;
        public MyAdapter(YLBaseFragment fragment){
            this.fragment = fragment;
        }
        /**
         * Greedy packing: an entry starts a new row when adding its width would push the running
         * sum past 1. Widths 0.5, 0.5, 0.6, 0.3, 1.0 give rows [0.5, 0.5], [0.6, 0.3] and [1.0],
         * since 1.0 + 0.6 and 0.9 + 1.0 both exceed 1. An empty entry list gives no rows.
         */
        public final void setListItems(Context context, List<YLBioJSON.Entry> entries) {
            List<CellItem> cellItems = new ArrayList<>();
            {
                float acc = 0;
                List<YLBioJSON.Entry> pack = new ArrayList<>();
                for (YLBioJSON.Entry entry : entries) {
                    float width = entry.getCategoryAppearance(context).width_fraction;
                    if (acc + width > 1) {
                        cellItems.add(new CellItem(pack));
                        pack = new ArrayList<>();
                        acc = 0;
                    }
                    pack.add(entry);
                    acc += width;
                }
                if (!pack.isEmpty()) {
                    cellItems.add(new CellItem(pack));
                }
            }
            // Replaces the rows wholesale; the caller must notify the adapter afterwards.
            this.cellItems = cellItems;
        }

        @Override
        public final MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_freelayout, parent, false);
            return this.getViewHolder(view, viewType);
        }

        @Override
        public final int getItemViewType(int position) {
            CellItem cellItem = cellItems.get(position);
            String viewTypeFingerPrint = cellItem.getViewTypeFingerPrint();
            return getViewType(viewTypeFingerPrint);
        }

        @Override
        public final void onBindViewHolder(MyViewHolder holder, int position) {
            // The position is passed in because the holder stores it for the size callbacks and
            // uses it to look up cached sizes.
            holder.setEntries(fragment.getActivity(), cellItems.get(position), position, sizeCache);
        }

        @Override
        public final int getItemCount() {
            return cellItems.size();
        }

        /**
         * Returns the fingerprint's index, registering it first if unseen; e.g. "1_2" seen first
         * gets 0 and "3" seen next gets 1.
         */
        public final int getViewType(String viewTypeFingerPrint){
            if(!viewTypeFingerPrints.contains(viewTypeFingerPrint)){
                viewTypeFingerPrints.add(viewTypeFingerPrint);
            }
            return viewTypeFingerPrints.indexOf(viewTypeFingerPrint);
        }

        public final MyViewHolder getViewHolder(ViewGroup view, int viewType){
            // Relies on getItemViewType having registered this fingerprint before RecyclerView
            // creates a holder for the type.
            String viewTypeFingerPrint = viewTypeFingerPrints.get(viewType);
            MyViewHolder holder = new MyViewHolder(fragment, view, viewTypeFingerPrint);
            holders.add(holder);
            // サイズ変更リスナ登録
            holder.addImageViewSizeChangeListener(new ImageViewSizeChangeListener() {
                @Override
                public void onSizeChange(int position, String ViewTypeFingerPrint, int imageViewIndex, int width, int height) {
                    // Measured sizes go under the holder's current position, so a recycled holder
                    // later writes into the slot of its new row.
                    sizeCache.cache.getNode(Integer.toString(position)).set(Integer.toString(imageViewIndex), new YLImageUtil.Size(width, height));
                }
            });
            return holder;
        }

        // Preload
        @Override
        public final List<YLBioJSON.Entry> getPreloadItems(int position) {
            // Positions past the last row yield an empty list, so the preloader requests nothing
            // for them.
            if(cellItems.size() <= position){
                return new ArrayList<>();
            }
            CellItem cellItem = cellItems.get(position);
            List<YLBioJSON.Entry> entries = cellItem.getEntries();
            return entries;
        }

        @Override
        public final RequestBuilder getPreloadRequestBuilder(YLBioJSON.Entry entry) {
            String contentImageUrl = entry.getContentImageUrl();
            if(contentImageUrl != null) {
                // Preloads the content image at its original size; entries without an image URL
                // return null.
                RequestBuilder<Drawable> requestBuilder = GlideApp.with(this.fragment).load(contentImageUrl).override(Target.SIZE_ORIGINAL);
                return requestBuilder;
            }else{
                return null;
            }
        }

        @Override
        public final int[] getPreloadSize(YLBioJSON.Entry entry, int CellItemIndex, int imageIndex) {
            YLImageUtil.Size cachedUrlSize = sizeCache.getSize2(CellItemIndex, imageIndex);
            if (cachedUrlSize != null) {
                return new int[]{cachedUrlSize.getWidth(), cachedUrlSize.getHeight()};
            }
            return null;
        }


        @Override
        final public void onViewDetachedFromWindow(MyViewHolder holder) {
            // Lets each sub-holder react when its row scrolls out of the window.
            holder.onDetach();
            super.onViewDetachedFromWindow(holder);
        }
    }


    public final static class MyViewHolder extends RecyclerView.ViewHolder{
        YLBaseFragment fragment;
        List<MyBaseViewHolder> baseHolders = new ArrayList<>();
        List<ImageViewSizeChangeListener> sizeChangeListeners = new ArrayList<>();
        /**
         * Stays -1 until the first bind, so size callbacks that fire before then are ignored.
         */
        int position = -1;
        public MyViewHolder(YLBaseFragment fragment, ViewGroup view, String viewTypeFingerPrint) {
            super(view);
            this.fragment =  fragment;
            // split takes a regex, hence the quoting; an empty fingerprint, from a row with no
            // entries, splits to one empty piece, which is skipped, so that row has no
            // sub-holders.
            String[] pieces = viewTypeFingerPrint.split(Pattern.quote(CellItem.FingerPrintSpliter));
            for (int i=0;i < pieces.length; i++){
                String piece = pieces[i];
                if (piece.isEmpty()) {
                    continue;
                }
                // Code 1 builds an image-only cell, 2 a text-only cell, 3 a countdown cell, and
                // any other code the general bio cell; each cell is appended to the row in
                // fingerprint order.
                switch (Integer.parseInt(piece)){
                    case 1:
                    {
                        View cellView = LayoutInflater.from(view.getContext()).inflate(R.layout.cell_bio_image_only, view, false);
                        ImageOnlyViewHolder baseHolder = new ImageOnlyViewHolder(cellView, fragment.getRequestCacheObservable());
                        this.baseHolders.add(baseHolder);
                        view.addView(cellView);
                        // サイズ変更リスナ
                        final int FinalI = i;
                        new SizeViewTarget(baseHolder.imageView, new SizeReadyCallback(){
                            @Override
                            public void onSizeReady(int width, int height) {
                                if (position == -1){
                                    return;
                                }
                                for (ImageViewSizeChangeListener sizeChangeListener: sizeChangeListeners) {
                                    sizeChangeListener.onSizeChange(position, viewTypeFingerPrint, FinalI, width, height);
                                }
                            }

                        });
                        break;
                    }
                    case 2:
                    {
                        View cellView = LayoutInflater.from(view.getContext()).inflate(R.layout.cell_bio_text_only, view, false);
                        TextOnlyViewHolder baseHolder = new TextOnlyViewHolder(cellView, fragment.getRequestCacheObservable());
                        this.baseHolders.add(baseHolder);
                        view.addView(cellView);
                        break;
                    }
                    case 3:
                    {
                        View cellView = LayoutInflater.from(view.getContext()).inflate(R.layout.cell_bio_countdown, view, false);
                        CountdownViewHolder baseHolder = new CountdownViewHolder(cellView, fragment.getRequestCacheObservable());
                        this.baseHolders.add(baseHolder);
                        view.addView(cellView);
                        break;
                    }
                    default:
                    {
                        View cellView = LayoutInflater.from(view.getContext()).inflate(R.layout.cell_bio, view, false);
                        MultiTypeBioViewHolder baseHolder = new MultiTypeBioViewHolder(cellView, fragment.getRequestCacheObservable());
                        this.baseHolders.add(baseHolder);
                        view.addView(cellView);
                        break;
                    }
                }
            }
        }
        public final void addImageViewSizeChangeListener(ImageViewSizeChangeListener sizeChangeListener){
            this.sizeChangeListeners.add(sizeChangeListener);
        }

        /**
         * Sub-holders are matched to entries by index, and entries beyond the number of
         * sub-holders are not shown. Each cell gets width 0 with its width fraction as layout
         * weight, so the row's width is split by weight.
         */
        public final void setEntries(Context context, CellItem cellItem, final int position, SizeCacheManager sizeCacheManager){
            List<YLBioJSON.Entry> entries = cellItem.getEntries();
            this.position = position;
            for(int index = 0; index < entries.size(); index++) {
                YLBioJSON.Entry entry = entries.get(index);
                if(baseHolders.size() <= index){
                    continue;
                }
                MyBaseViewHolder holder = baseHolders.get(index);
                holder.setImageSize(sizeCacheManager.getSize2(position, index));
                holder.setEntry(entry);
                float width = entry.getCategoryAppearance(context).width_fraction;
                holder.itemView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, width));
                // Search-bar entries get no click handler, and a recycled cell drops any handler
                // it had before.
                if(entry.isSearchBar()){
                    holder.itemView.setOnClickListener(null);
                }else {
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            YLLink link = entry.getUrlYLLink();
                            if(link == null){
                                return;
                            }
                            // An empty href becomes null, so a link without a target does nothing
                            // when clicked.
                            final String href = link._href.isEmpty() ? null : link._href;

                            if (!TextUtils.isEmpty(href)) {
                                FragmentActivity activity = fragment.getActivity();
                                // The URL is lowercased before matching, so the coupon id read
                                // from its query is lowercased too.
                                String target_url = href.toLowerCase();
                                if (target_url.contains("/action/use")) {
                                    String query = Uri.parse(target_url).getQueryParameter("id");
                                    YLAnalytics.sendEventForCouponDetailUse(activity, query);
                                }

                                // The current navigation title travels with the redirect in a
                                // bundle.
                                Bundle bundle = new Bundle();
                                bundle.putString("NAVIGATION_TITLE", fragment.getNavigationTitle());
                                YLRedirectConfig.from(fragment).fakeEntry(link).bundle(bundle).redirect();
                            }
                        }
                    });
                }
            }
        }

        public final void onDetach(){
            // Passes the detach on to each sub-holder in row order.
            if(this.baseHolders != null) {
                for (MyBaseViewHolder holder : this.baseHolders) {
                    holder.onDetach();
                }
            }
        }

    }
}
