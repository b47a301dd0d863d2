/*
 * Shows a bio feed as a vertical list of rows, where each row is a horizontal LinearLayout whose
 * cells are sized by weights taken from each entry's width fraction. Each resume binds bioRequest
 * to the tab's href, and a response flagged as an update makes the adapter pack entries greedily
 * into rows of at most 100 percent. Every row bind discards the row's cells and builds new cell
 * holders, keeping them in the row view's tag so attach, detach and release can reach them. A cell
 * is one of four kinds picked by the entry's view type: image with an optional video, text only,
 * countdown, or a mixed cell that can add an image button, a search field, two video slots and a
 * horizontal carousel. Video players are paused and resumed as rows leave and enter the window,
 * and are released on rebind, on row rebuild, or when a local lifecycle broadcast reports a pause.
 */
package li.yapp.sdk.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.support.v7.widget.TintContextWrapper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import li.yapp.sdk.R;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.event.YLFreeLayoutClickEvent;
import li.yapp.sdk.event.YLReloadFragmentEvent;
import li.yapp.sdk.helper.YLLinearSnapHelper;
import li.yapp.sdk.model.YLAnalytics;
import li.yapp.sdk.model.YLBorderLayout;
import li.yapp.sdk.model.YLRedirectConfig;
import li.yapp.sdk.model.gson.YLCommonEntry;
import li.yapp.sdk.model.gson.YLEntry;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLBioJSON;
import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.rx.request.RequestCacheObservable;
import li.yapp.sdk.rx.request.RequestObservable2;
import li.yapp.sdk.support.YLGlideSupport;
import li.yapp.sdk.util.YLAPIUtil;
import li.yapp.sdk.util.YLIOSCompatibility;
import li.yapp.sdk.util.YLISO8601Date;
import li.yapp.sdk.util.YLImageUtil;
import li.yapp.sdk.view.YLCustomView;

import org.greenrobot.eventbus.EventBus;

/**
 * Fragment that rebuilds its list from the bio response each time it resumes, using the inherited
 * tabbarLink for the request URL and the base class's request cache observable for cells and
 * navigation.
 */
public class YLBioFragment extends YLBaseFragment {

    /**
     * Typed request that reloadData binds to the tab's href; the same instance is handed to the
     * base class after every bind.
     */
    RequestObservable2<YLBioJSON> bioRequest = new RequestObservable2<>(YLBioJSON.class);
    /**
     * Created once per fragment instance and kept when the view is recreated, so the rows of the
     * last response stay until an update replaces them.
     */
    private MyAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bio, container, false);
        YLCustomView.customFragmentView(this, view);

        // The existing adapter and its rows are reused when the view is recreated, so a second
        // onCreateView does not clear the list.
        if (adapter == null) {
            adapter = new MyAdapter(this);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Auto-measure is turned off on the vertical layout manager.
        layoutManager.setAutoMeasureEnabled(false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setHorizontalScrollBarEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        view.setFocusable(true);
        view.setFocusableInTouchMode(true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume binds the request again, so coming back to the fragment always refetches,
        // and a cached response may arrive before the fresh one.
        reloadData();
    }

    @Override
    public void onDestroy() {
        // Disposes the base class subscription, if there is one, before the fragment is destroyed.
        if (requestDisposable != null) {
            requestDisposable.dispose();
        }
        super.onDestroy();
    }

    @Override
    public void reloadData() {
        // bind delivers each response to the first lambda and any failure to the second.
        bioRequest.bind(tabbarLink._href, response -> {
            // Screen tracking is sent for a cached response, or for any response while the list is
            // still empty; a later fresh response over a filled list sends nothing. Opening the
            // fragment with SCROLL_MENU set skips tracking entirely.
            if (response.isCache || adapter.getItemCount() == 0) {
                if (!getArguments().getBoolean("SCROLL_MENU", false)) {
                    if (getActivity() != null)
                        YLAnalytics.sendScreenTrackingForBio(getActivity(), response.json.feed.title, response.json.feed.id);
                }
            }
            // Only responses flagged hasUpdate rebuild the rows. Appearances are generated first
            // because setListItems reads each entry's width fraction from them, and the null
            // activity check skips the update once the fragment is detached.
            if (response.hasUpdate) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    response.json.feed.generateEntryCategoryAppearance(activity);
                    adapter.setListItems(response.json.feed.entry, response.json.feed.analytics);
                    adapter.notifyDataSetChanged();
                }
            }
        }, t -> {
            // A failed request prints its stack trace and shows a long toast; the rows already
            // shown are left as they are.
            t.printStackTrace();
            Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
        });

        // Hands the bound request to the base class.
        setRequestObservable(bioRequest);

    }

    /**
     * Holder for one row, whose item view is the LinearLayout that carries the row's cell holders
     * in its tag.
     */
    public static final class MyViewHolder extends RecyclerView.ViewHolder {
        /**
         * Rebuilds a row completely on each call: it removes the child views, detaches and
         * releases the previous cell holders, computes integer weights that share the row's 100000
         * weight sum, then creates one cell holder per entry and adds its view with that weight.
         */
        public static void setEntries(
                RequestCacheObservable cacheObservable,
                ViewGroup view,
                List<YLBioJSON.Entry> entries,
                YLAnalytics.YLAnalyticsEvent analyticsEvent, int position) {

            Context context = view.getContext();
            // Children are removed first; the old holders still reach their own views through
            // itemView when they are released below.
            view.removeAllViews();

            // Each row keeps the holders made by its latest call in its own view tag, and they are
            // detached and released before being replaced.
            @SuppressWarnings("unchecked")
            List<MyBaseViewHolder> holders = (List<MyBaseViewHolder>) view.getTag();
            if (holders != null && !holders.isEmpty()) {
                for (MyBaseViewHolder holder : holders) {
                    holder.onDetach();
                    release(holder);
                }
            }
            holders = new ArrayList<>();
            view.setTag(holders);

            // Weights are computed in a separate first pass so each later child gets its share of
            // the weight sum set on the row.
            List<Integer> weights = new ArrayList<>();
            int totalWeight = 0;
            for (int i = 0; i < entries.size(); i++) {
                YLBioJSON.Entry entry = entries.get(i);
                YLBioJSON.Entry.CategoryAppearance categoryAppearance = entry.getCategoryAppearance(context);
                // Scaling by 100000 keeps five decimal places of the fraction, so 0.25 becomes
                // 25000 and 1/3 becomes 33333.
                int weight = (int) (100000.0f * categoryAppearance.width_fraction);
                totalWeight += weight;
                // On the last entry, the shortfall from 100000 is added only when it is smaller
                // than the entry count, which soaks up truncation. Three entries at 1/3 each give
                // 33333, a total of 99999 and a shortfall of 1, which is below 3, so the last
                // weight becomes 33334 and the row fills exactly. Fractions 0.5 and 0.25 leave a
                // shortfall of 25000, which is not added. A negative shortfall, from fractions
                // summing past one, is also below the count and so trims the last weight.
                if (i == entries.size() - 1) {
                    int lastWeight = 100000 - totalWeight;
                    if (lastWeight < entries.size()) {
                        weight += lastWeight;
                    }
                }
                weights.add(weight);
            }

            for (int i = 0; i < entries.size(); i++) {
                YLBioJSON.Entry entry = entries.get(i);
                MyBaseViewHolder entryHolder = MyBaseViewHolder.createInstance(view, entry, cacheObservable);
                if (entryHolder != null) {
                    // The holder is bound before its click listener is set and before its view is
                    // added to the row.
                    entryHolder.setEntry(entry);
                    // A search bar cell gets no click listener, so a tap on the cell starts no
                    // navigation.
                    if(entry.isSearchBar()) {
                        entryHolder.itemView.setOnClickListener(null);
                    } else {
                        entryHolder.itemView.setOnClickListener(v -> {
                            YLLink link = entry.getUrlYLLink();
                            // An entry without a link, or with an empty href, posts a click event
                            // flagged true and goes nowhere; otherwise the event is flagged false
                            // and the link is followed.
                            if (link == null || link._href.isEmpty()) {
                                EventBus.getDefault().post(new YLFreeLayoutClickEvent(true));
                            } else {
                                EventBus.getDefault().post(new YLFreeLayoutClickEvent(false));

                                if (analyticsEvent != null) {
                                    // Stamp card analytics are sent only when the feed's analytics
                                    // event has the STAMP category.
                                    if (analyticsEvent.getCategory().equals(YLAnalytics.YLAnalyticsCategory.STAMP.getValue())) {
                                        YLAnalytics.sendEventStampCardPrizeDetail(context, analyticsEvent);
                                    }
                                }
                                // The lowercased href is used only for this check and for the id
                                // lookup, and the link redirected to keeps its case. An href
                                // containing /action/use?id=AB therefore reports the id ab.
                                String base = link._href.toLowerCase();
                                if (base.contains("/action/use")) {
                                    Uri uri = Uri.parse(base);
                                    String id = uri.getQueryParameter("id");
                                    YLAnalytics.sendEventForCouponDetailUse(context, id);
                                }
                                YLRouter.redirectToFakeEntry(context, cacheObservable, link);
                            }
                        });
                    }
                    // Stored in the tagged list so the next setEntries and the row's attach and
                    // detach calls can reach this holder.
                    holders.add(entryHolder);
                    // A width of 0 with a weight makes the row split its width in proportion to
                    // the weights computed above.
                    view.addView(entryHolder.itemView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weights.get(i)));
                }
            }
        }

        /**
         * Frees what each cell kind holds outside its views: the ExoPlayer instances and lifecycle
         * receivers of image and mixed cells, and the timer of countdown cells. Text-only cells
         * hold neither and are skipped.
         */
        static void release(MyBaseViewHolder holder) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(holder.itemView.getContext());
            if (holder instanceof MultiTypeBioViewHolder) {
                MultiTypeBioViewHolder multiTypeHolder = (MultiTypeBioViewHolder) holder;
                releasePlayer(multiTypeHolder.videoView);
                releasePlayer(multiTypeHolder.videoView2);
                broadcastManager.unregisterReceiver(multiTypeHolder.receiver);
                broadcastManager.unregisterReceiver(multiTypeHolder.receiver2);
            } else if (holder instanceof ImageOnlyViewHolder) {
                ImageOnlyViewHolder imageOnlyHolder = (ImageOnlyViewHolder) holder;
                releasePlayer(imageOnlyHolder.videoView);
                broadcastManager.unregisterReceiver(imageOnlyHolder.receiver);
            } else if (holder instanceof CountdownViewHolder) {
                CountdownViewHolder countdownHolder = (CountdownViewHolder) holder;
                // The field is cleared after disposing, so the countdown's own checks see no timer
                // afterwards.
                if (countdownHolder.timerDisposable != null) {
                    countdownHolder.timerDisposable.dispose();
                    countdownHolder.timerDisposable = null;
                }
            }
        }

        /**
         * Releases the player set on the view, if there is one; the view itself keeps its player
         * reference.
         */
        private static void releasePlayer(SimpleExoPlayerView playerView) {
            SimpleExoPlayer player = playerView.getPlayer();
            if (player != null) {
                player.release();
            }
        }

        public MyViewHolder(ViewGroup view) {
            super(view);
        }

        /**
         * Forwards to every cell holder of the row; mixed cells start their carousel auto scroll
         * here, and the other kinds do nothing.
         */
        public void onAttach() {
            @SuppressWarnings("unchecked")
            List<MyBaseViewHolder> holders = (List<MyBaseViewHolder>) itemView.getTag();
            if (holders != null) {
                for (MyBaseViewHolder holder : holders) {
                    holder.onAttach();
                }
            }
        }

        /**
         * Forwards to every cell holder of the row; mixed cells stop their carousel auto scroll
         * here.
         */
        public void onDetach() {
            @SuppressWarnings("unchecked")
            List<MyBaseViewHolder> holders = (List<MyBaseViewHolder>) itemView.getTag();
            if (holders != null) {
                for (MyBaseViewHolder holder : holders) {
                    holder.onDetach();
                }
            }
        }
    }

    /**
     * Adapter for the rows. Each position is its own view type, so a holder is only ever reused
     * for the same position, and onCreateViewHolder can read the row straight from the view type.
     */
    public static final class MyAdapter extends RecyclerView.Adapter<MyViewHolder> {
        /**
         * Rows of entries as packed by setListItems, where the whole-percent widths in one row add
         * up to at most 100.
         */
        List<List<YLBioJSON.Entry>> rows = new ArrayList<>();
        Context context;
        /**
         * Feed-level analytics event handed to every row's click handlers.
         */
        YLAnalytics.YLAnalyticsEvent analyticsEvent = null;

        RequestCacheObservable cacheObservable;

        public MyAdapter(Context context, RequestCacheObservable cacheObservable) {
            this.context = context;
            this.cacheObservable = cacheObservable;
        }

        /**
         * Takes the fragment's context and request cache observable at construction; the context
         * is what setListItems uses to resolve category appearances.
         */
        public MyAdapter(YLBaseFragment fragment) {
            this(fragment.getContext(), fragment.getRequestCacheObservable());
        }

        /**
         * Packs entries greedily into rows: each width fraction is truncated to whole percents and
         * added to a running total, and a new row starts when the next entry would push the total
         * past 100. Fractions 0.5, 0.5 and 0.6 give the rows [0.5, 0.5] and [0.6]. Three entries
         * at 1/3 count as 33 each, 99 in all, and share one row; three at 0.34 count as 34 each,
         * so the third entry starts a new row at 102.
         */
        public final void setListItems(List<YLBioJSON.Entry> entries, YLAnalytics.YLAnalyticsEvent analyticsEvent) {
            rows = new ArrayList<>();
            ArrayList<YLBioJSON.Entry> subEntries = new ArrayList<>();

            int allWidth = 0;

            for (YLBioJSON.Entry entry : entries) {
                YLBioJSON.Entry.CategoryAppearance categoryAppearance = entry.getCategoryAppearance(context);
                int width = (int) (100.0 * categoryAppearance.width_fraction);

                if (allWidth + width > 100) {
                    rows.add(subEntries);
                    subEntries = new ArrayList<>();
                    allWidth = 0;
                }

                subEntries.add(entry);
                allWidth += width;
            }
            // The last partial row is added here, and an empty entry list yields no rows at all.
            if (subEntries.size() != 0) {
                rows.add(subEntries);
            }

            this.analyticsEvent = analyticsEvent;
        }

        @Override
        public final MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            Context context = viewGroup.getContext();

            LinearLayout row = new LinearLayout(context);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Matches the 100000 scale used for the child weights in setEntries.
            row.setWeightSum(100000);
            MyViewHolder.setEntries(cacheObservable, row, rows.get(viewType), analyticsEvent, viewType);
            return new MyViewHolder(row);
        }

        @Override
        public final void onBindViewHolder(MyViewHolder holder, int position) {
            View view = holder.itemView;
            // Each bind rebuilds the row's cells, with new players and receivers, rather than
            // updating the existing ones.
            if (view instanceof LinearLayout) {
                MyViewHolder.setEntries(cacheObservable, (LinearLayout) view, rows.get(position), analyticsEvent, position);
            }
        }

        @Override
        public final int getItemCount() {
            return rows.size();
        }

        @Override
        public final int getItemViewType(int position) {
            // Returning the position makes every row its own view type, and onCreateViewHolder
            // relies on this to pick its row.
            return position;
        }

        /**
         * Resumes every player in the row when it enters the window, then starts the cells' auto
         * scroll through the row holder.
         */
        @Override
        public final void onViewAttachedToWindow(MyViewHolder holder) {
            if (holder.itemView instanceof ViewGroup) {
                ViewGroup layout = (ViewGroup) holder.itemView;
                int childCount = layout.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View childView = layout.getChildAt(i);
                    // Views with the id video, video2 and the image cell's videoView are all
                    // reached here.
                    View videoView = childView.findViewById(R.id.video);
                    if (videoView != null) {
                        if (videoView instanceof SimpleExoPlayerView) {
                            SimpleExoPlayer exoPlayer = ((SimpleExoPlayerView) videoView).getPlayer();
                            if (exoPlayer != null) {
                                exoPlayer.setPlayWhenReady(true);
                            }
                        }
                    }
                    // The second slot of a mixed cell and the image cell's player are looked up by
                    // their own ids in each cell.
                    setPlayWhenReady(childView, R.id.video2, true);
                    setPlayWhenReady(childView, R.id.videoView, true);
                }
            }
            holder.onAttach();
        }

        /**
         * Pauses every player in the row without releasing it, then stops auto scroll, so playback
         * and scrolling can resume when the row is attached again.
         */
        @Override
        public final void onViewDetachedFromWindow(MyViewHolder holder) {
            if (holder.itemView instanceof ViewGroup) {
                ViewGroup layout = (ViewGroup) holder.itemView;
                int childCount = layout.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View childView = layout.getChildAt(i);
                    View videoView = childView.findViewById(R.id.video);
                    if (videoView != null) {
                        if (videoView instanceof SimpleExoPlayerView) {
                            SimpleExoPlayer exoPlayer = ((SimpleExoPlayerView) videoView).getPlayer();
                            if (exoPlayer != null) {
                                exoPlayer.setPlayWhenReady(false);
                            }
                        }
                    }
                    setPlayWhenReady(childView, R.id.video2, false);
                    setPlayWhenReady(childView, R.id.videoView, false);
                }
            }
            holder.onDetach();
        }

        /**
         * Looks up a player view by id inside one cell; a missing view, a view of another type, or
         * a view with no player is ignored.
         */
        private static void setPlayWhenReady(View childView, int id, boolean playWhenReady) {
            View videoView = childView.findViewById(id);
            if (videoView instanceof SimpleExoPlayerView) {
                SimpleExoPlayer exoPlayer = ((SimpleExoPlayerView) videoView).getPlayer();
                if (exoPlayer != null) {
                    exoPlayer.setPlayWhenReady(playWhenReady);
                }
            }
        }

    }

    /**
     * Base for all cell holders, used by both the rows and the carousel; it keeps the request
     * cache observable, whose HTTP client also loads the videos, and builds cells by view type.
     */
    public static abstract class MyBaseViewHolder extends RecyclerView.ViewHolder {
        RequestCacheObservable cacheObservable;

        public MyBaseViewHolder(View view, RequestCacheObservable cacheObservable) {
            super(view);
            this.cacheObservable = cacheObservable;
        }

        abstract public void setEntry(YLBioJSON.Entry entry);

        abstract public void onAttach();

        abstract public void onDetach();

        abstract public void setImageSize(YLImageUtil.Size size);

        /**
         * View type 1 is image only, 2 is text only, 3 is countdown, and 0 or any other value
         * falls back to the mixed cell. Each layout is inflated against parent without being
         * attached, so the caller adds the view itself.
         */
        public static MyBaseViewHolder createInstance(ViewGroup parent, YLBioJSON.Entry entry, RequestCacheObservable cacheObservable) {
            switch (entry.getViewType()) {
                case 1:
                    return new ImageOnlyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_bio_image_only, parent, false), cacheObservable);
                case 2:
                    return new TextOnlyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_bio_text_only, parent, false), cacheObservable);
                case 3:
                    return new CountdownViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_bio_countdown, parent, false), cacheObservable);
                case 0:
                default:
                    return new MultiTypeBioViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_bio, parent, false), cacheObservable);

            }
        }


        /**
         * Builds and starts a looping player only when the entry has a non-empty video source;
         * otherwise nothing is done. The type video/mp4 selects an extractor source, and any other
         * type is treated as HLS. The view stays hidden until the default listener sees the player
         * ready with play-when-ready set, then shows it with fixed-width resizing; the playback
         * controls are turned off.
         */
        public void setupExoPlayerView(Context context, SimpleExoPlayerView playerView, YLBioJSON.Entry entry, ExoPlayer.EventListener listener) {
            if (entry.video != null && entry.video._src != null && !entry.video._src.isEmpty()) {

                SimpleExoPlayer player = ExoPlayerFactory.newSimpleInstance(
                        context,
                        new DefaultTrackSelector(),
                        new DefaultLoadControl());

                // Video requests go through the same OkHttp client as the feed requests and carry
                // the app's user agent.
                OkHttpDataSourceFactory dataSourceFactory = new OkHttpDataSourceFactory(cacheObservable.getClient(), YLAPIUtil.getUserAgent(context));

                Uri videoURL = Uri.parse(entry.video._src);
                MediaSource mediaSource;

                if (entry.video._type.equals("video/mp4")) {
                    DefaultExtractorsFactory defaultExtractorsFactory = new DefaultExtractorsFactory();
                    mediaSource = new ExtractorMediaSource(videoURL, dataSourceFactory, defaultExtractorsFactory);
                } else {
                    mediaSource = new HlsMediaSource(videoURL, dataSourceFactory);
                }
                // Wrapping in LoopingMediaSource restarts the clip each time it ends.
                mediaSource = new LoopingMediaSource(mediaSource);

                player.prepare(mediaSource);

                // Playback starts as soon as the player is ready; the row adapter later switches
                // play-when-ready as rows attach and detach.
                player.setPlayWhenReady(true);

                player.seekToDefaultPosition();

                // A caller-supplied listener replaces this default, and since callers hide the
                // view beforehand, such a listener has to make it visible itself.
                if (listener == null) {
                    listener = new ExoPlayer.EventListener() {
                        @Override
                        public void onLoadingChanged(boolean isLoading) {

                        }

                        @Override
                        public void onRepeatModeChanged(int repeatMode) {

                        }

                        @Override
                        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                            if (playWhenReady && playbackState == ExoPlayer.STATE_READY) {
                                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
                                playerView.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onPlayerError(ExoPlaybackException error) {

                        }

                        @Override
                        public void onTimelineChanged(Timeline timeline, Object manifest) {
                        }

                        @Override
                        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                        }

                        @Override
                        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                        }

                        @Override
                        public void onPositionDiscontinuity() {

                        }
                    };
                }
                player.addListener(listener);
                playerView.setUseController(false);

                playerView.setPlayer(player);
            }
        }
    }

    /**
     * Cell showing one image with margin and border taken from the category appearance, plus an
     * optional looping video; its receiver releases that player when the lifecycle broadcast
     * reports a pause.
     */
    public static final class ImageOnlyViewHolder extends MyBaseViewHolder {

        View view;
        LinearLayout imageLayoutBase;
        LinearLayout paddingLayout;
        YLBorderLayout imageLayout;
        ImageView imageView;
        SimpleExoPlayerView videoView;
        MyReceiver receiver;

        YLImageUtil.Size imageSize;

        Context context;

        public ImageOnlyViewHolder(View view, RequestCacheObservable cacheObservable) {
            super(view, cacheObservable);
            context = view.getContext();
            this.view = view;
            this.imageLayoutBase = (LinearLayout) this.view.findViewById(R.id.imageLayoutBase);
            this.paddingLayout = (LinearLayout) this.view.findViewById(R.id.paddingLayout);
            this.imageLayout = (YLBorderLayout) this.view.findViewById(R.id.imageLayout);
            this.imageView = (ImageView) this.view.findViewById(R.id.imageView);
            this.videoView = (SimpleExoPlayerView) this.view.findViewById(R.id.videoView);

            // The app's additional padding is applied negated on both sides of the image.
            int additionalPadding = YLApplication.getAdditionalPadding(context) * -1;
            imageView.setPadding(additionalPadding, 0, additionalPadding, 0);

            // One receiver is registered per holder at construction; MyViewHolder.release
            // unregisters it when the row is rebuilt.
            LocalBroadcastManager.getInstance(context).registerReceiver(
                    receiver = new MyReceiver(videoView),
                    new IntentFilter(
                            MyReceiver.BROADCAST_FILTER_NAME_FRAGMENT_LIFECYCLE
                    )
            );
        }

        @Override
        public void setEntry(YLBioJSON.Entry entry) {
            String imageUrl = entry.getContentImageUrl();
            YLBioJSON.Entry.CategoryAppearance categoryAppearance = entry.getCategoryAppearance(context);

            {
                int[] margin = categoryAppearance.margin;
                // The margin applies only as a full set of four values with at least one non-zero;
                // any other array resets it to zero, so a reused cell does not keep an earlier
                // entry's margin.
                if (margin.length == 4 && (margin[0] != 0 || margin[1] != 0 || margin[2] != 0 || margin[3] != 0)) {
                    paddingLayout.setPadding(margin[0], margin[1], margin[2], margin[3]);
                } else {
                    paddingLayout.setPadding(0, 0, 0, 0);
                }
            }

            {
                int[] borderWidth = categoryAppearance.border_width;
                // The same rule as the margin: only four values with at least one non-zero set a
                // border, and anything else clears it.
                if (borderWidth.length == 4 && (borderWidth[0] != 0 || borderWidth[1] != 0 || borderWidth[2] != 0 || borderWidth[3] != 0)) {
                    imageLayout.setBorder(
                            borderWidth[0],
                            borderWidth[1],
                            borderWidth[2],
                            borderWidth[3]);
                } else {
                    imageLayout.setBorder(0, 0, 0, 0);
                }
                imageLayout.setBorderColor(categoryAppearance.border_color);
            }
            imageView.setBackgroundColor(categoryAppearance.background_color);

            // The entry's own image size wins; the size given through setImageSize is the fallback
            // when the entry has none.
            YLImageUtil.Size size = entry.getContentImageSize(context);
            if (size == null) {
                size = imageSize;
            }
            YLGlideSupport.with(context).load(imageView, imageUrl, size);

            // The view is hidden and any old player released before a new one is set up, so each
            // bind starts from a stopped, invisible player.
            videoView.setVisibility(View.GONE);
            SimpleExoPlayer player = videoView.getPlayer();
            if (player != null) {
                player.release();
            }
            setupExoPlayerView(context, videoView, entry, null);

        }

        @Override
        public void setImageSize(YLImageUtil.Size size) {
            this.imageSize = size;
        }

        @Override
        public void onAttach() {

        }

        @Override
        public void onDetach() {

        }
    }

    /**
     * Text cell showing a title, a formatted publish date and a summary inside a bordered box,
     * each styled from the category appearance.
     */
    public static final class TextOnlyViewHolder extends MyBaseViewHolder {

        View view;

        Context context;
        YLBorderLayout borderLayout;
        LinearLayout innerView;

        LinearLayout textComponent;

        TextView titleView;
        TextView publishView;
        TextView summaryView;

        public TextOnlyViewHolder(View view, RequestCacheObservable cacheObservable) {
            super(view, cacheObservable);
            this.view = view;
            context = view.getContext();
            borderLayout = (YLBorderLayout) this.view.findViewById(R.id.borderLayout);
            // Views are looked up in nesting order, and a missing level leaves the deeper fields
            // null.
            if (borderLayout != null) {
                innerView = (LinearLayout) borderLayout.findViewById(R.id.innerView);
                if (innerView != null) {

                    textComponent = (LinearLayout) innerView.findViewById(R.id.textComponent);

                    titleView = (TextView) innerView.findViewById(R.id.title);
                    publishView = (TextView) innerView.findViewById(R.id.publish);
                    summaryView = (TextView) innerView.findViewById(R.id.summary);
                }
            }
        }

        @Override
        public void setEntry(YLBioJSON.Entry entry) {
            bind(entry);
        }

        @Override
        public void onAttach() {

        }

        @Override
        public void onDetach() {

        }

        @Override
        public void setImageSize(YLImageUtil.Size size) {

        }

        public void bind(YLBioJSON.Entry entry) {
            View background = this.view;
            YLBioJSON.Entry.CategoryAppearance categoryAppearance = entry.getCategoryAppearance(context);

            {
                int[] margin = categoryAppearance.margin;
                // Any non-empty margin array is read as four values in left, top, right, bottom
                // order, the order setPadding takes.
                if (margin.length > 0)
                    background.setPadding(margin[0], margin[1], margin[2], margin[3]);
            }

            {
                int[] padding = categoryAppearance.padding;
                if (padding.length > 0) {
                    innerView.setPadding(padding[0], padding[1], padding[2], padding[3]);
                }
            }

            {
                int[] borderWidth = categoryAppearance.border_width;
                if (borderWidth.length > 0) {
                    borderLayout.setBorder(
                            borderWidth[0],
                            borderWidth[1],
                            borderWidth[2],
                            borderWidth[3]);
                }
                borderLayout.setBorderColor(categoryAppearance.border_color);
            }

            // An empty title hides its view; a non-empty one is shown with the main text colour,
            // size and gravity.
            if (!entry.title.isEmpty()) {
                titleView.setText(entry.title);
                titleView.setVisibility(View.VISIBLE);
                titleView.setTextColor(categoryAppearance.text_color);
                titleView.setTextSize(categoryAppearance.text_font_size);
                titleView.setGravity(categoryAppearance.text_gravity);
            } else {
                titleView.setVisibility(View.GONE);
            }

            // published is parsed with the pattern yyyy-MM-dd'T'HH:mm:ssZ and shown as yyyy/MM/dd
            // kk:mm; a value that does not parse hides the date line through the ParseException
            // branch.
            if (entry.published != null) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                    Date date = format.parse(entry.published);
                    String formattedDate = (String) android.text.format.DateFormat.format("yyyy/MM/dd kk:mm", date);
                    publishView.setText(formattedDate);
                    publishView.setVisibility(View.VISIBLE);
                    publishView.setTextColor(categoryAppearance.accessorytext_color);
                    publishView.setTextSize(categoryAppearance.accessorytext_font_size);
                    publishView.setGravity(categoryAppearance.accessoryext_gravity);
                } catch (java.text.ParseException e) {
                    publishView.setVisibility(View.GONE);
                }
            } else {
                publishView.setVisibility(View.GONE);
            }

            if (!entry.summary.isEmpty()) {
                summaryView.setText(entry.summary);
                summaryView.setVisibility(View.VISIBLE);
                summaryView.setTextColor(categoryAppearance.detailtext_color);
                summaryView.setTextSize(categoryAppearance.detailtext_font_size);
                summaryView.setGravity(categoryAppearance.detailtext_gravity);
            } else {
                summaryView.setVisibility(View.GONE);
            }

            // When only the title is visible, its text block is stretched to the full height of
            // the cell.
            if (titleView.getVisibility() == View.VISIBLE && publishView.getVisibility() == View.GONE && summaryView.getVisibility() == View.GONE) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textComponent.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            borderLayout.setBackgroundColor(categoryAppearance.background_color);

            // With neither title nor summary the whole cell collapses, padding included; a publish
            // date on its own does not keep it visible.
            if (titleView.getVisibility() == View.GONE && summaryView.getVisibility() == View.GONE) {
                background.setPadding(0, 0, 0, 0);
                background.setVisibility(View.GONE);
                borderLayout.setVisibility(View.GONE);
            } else {
                background.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Cell counting down to the entry's expiration date: the title serves as a date pattern for
     * the end date, the summary shows the remaining time and blinks every half second, and a
     * reload event is posted when the time runs out.
     */
    public static final class CountdownViewHolder extends MyBaseViewHolder {
        View view;
        Context context;
        YLBorderLayout borderLayout;
        LinearLayout innerView;

        LinearLayout textComponent;

        TextView titleView;
        TextView summaryView;

        public CountdownViewHolder(View view, RequestCacheObservable cacheObservable) {
            super(view, cacheObservable);
            this.view = view;
            context = view.getContext();
            borderLayout = (YLBorderLayout) this.view.findViewById(R.id.borderLayout);
            if (borderLayout != null) {
                innerView = (LinearLayout) borderLayout.findViewById(R.id.innerView);
                if (innerView != null) {

                    textComponent = (LinearLayout) innerView.findViewById(R.id.textComponent);

                    titleView = (TextView) innerView.findViewById(R.id.title);
                    summaryView = (TextView) innerView.findViewById(R.id.summary);
                }
            }
        }

        @Override
        public void setEntry(YLBioJSON.Entry entry) {
            bind(entry);
        }

        @Override
        public void onAttach() {

        }

        @Override
        public void onDetach() {

        }

        @Override
        public void setImageSize(YLImageUtil.Size size) {

        }

        /**
         * Ticking subscription of the current bind; it is disposed on rebind, on expiry, and by
         * MyViewHolder.release.
         */
        Disposable timerDisposable;

        public void bind(YLBioJSON.Entry entry) {
            View background = this.view;
            YLBioJSON.Entry.CategoryAppearance categoryAppearance = entry.getCategoryAppearance(context);

            {
                int[] margin = categoryAppearance.margin;
                if (margin.length > 0)
                    background.setPadding(margin[0], margin[1], margin[2], margin[3]);
            }

            {
                int[] padding = categoryAppearance.padding;
                if (padding.length > 0) {
                    innerView.setPadding(padding[0], padding[1], padding[2], padding[3]);
                }
            }

            {
                int[] borderWidth = categoryAppearance.border_width;
                if (borderWidth.length > 0) {
                    borderLayout.setBorder(
                            borderWidth[0],
                            borderWidth[1],
                            borderWidth[2],
                            borderWidth[3]);
                }
                borderLayout.setBorderColor(categoryAppearance.border_color);
            }

            {
                // Remaining time is measured from entry.updated, not the device clock, so an end
                // date one hour after updated gives remain 3600000 ms whenever the cell is bound.
                String expirationDate = entry.expiration_date;
                Date dateOrigin = entry.updated;

                Date endDate = null;
                long remain = 0;
                if (expirationDate != null && !expirationDate.isEmpty()) {

                    YLISO8601Date date = YLISO8601Date.parse(expirationDate);
                    if (date != null) {
                        endDate = date.getDate();
                        remain = endDate.getTime() - dateOrigin.getTime();
                    }
                }

                // The title hides only when there is neither an end date nor a title. While time
                // remains, the title string is itself the SimpleDateFormat pattern, so a title of
                // yyyy/MM/dd shows the end date in that form; otherwise the title is shown as
                // plain text.
                if (endDate == null && entry.title.isEmpty()) {
                    titleView.setVisibility(View.GONE);
                } else {
                    if (endDate != null && remain > 0) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(entry.title, YLISO8601Date.locale);
                        String dateString = simpleDateFormat.format(endDate);
                        titleView.setText(dateString);
                    } else {
                        titleView.setText(entry.title);
                    }
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setTextColor(categoryAppearance.text_color);
                    titleView.setTextSize(categoryAppearance.text_font_size);
                    titleView.setGravity(categoryAppearance.text_gravity);
                }

                // While time remains, the summary starts as the remaining-time text; once the date
                // is past or missing, the entry's summary is shown instead.
                if (endDate == null && entry.summary.isEmpty()) {
                    summaryView.setVisibility(View.GONE);
                } else {
                    if (endDate != null && remain > 0) {
                        String remainString = YLISO8601Date.remainToString(context, remain);
                        summaryView.setVisibility(View.VISIBLE);
                        summaryView.setText(remainString);
                    } else {
                        summaryView.setText(entry.summary);
                    }
                    summaryView.setVisibility(View.VISIBLE);
                    summaryView.setTextColor(categoryAppearance.detailtext_color);
                    summaryView.setTextSize(categoryAppearance.detailtext_font_size);
                    summaryView.setGravity(categoryAppearance.detailtext_gravity);
                }

                // Any earlier timer is stopped before a new one is created, so a rebound cell
                // never runs two timers.
                if (timerDisposable != null) {
                    timerDisposable.dispose();
                    timerDisposable = null;
                }

                // Each tick adds 500 ms to a clock seeded with entry.updated. With remain at 1200
                // ms the ticks leave 700, then 200, then -300; the third tick stops the timer,
                // shows the summary and posts the reload event.
                if (remain > 0 && endDate != null) {
                    final Long DELAY_MILLI = 500L;

                    // The local holder lets the lambda change current, which a captured local
                    // variable would not allow.
                    class RemainHolder {
                        public Long expiry;
                        public Long current;

                        public RemainHolder(Long expiry, Long current) {
                            this.expiry = expiry;
                            this.current = current;
                        }
                    }
                    RemainHolder remainHolder = new RemainHolder(endDate.getTime(), dateOrigin.getTime());
                    Flowable<Long> tok = Flowable.interval(DELAY_MILLI, TimeUnit.MILLISECONDS);
                    // interval ticks on a background scheduler, so they are moved to the main
                    // thread before any view is touched.
                    Flowable<Long> countdownFlowable = tok.observeOn(AndroidSchedulers.mainThread());
                    // every tick advances the clock by the delay; odd ticks hide the text so it blinks
                    timerDisposable = countdownFlowable.subscribe(tickCount -> {
                                remainHolder.current += DELAY_MILLI;
                                long remainMilli = remainHolder.expiry - remainHolder.current;
                                if (remainMilli > 0) {
                                    if (tickCount % 2 == 0) {
                                        String remainString = YLISO8601Date.remainToString(context, remainMilli);
                                        summaryView.setVisibility(View.VISIBLE);
                                        summaryView.setText(remainString);
                                    } else {
                                        summaryView.setVisibility(View.INVISIBLE);
                                    }
                                } else {
                                    if (timerDisposable != null) {
                                        timerDisposable.dispose();
                                        timerDisposable = null;
                                    }

                                    summaryView.setVisibility(View.VISIBLE);
                                    // Posted once, after the timer is disposed, when the simulated
                                    // clock passes the end date.
                                    EventBus.getDefault().post(new YLReloadFragmentEvent(false));
                                }
                            }
                    );
                }
            }


            // As in the text cell, a title standing alone stretches its block to full height.
            if (titleView.getVisibility() == View.VISIBLE && summaryView.getVisibility() == View.GONE) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textComponent.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            borderLayout.setBackgroundColor(categoryAppearance.background_color);

            // With neither line visible the countdown cell collapses, padding included.
            if (titleView.getVisibility() == View.GONE && summaryView.getVisibility() == View.GONE) {
                background.setPadding(0, 0, 0, 0);
                background.setVisibility(View.GONE);
                borderLayout.setVisibility(View.GONE);
            } else {
                background.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Adapter for a horizontal carousel of an entry's children. A looping carousel repeats the
     * child list LOOP_PAGE times so scrolling can be recentred among the middle copies, and each
     * position is its own view type, as in the row adapter.
     */
    public static final class MyBaseCarouselAdapter extends RecyclerView.Adapter<MyBaseViewHolder> {
        private List<YLBioJSON.Entry> entries = new ArrayList<>();

        /**
         * Number of copies in a looping carousel; 5 children give 35 items.
         */
        public final static int LOOP_PAGE = 7;
        private int gravity;
        private RecyclerView recyclerView;
        private RequestCacheObservable cacheObservable;

        public MyBaseCarouselAdapter(YLBioJSON.Entry rootEntry, RequestCacheObservable cacheObservable, int verticalGravity, boolean isLoop) {
            if (isLoop) {
                for (int i = 0; i < LOOP_PAGE; i++) {
                    entries.addAll(rootEntry.entry);
                }
            } else {
                entries.addAll(rootEntry.entry);
            }
            this.cacheObservable = cacheObservable;
            gravity = verticalGravity;
        }

        @Override
        public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            // Kept so onBindViewHolder can size items against the carousel's width and listen for
            // its layout changes.
            this.recyclerView = recyclerView;
        }

        @Override
        public final MyBaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // The view type is the position, so this picks the entry at that position to choose
            // the cell kind.
            return MyBaseViewHolder.createInstance(viewGroup, entries.get(viewType), cacheObservable);
        }

        @Override
        public final void onBindViewHolder(MyBaseViewHolder holder, int position) {
            View view = holder.itemView;
            YLBioJSON.Entry entry = entries.get(position);
            holder.setEntry(entry);

            YLBioJSON.Entry.CategoryAppearance categoryAppearance = entry.getCategoryAppearance(view.getContext());

            // Item width is the carousel width times the entry's width fraction, so 0.8 of 1000 px
            // gives 800 px. A layout listener recomputes it when the carousel's width changes, and
            // the view tag under R.id.carousel holds the previous listener so a rebind replaces it
            // instead of adding another.
            if (categoryAppearance != null) {
                float wf = categoryAppearance.width_fraction;
                view.getLayoutParams().width = (int) (recyclerView.getWidth() * wf);
                Object previousListener = view.getTag(R.id.carousel);
                if (previousListener instanceof View.OnLayoutChangeListener) {
                    recyclerView.removeOnLayoutChangeListener((View.OnLayoutChangeListener) previousListener);
                }
                View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        if (oldRight - oldLeft != right - left) {
                            view.getLayoutParams().width = (int) (recyclerView.getWidth() * wf);
                        }
                    }
                };
                view.setTag(R.id.carousel, layoutChangeListener);
                recyclerView.addOnLayoutChangeListener(layoutChangeListener);
            }
            // Cells having an image base or a border layout get the carousel's vertical gravity,
            // but only where their params are FrameLayout params.
            LinearLayout imageLayoutBase = (LinearLayout) view.findViewById(R.id.imageLayoutBase);
            YLBorderLayout borderLayout = (YLBorderLayout) view.findViewById(R.id.borderLayout);

            ViewGroup.LayoutParams layoutParams;
            if (imageLayoutBase != null) {
                layoutParams = imageLayoutBase.getLayoutParams();
                if (layoutParams instanceof FrameLayout.LayoutParams) {
                    ((FrameLayout.LayoutParams) layoutParams).gravity = gravity;
                }
                imageLayoutBase.setLayoutParams(layoutParams);
            }

            if (borderLayout != null) {
                layoutParams = borderLayout.getLayoutParams();
                if (layoutParams instanceof FrameLayout.LayoutParams) {
                    ((FrameLayout.LayoutParams) layoutParams).gravity = gravity;
                }
                borderLayout.setLayoutParams(layoutParams);
            }

            // The click reads the entry at the bound position and navigates only for a non-empty
            // href; unlike row cells, no click event is posted on the bus.
            view.setOnClickListener(v -> {

                YLLink link = entries.get(position).getUrlYLLink();
                if (link != null && !link._href.isEmpty()) {
                    YLRouter.redirectToFakeEntry(view.getContext(), cacheObservable, link);
                }
            });
        }

        @Override
        public final int getItemCount() {
            return entries.size();
        }

        @Override
        public final int getItemViewType(int i) {
            return i;
        }
    }

    /**
     * Releases its player when a local broadcast names YLFreeLayoutFragment and carries the pause
     * event value.
     */
    public static class MyReceiver extends BroadcastReceiver {

        SimpleExoPlayerView playerView;

        public MyReceiver(SimpleExoPlayerView playerView) {
            this.playerView = playerView;
        }

        /**
         * Extra keys and the pause value a sender puts on the broadcast; the filter name below is
         * the action that registered receivers match.
         */
        public static final String
                BROADCAST_INTENT_KEY_FRAGMENT_NAME = "BROADCAST_INTENT_KEY_FRAGMENT_NAME",
                BROADCAST_INTENT_KEY_FRAGMENT_EVENT = "BROADCAST_INTENT_KEY_FRAGMENT_EVENT",
                BROADCAST_INTENT_VALUE_ON_PAUSE = "BROADCAST_INTENT_VALUE_ON_PAUSE";
        public static final String
                BROADCAST_FILTER_NAME_FRAGMENT_LIFECYCLE = "BROADCAST_FILTER_NAME_FRAGMENT_LIFECYCLE";


        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast sent to this action is expected to carry both the fragment name and
            // event extras.
            String lifecycle = intent.getStringExtra(BROADCAST_INTENT_KEY_FRAGMENT_NAME);
            if (lifecycle.equals(YLFreeLayoutFragment.class.getSimpleName())) {
                String event = intent.getStringExtra(BROADCAST_INTENT_KEY_FRAGMENT_EVENT);
                if (event.equals(BROADCAST_INTENT_VALUE_ON_PAUSE)) {

                    SimpleExoPlayer exoPlayer = playerView.getPlayer();
                    if (exoPlayer != null) {
                        exoPlayer.release();
                    }
                }
            }
        }
    }

    /**
     * General cell combining title, date and summary text, an optional side or full-width image, a
     * tinted image button, a search field, two video slots and a horizontal carousel, each chosen
     * per entry in bindElse. Its carousel auto scroll is started and stopped through onAttach and
     * onDetach.
     */
    public static final class MultiTypeBioViewHolder extends MyBaseViewHolder {
        View view;
        Context context;
        ViewGroup imageLayoutBase;
        YLBorderLayout borderLayout;
        LinearLayout innerLayout;
        LinearLayout innerView;
        ImageView imageButton;
        LinearLayout imageButtonContainer;
        ImageView imageFraction;

        LinearLayout textComponent;
        FrameLayout imageComponent;

        TextView titleView;
        TextView publishView;
        TextView summaryView;
        FrameLayout searchComponent;

        EditText searchEditText;

        SimpleExoPlayerView videoView;
        SimpleExoPlayerView videoView2;
        MyReceiver receiver;
        MyReceiver receiver2;

        RecyclerView carouselView;
        SnapHelper snapHelper;
        MyBaseCarouselAdapter carouselAdapter;

        /**
         * Built in setupCarousel when auto scroll is on; it emits isLoop every interval seconds on
         * the main thread, and startAutoScroll subscribes to it.
         */
        Observable<Boolean> repeatObservable;
        Disposable autoScrollDisposable;

        /**
         * Screen density used to scale the image button's natural width once its bitmap loads.
         */
        private float density = 1.0f;

        public MultiTypeBioViewHolder(View view, RequestCacheObservable cacheObservable) {
            super(view, cacheObservable);
            this.view = view;
            context = view.getContext();
            density = YLApplication.getDensity(context);

            imageLayoutBase = (ViewGroup) this.view.findViewById(R.id.imageLayoutBase);

            borderLayout = (YLBorderLayout) this.view.findViewById(R.id.borderLayout);
            if (borderLayout != null) {
                innerLayout = (LinearLayout) borderLayout.findViewById(R.id.innerLayout);
                innerView = (LinearLayout) borderLayout.findViewById(R.id.innerView);
                if (innerView != null) {
                    imageButton = (ImageView) innerView.findViewById(R.id.imageButton);
                    imageButtonContainer = (LinearLayout) innerView.findViewById(R.id.imageButtonContainer);
                    imageFraction = (ImageView) innerView.findViewById(R.id.imageFraction);

                    textComponent = (LinearLayout) innerView.findViewById(R.id.textComponent);
                    imageComponent = (FrameLayout) innerView.findViewById(R.id.imageComponent);

                    titleView = (TextView) innerView.findViewById(R.id.title);
                    publishView = (TextView) innerView.findViewById(R.id.publish);
                    summaryView = (TextView) innerView.findViewById(R.id.summary);

                    searchComponent = (FrameLayout) innerView.findViewById(R.id.searchComponent);
                    searchEditText = (EditText) innerView.findViewById(R.id.search);
                }
            }

            videoView = (SimpleExoPlayerView) view.findViewById(R.id.video);
            videoView2 = (SimpleExoPlayerView) view.findViewById(R.id.video2);

            carouselView = (RecyclerView) view.findViewById(R.id.carousel);

            // As in the image cell, the app's additional padding is applied negated on both sides
            // of the side image.
            int additionalPadding = YLApplication.getAdditionalPadding(context) * -1;
            imageFraction.setPadding(additionalPadding, 0, additionalPadding, 0);

            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
            IntentFilter intentFilter = new IntentFilter(
                    MyReceiver.BROADCAST_FILTER_NAME_FRAGMENT_LIFECYCLE
            );
            // Two receivers, one per video slot; each releases only its own player when a pause is
            // broadcast.
            broadcastManager.registerReceiver(receiver = new MyReceiver(videoView), intentFilter);
            broadcastManager.registerReceiver(receiver2 = new MyReceiver(videoView2), intentFilter);
        }

        @Override
        public void setEntry(YLBioJSON.Entry entry) {
            bindElse(entry);
        }

        @Override
        public void setImageSize(YLImageUtil.Size size) {

        }

        @Override
        public void onAttach() {
            startAutoScroll();
        }

        @Override
        public void onDetach() {
            stopAutoScroll();
        }

        /**
         * Applies in turn the box spacing and border, the three text lines, the image layout, the
         * image button, the carousel, the search field, the collapse check, the text padding and
         * finally the video. Later steps read the visibility set by earlier ones; the collapse
         * check needs the button and carousel visibility already decided.
         */
        public void bindElse(YLBioJSON.Entry entry) {
            View background = this.view;
            YLBioJSON.Entry.CategoryAppearance categoryAppearance = entry.getCategoryAppearance(context);

            {
                int[] margin = categoryAppearance.margin;
                if (margin.length > 0)
                    background.setPadding(margin[0], margin[1], margin[2], margin[3]);

            }

            {
                int[] padding = categoryAppearance.padding;
                if (padding.length > 0) {
                    innerView.setPadding(padding[0], padding[1], padding[2], padding[3]);
                }
            }

            {
                int[] borderWidth = categoryAppearance.border_width;
                if (borderWidth.length > 0) {
                    borderLayout.setBorder(
                            borderWidth[0],
                            borderWidth[1],
                            borderWidth[2],
                            borderWidth[3]);
                }
                borderLayout.setBorderColor(categoryAppearance.border_color);
            }

            if (!entry.title.isEmpty()) {
                titleView.setText(entry.title);
                titleView.setVisibility(View.VISIBLE);
                titleView.setTextColor(categoryAppearance.text_color);
                titleView.setTextSize(categoryAppearance.text_font_size);
                titleView.setGravity(categoryAppearance.text_gravity);
            } else {
                titleView.setVisibility(View.GONE);
            }

            if (entry.published != null) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                    Date date = format.parse(entry.published);
                    String formattedDate = (String) android.text.format.DateFormat.format("yyyy/MM/dd kk:mm", date);
                    publishView.setText(formattedDate);
                    publishView.setVisibility(View.VISIBLE);
                    publishView.setTextColor(categoryAppearance.accessorytext_color);
                    publishView.setTextSize(categoryAppearance.accessorytext_font_size);
                    publishView.setGravity(categoryAppearance.accessoryext_gravity);
                } catch (java.text.ParseException e) {
                    publishView.setVisibility(View.GONE);
                }
            } else {
                publishView.setVisibility(View.GONE);
            }

            if (!entry.summary.isEmpty()) {
                summaryView.setText(entry.summary);
                summaryView.setVisibility(View.VISIBLE);
                summaryView.setTextColor(categoryAppearance.detailtext_color);
                summaryView.setTextSize(categoryAppearance.detailtext_font_size);
                summaryView.setGravity(categoryAppearance.detailtext_gravity);
            } else {
                summaryView.setVisibility(View.GONE);
            }

            if (titleView.getVisibility() == View.VISIBLE && publishView.getVisibility() == View.GONE && summaryView.getVisibility() == View.GONE) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textComponent.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            // A primary fraction strictly between 0 and 1 places the image beside the text with
            // the remaining share: 0.7 gives the text a weight of 0.7 and the image about 0.3.
            float primaryFraction = categoryAppearance.primary_column_width_fraction;
            String imageURLString = entry.getContentImageUrl();

            // Image views are hidden and any repeated background cleared first, so a rebound cell
            // drops what the previous entry showed.
            imageFraction.setVisibility(View.GONE);
            imageComponent.setVisibility(View.GONE);

            borderLayout.clearRepeatBackgroundImage();
            borderLayout.setBackgroundColor(categoryAppearance.background_color);

            if (!imageURLString.isEmpty()) {
                if (0 < primaryFraction && primaryFraction < 1) {
                    YLImageUtil.Size size = entry.getContentImageSize(context);
                    if (size != null) {
                        // An empty ALPHA_8 bitmap of the expected size is set first, so the view
                        // already has that size while Glide loads the real image.
                        Bitmap bitmap = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ALPHA_8);
                        imageFraction.setImageBitmap(bitmap);
                    }
                    YLGlideSupport.with(context).load(imageFraction, imageURLString, size);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageComponent.getLayoutParams();
                    {
                        layoutParams.weight = 1.0f - primaryFraction;
                        layoutParams.width = 0;
                        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                        imageComponent.setLayoutParams(layoutParams);
                    }

                    layoutParams = (LinearLayout.LayoutParams) textComponent.getLayoutParams();
                    {
                        layoutParams.weight = primaryFraction;
                        layoutParams.width = 0;
                        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                        textComponent.setLayoutParams(layoutParams);
                    }
                    innerView.invalidate();

                    // A single space keeps the summary line visible beside a side image when the
                    // entry has no summary, which also keeps the cell from collapsing.
                    if (entry.summary.isEmpty()) {
                        summaryView.setText(" ");
                        summaryView.setVisibility(View.VISIBLE);
                    }

                    imageFraction.setVisibility(View.VISIBLE);
                    imageComponent.setVisibility(View.VISIBLE);
                } else {
                    // Without a side fraction, an entry with no text and no search bar shows the
                    // image at full width; otherwise the image becomes the box background, tiled
                    // when background_repeat is non-zero.
                    if ((!entry.hasText()) && (!entry.isSearchBar())) {
                        YLImageUtil.Size size = entry.getContentImageSize(context);
                        if (size != null) {
                            Bitmap bitmap = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ALPHA_8);
                            imageFraction.setImageBitmap(bitmap);
                        }
                        YLGlideSupport.with(context).load(imageFraction, imageURLString, size);
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageComponent.getLayoutParams();
                        {
                            layoutParams.weight = 1.0f;
                            layoutParams.width = 0;
                            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                            imageComponent.setLayoutParams(layoutParams);
                        }

                        imageFraction.setVisibility(View.VISIBLE);
                        imageComponent.setVisibility(View.VISIBLE);
                    } else {
                        if (categoryAppearance.background_repeat != 0) {
                            borderLayout.setRepeatBackgroundImage(true);
                            borderLayout.setRepeatBackgroundImage(context, imageURLString);
                        } else {
                            borderLayout.setRepeatBackgroundImage(false);
                            borderLayout.setRepeatBackgroundImage(context, imageURLString);

                            // For an untiled background the top padding is scaled by the width
                            // ratio over the density: a ratio of 1.5 and a density of 3 give 0.5,
                            // so a top padding of 40 becomes 20.
                            float imageDensity = YLApplication.getDensity(context);
                            float widthRatio = YLIOSCompatibility.widthRatio(context);
                            float imageScale = widthRatio / imageDensity;
                            int[] padding = categoryAppearance.padding;
                            innerView.setPadding(
                                    padding[0],
                                    (int) (imageScale * padding[1]),
                                    padding[2],
                                    padding[3]);
                        }
                    }
                }
            }

            // With no image link, the button is hidden and its size zeroed so it takes no space.
            // With a link, the button shows a placeholder of the size parsed from the URL, is
            // tinted with the accessory text colour, and its image is loaded at original size.
            YLLink imageLink = entry.findImageLink();
            if (imageLink == null || imageLink._href == null || imageLink._href.isEmpty()) {
                imageButton.clearColorFilter();
                imageButton.setVisibility(View.GONE);
                imageButtonContainer.setVisibility(View.GONE);

                ViewGroup.LayoutParams buttonLayoutParams = imageButton.getLayoutParams();
                buttonLayoutParams.width = 0;
                buttonLayoutParams.height = 0;
            } else {
                imageButton.setVisibility(View.VISIBLE);
                imageButtonContainer.setVisibility(View.VISIBLE);
                String link = imageLink._href;
                new StringBuilder()
                        .append("link = ")
                        .append(link)
                        .toString();

                String imageUrlString = link;
                YLImageUtil.Size size = YLImageUtil.parseImageUrlToSize(context, imageUrlString);
                if (size != null) {
                    Bitmap bitmap = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ALPHA_8);
                    imageButton.setImageBitmap(bitmap);
                }
                imageButton.setColorFilter(categoryAppearance.accessorytext_color, PorterDuff.Mode.SRC_ATOP);

                ViewGroup.LayoutParams buttonLayoutParams = imageButton.getLayoutParams();
                buttonLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                buttonLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                // When the bitmap arrives, the container width becomes the bitmap width times the
                // density times the width ratio, so 24 px at density 3 and ratio 1.0 gives 72 px,
                // and the button fills it. Returning false lets Glide still put the image into the
                // button.
                GlideApp.with(context).asBitmap().apply(new RequestOptions().dontAnimate().dontTransform()).load(imageUrlString).override(Target.SIZE_ORIGINAL).listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        float ratio = YLIOSCompatibility.widthRatio(context);
                        float width = (float) resource.getWidth() * density;
                        float viewWidth = width * ratio;
                        ViewGroup.LayoutParams imageContainerLayoutParams = imageButtonContainer.getLayoutParams();
                        imageContainerLayoutParams.width = (int) viewWidth;

                        ViewGroup.LayoutParams buttonLayoutParams = imageButton.getLayoutParams();
                        buttonLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        buttonLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }
                }).into(imageButton);
            }

            // The carousel is set up before the collapse check below, which reads the carousel's
            // visibility.
            setupCarousel(entry);

            // A search bar replaces the text block, centres the inner layout vertically, drops the
            // vertical padding, and styles the field with the main text style and the detail
            // colour for the hint.
            if (entry.isSearchBar()) {
                textComponent.setVisibility(View.GONE);
                searchComponent.setVisibility(View.VISIBLE);
                if (entry.hasImage()) {
                    // drawableAutoScale is posted to the main looper, so it runs after the current
                    // pass rather than during binding.
                    Handler handler = new Handler();
                    handler.post(() -> {
                        YLIOSCompatibility.drawableAutoScale(imageButton);
                    });
                }

                {
                    int[] padding = categoryAppearance.padding;
                    if (padding.length > 0) {
                        innerView.setPadding(padding[0], 0, padding[2], 0);
                    }
                }

                LinearLayout innerLayout = (LinearLayout) borderLayout.findViewById(R.id.innerLayout);
                // The cast expects innerLayout to sit in a FrameLayout.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) innerLayout.getLayoutParams();
                layoutParams.gravity = Gravity.CENTER_VERTICAL;

                searchEditText.setTextColor(categoryAppearance.text_color);
                searchEditText.setTextSize(categoryAppearance.text_font_size);
                searchEditText.setGravity(categoryAppearance.text_gravity);

                searchEditText.setHint(entry.placeholder);
                searchEditText.setHintTextColor(categoryAppearance.detailtext_color);

                searchEditText.setText(entry.searchText);
                // Typed text is written back to the entry, so when the row is rebuilt, setText
                // above restores it.
                searchEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable v) {
                        entry.searchText = v.toString();
                    }
                });
                // Enter on key up hides the keyboard and redirects with the field's current text.
                searchEditText.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                            hideKeyboard(v);
                            redirectSearch(entry, searchEditText);
                            return true;
                        }
                        return false;
                    }
                });
                // An IME_NULL editor action on key down does the same as Enter above.
                searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
                            hideKeyboard(v);
                            redirectSearch(entry, searchEditText);
                            return true;
                        }
                        return false;
                    }
                });
            } else {
                textComponent.setVisibility(View.VISIBLE);
                searchComponent.setVisibility(View.GONE);
            }

            // The cell collapses only if title, summary, image button, carousel and search field
            // are all gone.
            if (titleView.getVisibility() == View.GONE && summaryView.getVisibility() == View.GONE &&
                    imageButton.getVisibility() == View.GONE && carouselView.getVisibility() == View.GONE &&
                    searchEditText.getVisibility() == View.GONE) {
                background.setPadding(0, 0, 0, 0);
                background.setVisibility(View.GONE);
                borderLayout.setVisibility(View.GONE);
            } else {
                background.setVisibility(View.VISIBLE);
            }

            // A visible side image gives the text block 10 dp of left padding as a gap, which is
            // 30 px at density 3.
            int leftPadding;
            if (imageComponent.getVisibility() == View.VISIBLE) {
                leftPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
            } else {
                leftPadding = 0;
            }
            textComponent.setPadding(leftPadding, 0, 0, 0);

            // Both slots are hidden and their players released, then only one slot gets a new
            // player: video2 when the side fraction applies, otherwise video.
            videoView2.setVisibility(View.GONE);
            SimpleExoPlayer player = videoView2.getPlayer();
            if (player != null) {
                player.release();
            }

            videoView.setVisibility(View.GONE);
            player = videoView.getPlayer();
            if (player != null) {
                player.release();
            }

            if (0 < primaryFraction && primaryFraction < 1) {
                setupExoPlayerView(context, videoView2, entry, null);
            } else {
                setupExoPlayerView(context, videoView, entry, null);
            }
        }

        /**
         * Only entries with the horizontal-scroll cell type show the carousel, and any other type
         * hides it. Appearances are resolved for the entry and each child, with the results
         * discarded, before the child cells read them.
         */
        private void setupCarousel(YLBioJSON.Entry entry) {
            if (entry.cell_type.equals("horizontal-scroll")) {
                carouselView.setVisibility(View.VISIBLE);

                entry.getCategoryAppearance(context);
                for (YLBioJSON.Entry childEntry : entry.entry) {
                    childEntry.getCategoryAppearance(context);
                }

                YLBioJSON.Entry.CarouselAppearance carouselAppearance = entry.appearance;
                boolean isLoop = (carouselAppearance.loop == 1);
                boolean isPagingEnabled = (carouselAppearance.paging == 1);
                int verticalPosition = carouselAppearance.vertical_align;
                final boolean isAutoScroll = (carouselAppearance.auto_scroll == 1);
                int autoScrollTimeInterval = carouselAppearance.auto_scroll_time_interval;
                YLBioJSON.Entry.CarouselBackground carouselBackground = carouselAppearance.background;

                // Scroll and fling listeners from an earlier bind are cleared first; attaching a
                // snap helper to a RecyclerView that already has a fling listener throws, so this
                // clearing must come before the snap helper below.
                carouselView.clearOnScrollListeners();
                carouselView.setOnFlingListener(null);

                if (isPagingEnabled) {
                    snapHelper = new YLLinearSnapHelper();
                    snapHelper.attachToRecyclerView(carouselView);
                }

                int gravity = Gravity.CENTER_VERTICAL;
                // A vertical_align of 1 means top, 2 means bottom, and any other value means
                // centre.
                switch (verticalPosition) {
                    case 1:
                        gravity = Gravity.TOP;
                        break;
                    case 2:
                        gravity = Gravity.BOTTOM;
                        break;
                    case 0:
                    default:
                        gravity = Gravity.CENTER_VERTICAL;
                        break;
                }

                // The auto-scroll flag comes from the appearance only the first time; once a drag
                // sets it false it stays false on the entry across rebinds.
                if (entry.isCarouselAutoScroll == null) {
                    entry.isCarouselAutoScroll = isAutoScroll;
                }

                if (entry.isCarouselAutoScroll) {
                    // A new timer stream is built only with a positive interval and no live
                    // subscription, so a rebind while the carousel is scrolling keeps the running
                    // timer.
                    boolean isBindRefresh = autoScrollTimeInterval > 0 &&
                            (autoScrollDisposable == null || autoScrollDisposable.isDisposed());
                    if (isBindRefresh) {
                        repeatObservable = Observable.
                                interval(autoScrollTimeInterval, TimeUnit.SECONDS).
                                map(aLong -> isLoop).repeat().
                                observeOn(AndroidSchedulers.mainThread());
                        startAutoScroll();
                    }
                }

                // Replaces the box colour and background image with the carousel's own; a
                // temporary entry wraps the image content so the usual content URL lookup applies.
                if (carouselBackground != null) {
                    borderLayout.setBackgroundColor(carouselBackground.getColor());
                    {
                        if (carouselBackground.image != null) {
                            YLEntry imageOwnerEntry = new YLBioJSON.Entry();
                            imageOwnerEntry.content = carouselBackground.image;
                            String backgroundImageUrlString = imageOwnerEntry.getContentImageUrl();
                            if (carouselBackground.repeat == 1) {
                                borderLayout.setRepeatBackgroundImage(true);
                                borderLayout.setRepeatBackgroundImage(context, backgroundImageUrlString);
                            } else {
                                borderLayout.setRepeatBackgroundImage(false);
                                borderLayout.setRepeatBackgroundImage(context, backgroundImageUrlString);
                            }
                        }
                    }
                }

                carouselView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        if (isLoop) {
                            // This recentring keeps a looping carousel inside the middle copies.
                            // With 5 children there are 35 items, middlePageIndex is 4 and the
                            // bound is 20. A first visible position of 20 or more scrolls to 15, and
                            // one of 14 or less scrolls to 20. Only 15 to 19 pass untouched, which is
                            // why the default start position of 15 sits inside that window.
                            int itemCountPerPage = recyclerView.getAdapter().getItemCount() / MyBaseCarouselAdapter.LOOP_PAGE;
                            int middlePageIndex = (MyBaseCarouselAdapter.LOOP_PAGE - 3);
                            int middlePageLowerBound = itemCountPerPage * middlePageIndex;
                            if (layoutManager.findFirstVisibleItemPosition() >= middlePageLowerBound) {
                                layoutManager.scrollToPositionWithOffset(middlePageLowerBound - itemCountPerPage, 0);
                            } else if (layoutManager.findFirstVisibleItemPosition() <= (middlePageLowerBound - itemCountPerPage - 1)) {
                                layoutManager.scrollToPositionWithOffset(middlePageLowerBound, 0);
                            }
                        }

                        // Position and offset are stored on the entry only when the carousel is
                        // away from its very start, so a rebuilt row restores the scroll; position
                        // 0 with offset 0 leaves the stored values unchanged.
                        int firstIndex = layoutManager.findFirstVisibleItemPosition();
                        View firstView = recyclerView.getChildAt(0);
                        int firstOffset = 0;
                        if (firstView != null) {
                            firstOffset = firstView.getLeft() - recyclerView.getPaddingLeft();
                        }
                        if (firstIndex > 0 || (firstIndex == 0 && firstOffset != 0)) {
                            entry.carouselScrollPosition = firstIndex;
                            entry.carouselScrollOffset = firstOffset;
                        }
                    }

                    @Override
                    public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        // A user drag stops auto scroll for good on this entry, not only for the
                        // current bind.
                        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                            stopAutoScroll();
                            entry.isCarouselAutoScroll = false;
                        }
                    }
                });

                // Posted because the adapter and layout manager are assigned further down in this
                // call; the runnable reads both when it runs. It restores the stored position, or
                // else starts at the first item of the middle copy: 5 looping children give 5 × (7
                // / 2) = 15, and a non-looping carousel starts at 0.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        int logicalLoopPage = isLoop ? MyBaseCarouselAdapter.LOOP_PAGE : 1;
                        LinearLayoutManager layoutManager = (LinearLayoutManager) carouselView.getLayoutManager();
                        if (entry.carouselScrollPosition > 0 ||
                                (entry.carouselScrollPosition == 0 && entry.carouselScrollOffset != 0)) {
                            layoutManager.scrollToPositionWithOffset(entry.carouselScrollPosition, entry.carouselScrollOffset);
                        } else {

                            layoutManager.scrollToPositionWithOffset(entry.entry.size() * (logicalLoopPage / 2), 0);
                        }
                        carouselAdapter.notifyDataSetChanged();
                    }
                });

                // Created after the post above; the posted runnable reads this field when it runs.
                carouselAdapter = new MyBaseCarouselAdapter(entry, cacheObservable, gravity, isLoop);
                {
                    LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                    carouselView.setLayoutManager(layoutManager);
                    carouselView.setVerticalScrollBarEnabled(false);
                    carouselView.setHorizontalScrollBarEnabled(false);
                    carouselView.setAdapter(carouselAdapter);
                    carouselView.setHasFixedSize(true);
                }
            } else {

                carouselView.setVisibility(View.GONE);
            }
        }

        /**
         * Subscribes only when there is no live subscription and a stream has been built. Each
         * tick smooth-scrolls right by the carousel's scrollX plus the width of the first visible
         * item.
         */
        private void startAutoScroll() {
            if (autoScrollDisposable == null || autoScrollDisposable.isDisposed()) {
                if (repeatObservable != null) {
                    autoScrollDisposable = repeatObservable.subscribe(shouldRepeat -> {
                        LinearLayoutManager layoutManager = (LinearLayoutManager) carouselView.getLayoutManager();
                        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                        if (shouldRepeat == false) {
                            if (firstVisibleItem + 1 >= carouselAdapter.getItemCount()) {
                                int finalPosition = carouselAdapter.getItemCount() - 1;
                            }
                        }
                        int scrollX = carouselView.getScrollX();
                        // shift is the width of the view the layout manager returns for the
                        // current first index. A tick with no such view scrolls nothing.
                        View firstVisibleView = carouselView.getLayoutManager().findViewByPosition(firstVisibleItem);
                        if (firstVisibleView == null) {
                            return;
                        }
                        int shift = firstVisibleView.getWidth();
                        carouselView.smoothScrollBy(scrollX + shift, 0);
                    });
                }
            }
        }

        /**
         * Disposes the live subscription but keeps repeatObservable, so the next onAttach can
         * subscribe again.
         */
        private void stopAutoScroll() {
            if (autoScrollDisposable != null && autoScrollDisposable.isDisposed() == false) {
                autoScrollDisposable.dispose();
            }
        }

        /**
         * Returns a copy of the link with the search text appended to its href after two rounds of
         * UTF-8 URL encoding, leaving the original link unchanged. A space becomes + and then %2B,
         * so the text a b is appended as a%2Bb.
         */
        static YLLink withEncodedHref(YLLink link, String subHref) {
            YLLink copy = new YLLink();
            copy._href = link._href;
            copy._type = link._type;
            copy._title = link._title;
            copy._rel = link._rel;

            try {
                String encoded = URLEncoder.encode(URLEncoder.encode(subHref, "utf-8"), "utf-8");
                copy._href += encoded;
            } catch (UnsupportedEncodingException e) {
                // If encoding fails, the copy keeps the unmodified href.
                Log.e("YLBioFragment", e.getMessage(), e);
            }

            return copy;
        }

        /**
         * A first link whose type is empty has its type set to application/json, in place on the
         * entry, before the URL link is chosen; a null type is left as it is. The search redirects
         * to the entry's URL link with the encoded text appended.
         */
        private void redirectSearch(YLCommonEntry entry, EditText editText) {
            YLLink firstLink = entry.link.get(0);
            if (firstLink != null && firstLink._type != null && firstLink._type.isEmpty()) {
                firstLink._type = "application/json";
            }
            YLLink link = entry.getUrlYLLink();
            if (link != null && !link._href.isEmpty()) {
                YLLink searchLink = withEncodedHref(link, editText.getText().toString());
                YLRedirectConfig.from(context, cacheObservable).fakeEntry(searchLink).redirect();
            }
        }

        /**
         * Unwraps the tint wrapper that support widgets can put around a view's context, since
         * only an Activity context is used to get the input method service.
         */
        private static void hideKeyboard(View view) {
            Context viewContext = view.getContext();
            if (viewContext instanceof TintContextWrapper) {
                viewContext = ((TintContextWrapper) viewContext).getBaseContext();
            }
            if (viewContext instanceof Activity) {
                InputMethodManager imm = (InputMethodManager) ((Activity) viewContext)
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
    }
}
