/*
 * Shows a music tab as two linked ViewPagers: an artwork carousel (mainPager) and a pager of
 * per-album track lists (listPager), both backed by the album entries repeated three times so that
 * either pager can wrap around without end. reloadData fetches the album feed, fills both adapters
 * and picks the starting album. Each track-list page then fetches its album's detail feed once,
 * caches it, and hands the tracks to the shared YLMusicPlayer. Dragging either pager scrolls the
 * other, and updatePageState redraws the title, page dots and buy button for the album that is
 * showing. Local broadcasts, registered between onResume and onPause, move playback to
 * neighbouring albums and refresh the track rows.
 */
package li.yapp.sdk.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.RequestOptions;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import li.yapp.sdk.R;
import li.yapp.sdk.adapter.YLGsonFeedAdapter;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.model.YLAnalytics;
import li.yapp.sdk.model.YLMusicPlayer;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLMusicDetailJSON;
import li.yapp.sdk.model.gson.fragmented.YLMusicJSON;
import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.view.YLCustomView;

public class YLMusicFragment extends YLBaseFragment {
    private ViewPager mainPager, listPager;
    private MyPagerAdapter pagerAdapter;
    private MyListPagerAdapter listPagerAdapter;
    private TextView titleView;
    /**
     * Scroll x of each pager at its previous callback while it is being dragged; onPageScrolled
     * turns the change since then into the distance the other pager is moved.
     */
    private int mainScrollX, listScrollX;
    /**
     * The pager the user is dragging, or null once it settles. Only this pager's movement is
     * mirrored, so the scrollBy applied to the other pager is not mirrored back again.
     */
    private ViewPager draggingPager;
    private LinearLayout pageControl;
    /**
     * Album entries as fetched, not tripled; playAdjacentEntry and updatePageState index and wrap
     * over this list, while the adapters hold tripled copies.
     */
    private List<YLMusicJSON.Entry> entries = new ArrayList<>();
    private YLMusicPlayer musicPlayer;
    /**
     * Last position handled by updatePageState; starting at -1 makes the first call always redraw,
     * since pager positions are never negative.
     */
    private int currentPosition = -1;
    /**
     * Set on each onCreateView and cleared once automatic playback of the first album starts, so
     * it happens at most once per created view.
     */
    private boolean autoPlayPending;
    private TextView buyButton;
    /**
     * Title of the album last shown by updatePageState; it is sent with purchase analytics and
     * shown in the header.
     */
    String currentTitle;

    /**
     * Moves to the next album when the player reports that an album has finished. The extra
     * carries the finished album entry as JSON, and playAdjacentEntry finds it in entries by
     * title.
     */
    private BroadcastReceiver albumCompletionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String currentEntryString = intent.getStringExtra("currentEntry");
            YLMusicJSON.Entry currentEntry = YLGsonUtil.gson().fromJson(currentEntryString, YLMusicJSON.Entry.class);
            playAdjacentEntry(YLMusicFragment.this, 1, currentEntry);
        }
    };

    /**
     * Moves to the previous album, starting at its last track, when the player asks to go back
     * past the first track of the current album.
     */
    private BroadcastReceiver movePrevAlbumReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String currentEntryString = intent.getStringExtra("currentEntry");
            YLMusicJSON.Entry currentEntry = YLGsonUtil.gson().fromJson(currentEntryString, YLMusicJSON.Entry.class);
            playAdjacentEntry(YLMusicFragment.this, -1, currentEntry);
        }
    };

    /**
     * Rebuilds the track-list pages after prev, next or play, so that the row showing the play
     * icon follows the player. Because getItemPosition returns POSITION_NONE, every page is
     * recreated, from cached feeds where they exist. Calling equals on controlType requires the
     * extra to be present.
     */
    private BroadcastReceiver controlChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String controlType = intent.getStringExtra("controlType");

            if (controlType.equals("prev") || controlType.equals("next")) {
                listPagerAdapter.notifyDataSetChanged();
            }

            if (controlType.equals("play")) {
                listPagerAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * When the player reports an update while autoplay is still pending, fetches the first album's
     * detail feed and, if the player is idle, loads that album and starts its first track, then
     * selects page 0. Does nothing before the album list has loaded.
     */
    private BroadcastReceiver didUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (entries.size() == 0) return;

            final YLMusicJSON.Entry firstEntry = entries.get(0);
            YLLink subLink = firstEntry.link.get(0);
            new RequestObservable<>(subLink._href, YLMusicDetailJSON.class, new Consumer<Object>() {
                @Override
                public void accept(Object response) {
                    YLMusicDetailJSON detail = (YLMusicDetailJSON) response;
                    List<YLMusicJSON.Entry> currentEntries = detail.feed.entry;

                    // Runs only once listPagerAdapter has already cached the first album's detail
                    // feed; otherwise autoplay stays pending and is left to that adapter's own
                    // response handler.
                    if (autoPlayPending && (listPagerAdapter.getEntriesAt(0) != null)) {
                        autoPlayPending = false;

                        if (!musicPlayer.isPlaying()) {
                            musicPlayer.setDetailEntries(firstEntry, currentEntries);
                            musicPlayer.playAtIndex(0, false);
                        }

                        updatePageState(YLMusicFragment.this, 0);
                    }
                }
            }, new Consumer<Object>() {
                @Override
                public void accept(Object error) {
                    ((Throwable) error).printStackTrace();
                    Activity activity = YLMusicFragment.this.getActivity();
                    if (activity == null) return;
                    Toast.makeText(activity, R.string.no_data_found, Toast.LENGTH_LONG).show();
                }
            }).request(getActivity(), requestCacheObservable);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isMusicFragment = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music, container, false);
        YLCustomView.customFragmentView(this, view);

        Activity activity = getActivity();
        musicPlayer = ((YLApplication)getActivity().getApplication()).getMusicPlayer();
        autoPlayPending = true;

        mainPager = view.findViewById(R.id.view_pager);
        listPager = view.findViewById(R.id.list_pager);
        titleView = view.findViewById(R.id.title);
        buyButton = view.findViewById(R.id.album_buy_button);
        pageControl = view.findViewById(R.id.page_control);
        // Both pagers stay disabled until reloadData's response arrives and enables them.
        mainPager.setEnabled(false);
        listPager.setEnabled(false);
        buyButton.setVisibility(View.GONE);
        mainPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                int currentPage = mainPager.getCurrentItem();
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    draggingPager = mainPager;
                    mainScrollX = mainPager.getScrollX();
                }
                // Keeps the carousel in the middle third. With 4 albums there are 12 items:
                // settling on 3 jumps to 7, and settling on 8 jumps to 4, both the same album. The
                // jump has no animation and the list pager is moved to match.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    draggingPager = null;

                    // getCount() / 3 is the album count, because the adapter holds every album
                    // three times.
                    int pages = pagerAdapter.getCount() / 3;
                    if (currentPage < pages) {
                        mainPager.setCurrentItem(pages * 2 - 1, false);
                        listPager.setCurrentItem(mainPager.getCurrentItem());
                        mainPager.beginFakeDrag();
                        mainPager.fakeDragBy(1);
                        mainPager.endFakeDrag();
                    } else if (currentPage >= pages * 2) {
                        mainPager.setCurrentItem(pages, false);
                        listPager.setCurrentItem(mainPager.getCurrentItem());
                        mainPager.beginFakeDrag();
                        mainPager.fakeDragBy(1);
                        mainPager.endFakeDrag();
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int pixelOffsetSum) {
                // Mirrors the drag onto the list pager only while the user is dragging the
                // carousel, using the scroll change since the previous callback.
                if (draggingPager != null && draggingPager.equals(mainPager)) {
                    int scrollX = mainPager.getScrollX();
                    double movedDistance = (double)(scrollX - mainScrollX);
                    // Works out to movedDistance × (0.5 + positionOffset): a 10 px step moves the
                    // other pager 6 px at offset 0.1 and 14 px at offset 0.9.
                    double centralDistance = movedDistance + movedDistance * (positionOffset - 0.5);
                    int offset = (int) Math.round(centralDistance);
                    listPager.scrollBy(offset, 0);
                    mainScrollX = scrollX;
                }
                // A zero offset in both fraction and pixels means the pager rests exactly on
                // position, so the list pager is moved to the same item with animation.
                if (positionOffset == 0 && pixelOffsetSum == 0) {
                    listPager.setCurrentItem(position, true);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // The instanceof check guards the cast; the entry at the tripled position is
                // reported as a screen view.
                if (mainPager.getAdapter() instanceof MyPagerAdapter) {
                    YLMusicJSON.Entry entry = ((MyPagerAdapter) mainPager.getAdapter()).getEntry(position);
                    sendScreenTracking(YLMusicFragment.this, entry.title, entry.id);
                }
            }
        });
        // Mirrors the carousel listener in the other direction, and also refreshes the page state
        // whenever the list pager settles.
        listPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                int currentPage = listPager.getCurrentItem();
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    draggingPager = listPager;
                    listScrollX = listPager.getScrollX();
                }
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    draggingPager = null;

                    int pages = listPagerAdapter.getCount() / 3;
                    if (currentPage < pages) {
                        listPager.setCurrentItem(pages * 2 - 1, false);
                        mainPager.setCurrentItem(listPager.getCurrentItem());
                        listPager.beginFakeDrag();
                        listPager.fakeDragBy(1);
                        listPager.endFakeDrag();
                    } else if (currentPage >= pages * 2) {
                        listPager.setCurrentItem(pages, false);
                        mainPager.setCurrentItem(listPager.getCurrentItem());
                        listPager.beginFakeDrag();
                        listPager.fakeDragBy(1);
                        listPager.endFakeDrag();
                    }

                    // Uses the page read before any jump. With 4 albums, page 3 and its jump
                    // target 7 hold the same album, and updatePageState reduces both to dot 3.
                    updatePageState(YLMusicFragment.this, currentPage);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int pixelOffsetSum) {
                if (draggingPager != null && draggingPager.equals(listPager)) {
                    int scrollX = listPager.getScrollX();
                    double movedDistance = (double)(scrollX - listScrollX);
                    double centralDistance = movedDistance + movedDistance * (positionOffset - 0.5);
                    int offset = (int) Math.round(centralDistance);
                    mainPager.scrollBy(offset, 0);
                    listScrollX = scrollX;
                }
                if (positionOffset == 0 && pixelOffsetSum == 0) {
                    mainPager.setCurrentItem(position, true);
                }
            }

            @Override
            public void onPageSelected(int position) {
            }
        });

        // The carousel adapter must be set first, because the MyListPagerAdapter constructor reads
        // it back through mainPager.getAdapter().
        pagerAdapter = new MyPagerAdapter(activity);
        mainPager.setAdapter(pagerAdapter);
        listPagerAdapter = new MyListPagerAdapter(this, musicPlayer, mainPager, listPager);
        listPager.setAdapter(listPagerAdapter);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The feed is loaded only after the views exist, because the response handler fills both
        // pagers.
        reloadData();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receivers are registered only while the fragment is resumed and removed again in
        // onPause, so any broadcast sent while it is paused is not handled.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(albumCompletionReceiver, new IntentFilter("YLSoundballOnAlbumCompletionNotification"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(movePrevAlbumReceiver, new IntentFilter("YLSoundballOnMovePrevAlbumNotification"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(controlChangedReceiver, new IntentFilter("YLSoundballControlChangedNotification"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(didUpdateReceiver, new IntentFilter("YLSoundBallDidUpdateReceiver"));
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(albumCompletionReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(movePrevAlbumReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(controlChangedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(didUpdateReceiver);
    }

    @Override
    public void reloadData() {
        String href = tabbarLink._href;
        String[] parts = href.split("\\?");
        // When the link has a query, only the part before the first '?' is requested, e.g.
        // "feed?x=1" becomes "feed". Without a query the link is used whole.
        String jsonHref = parts.length > 1 ? parts[0] : tabbarLink._href;
        setRequestObservable (new RequestObservable<>(jsonHref, YLMusicJSON.class, new Consumer<Object>() {
            @Override
            public void accept(Object response) {
                YLMusicJSON musicFeed = (YLMusicJSON) response;
                entries = musicFeed.feed.entry;
                mainPager.setEnabled(true);
                listPager.setEnabled(true);

                // ループスクロールのためエントリーを三重化
                List<YLMusicJSON.Entry> triplexedEntries = pagerAdapter.entries = new ArrayList<>();
                // The tripled copy goes into a new list assigned to the carousel adapter. With 4
                // albums it holds 12 items, and album k sits at k, k+4 and k+8.
                int size = entries.size();
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < size; j++) {
                        YLMusicJSON.Entry entry = entries.get(j);
                        triplexedEntries.add(entry);
                    }
                }
                pagerAdapter.notifyDataSetChanged();
                // The list adapter builds its own tripled copy and drops any detail requests still
                // pending for the previous feed.
                listPagerAdapter.setEntries(entries);
                listPagerAdapter.notifyDataSetChanged();

                Uri uri = Uri.parse(tabbarLink._href);
                // Starts from the first item of the middle third; count / 3 is the album count.
                int currentPosition = pagerAdapter.getCount() / 3;
                int index = -1;
                for (int i = 0; i < entries.size(); i++) {
                    YLMusicJSON.Entry entry = entries.get(i);
                    String entryHref = entry.getUrlLink();
                    // Appending "#" to both sides matches a link equal to the album link, or one
                    // that continues with a fragment. For album link "a/b", "a/b" and "a/b#3"
                    // match but "a/bc" does not.
                    if (entryHref != null && (tabbarLink._href + "#").startsWith(entryHref + "#")) {
                        index = i;
                        break;
                    }
                }
                // With no link match, falls back to the album that contains the track now playing.
                if (index == -1 && musicPlayer.isPlaying()) {
                    YLMusicJSON.Entry playingEntry = musicPlayer.getPlayingEntry();
                    String playingId = playingEntry.id;
                    if (playingId != null) {
                        for (int i = 0; i < entries.size(); i++) {
                            // An album matches when the playing track's id starts with the album
                            // id followed by ":".
                            if (playingId.startsWith(entries.get(i).id + ":")) {
                                index = i;
                                break;
                            }
                        }
                    }
                }
                // With 4 albums, a match at index 2 gives item 6; with no match the carousel
                // starts at item 4, the first album.
                currentPosition += index >= 0 ? index : 0;

                mainPager.setCurrentItem(currentPosition, false);
                // Both pagers are moved to the same tripled item without animation, so they start
                // aligned.
                listPager.setCurrentItem(currentPosition, false);

                // A fragment such as "#3" becomes pendingPlayIndex 3. The list adapter plays that
                // track once the shown album's detail feed arrives, then resets the index to -1.
                String fragmentString = uri.getFragment();
                if (fragmentString != null) {
                    // The fragment must be a decimal track index, since Integer.parseInt accepts
                    // nothing else.
                    int playIndex = Integer.parseInt(fragmentString);
                    listPagerAdapter.pendingPlayIndex = playIndex;
                }
            }
        }, new Consumer<Object>() {
            @Override
            public void accept(Object throwable) {
                Toast.makeText(YLMusicFragment.this.getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
            }
        }));
    }

    /**
     * Sends a purchase event for the music detail screen; does nothing once the fragment is
     * detached from its activity.
     */
    final void trackPurchase (String entryTitle, String eventLabel, String categoryName) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        YLAnalytics.sendEventForMusicDetailPurchase(activity, entryTitle, eventLabel, categoryName);
    }

    /**
     * Track rows for one album page. Each row shows its number, title, an optional buy button, and
     * a play icon in place of the number for the track that is playing.
     */
    private static class MyAdapter extends YLGsonFeedAdapter<YLMusicJSON.Entry> {
        YLMusicFragment fragment;
        YLMusicPlayer player;
        MyAdapter(YLMusicFragment fragment, YLMusicPlayer player) {
            super(fragment.getActivity());
            this.fragment = fragment;
            this.player = player;
        }

        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = inflater.inflate(R.layout.cell_music, parent, false);
            }

            YLMusicJSON.Entry entry = getItem(position);
            ImageView playButton = view.findViewById(R.id.play_button);
            TextView no = view.findViewById(R.id.no);
            TextView title = view.findViewById(R.id.title);
            TextView buyButton = view.findViewById(R.id.buy_button);

            final List<YLLink> links = entry.link;
            final String entryTitle = entry.title;

            // The buy button is shown when any link of the track has rel "via"; those links become
            // the purchase choices in showBuyMenu.
            Boolean active = false;
            for (YLLink link : links) {
                if (link._rel.equals("via")) {
                    active = true;
                    break;
                }
            }
            if (active) {
                buyButton.setVisibility(View.VISIBLE);
                buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        YLMusicFragment.showBuyMenu(fragment, links, entryTitle);
                    }
                });
            } else {
                buyButton.setVisibility(View.GONE);
            }

            no.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
            if (player != null) {
                YLMusicJSON.Entry currentEntry = player.getPlayingEntry();
                // The playing track is matched by title, not by id. The icon appears only while
                // the sound ball has a selected control and that control is not "stop".
                if (currentEntry != null && currentEntry.title.equals(entry.title) && player.currentSoundBall != null && player.currentSoundBall.selectedControl != null && !player.currentSoundBall.selectedControl.equals("stop")) {
                    no.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);
                    YLCustomView.customMusicIconColor(activity, playButton, R.drawable.btn_play_list);
                }
            }
            // Row numbers are 1-based list positions, not values from the feed.
            no.setText((position + 1) + "");
            title.setText(entry.title);

            YLCustomView.customListViewCell(activity, view);
            YLCustomView.customListViewCellText(activity, no);
            YLCustomView.customListViewCellDetailText(activity, title);

            return view;
        }
    }

    /**
     * Track-list pages, one per tripled position. Each album's detail feed is fetched at most once
     * and cached, and that cache is shared by the album's three positions.
     */
    private static class MyListPagerAdapter extends PagerAdapter {
        private YLMusicPlayer player;
        private ViewPager mainPager, listPager;
        private MyPagerAdapter mainAdapter;
        private LayoutInflater inflater;
        private List<YLMusicJSON.Entry> entries = new ArrayList<>();
        /**
         * Pending detail requests, indexed like feeds so that an album already loading is not
         * requested again.
         */
        private List<Disposable> disposables = new ArrayList<>();
        /**
         * Cached detail feeds, indexed by album (position modulo album count). The lists hold
         * three slots per album, but only the first third is ever read or written.
         */
        private List<YLMusicJSON.Feed> feeds = new ArrayList<>();
        YLMusicFragment fragment;
        /**
         * Track to play from the URL fragment once the shown album's detail feed loads; -1 means
         * none.
         */
        int pendingPlayIndex = -1;

        public MyListPagerAdapter(YLMusicFragment fragment, YLMusicPlayer musicPlayer, ViewPager mainPager, ViewPager listPager) {
            this.fragment = fragment;
            player = musicPlayer;
            this.mainPager = mainPager;
            this.listPager = listPager;
            // Reads the carousel adapter once, so mainPager must already have its adapter set when
            // this constructor runs.
            mainAdapter = (MyPagerAdapter) mainPager.getAdapter();
            inflater = (LayoutInflater) this.fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Replaces the album list with a tripled copy, disposes every pending detail request, and
         * resets feeds and disposables to matching null slots, three per album.
         */
        public final void setEntries(List<YLMusicJSON.Entry> entries) {
            // エントリーを三重化
            this.entries = new ArrayList<>();
            for (Disposable d : this.disposables) {
                if (d != null) d.dispose();
            }
            this.feeds = new ArrayList<>();
            this.disposables = new ArrayList<>();
            int size = entries.size();
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < size; j++) {
                    YLMusicJSON.Entry entry = entries.get(j);
                    this.entries.add(entry);
                    this.feeds.add(null);
                    this.disposables.add(null);
                }
            }
        }

        /**
         * Reduces a tripled or plain position to an album index; with 4 albums, position 9 gives
         * 1. Needs a non-empty album list because the album count is the divisor. Returns null
         * while that album's feed has not been fetched.
         */
        public final YLMusicJSON.Feed getFeedAt(int position) {
            int pages = entries.size() / 3;
            int currentPage = position - (position / pages) * pages;

            if (feeds.size() > 0) {
                return feeds.get(currentPage);
            } else {
                return null;
            }
        }

        /**
         * Tracks of the album at position, or null until its detail feed is cached.
         */
        public final List<YLMusicJSON.Entry> getEntriesAt(int position) {
            YLMusicJSON.Feed feed = getFeedAt(position);
            return feed != null ? feed.entry : null;
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            int pages = getCount() / 3;
            // Album index for this page; positions 1, 5 and 9 all give album 1 when there are 4
            // albums.
            final int currentPage = position % pages;
            final ViewPager pager = (ViewPager) container;
            View view = inflater.inflate(R.layout.pager_music_list, pager, false);
            ListView listView = view.findViewById(R.id.list);
            // Every page creation gets a new row adapter, so a rebuilt page has no rows until it
            // is filled from the cache or by the response.
            final MyAdapter adapter = new MyAdapter(fragment, player);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Reads the list pager's current item instead of this page's position, so the
                    // tracks and album handed to the player are those of the page on screen.
                    int currentPage = listPager.getCurrentItem();
                    List<YLMusicJSON.Entry> currentEntries = getEntriesAt(currentPage);
                    YLMusicJSON.Entry currentEntry = mainAdapter.getEntry(mainPager.getCurrentItem());
                    player.setDetailEntries(currentEntry, currentEntries);
                    player.playAtIndex(position, true);
                }
            });
            YLApplication application = (YLApplication) fragment.getActivity().getApplication();

            YLCustomView.customListView(application, listView);
            // Once the album's feed is cached, the page is filled at once and no request is made.
            if (feeds.get(currentPage) != null) {
                adapter.setListItems(feeds.get(currentPage).entry);
                adapter.notifyDataSetChanged();
                pager.addView(view);

                return view;
            }
            final YLMusicJSON.Entry entry = entries.get(currentPage);
            YLLink subLink = entry.link.get(0);
            Disposable disposable = disposables.get(currentPage);
            // Starts at most one request per album. While that request is in flight, a recreated
            // page stays empty until the response fills it or triggers a rebuild.
            if (disposable == null) {
                disposable = new RequestObservable<>(subLink._href, YLMusicDetailJSON.class, new Consumer<Object>() {
                    @Override
                    public void accept(Object response) {
                        YLMusicDetailJSON detail = (YLMusicDetailJSON) response;
                        List<YLMusicJSON.Entry> entries = detail.feed.entry;
                        // The feed is cached before the pager is notified; with POSITION_NONE,
                        // every page is then rebuilt from the cache.
                        feeds.set(currentPage, detail.feed);
                        adapter.setListItems(entries);
                        adapter.notifyDataSetChanged();

                        pager.getAdapter().notifyDataSetChanged();

                        // Autoplay happens only when the first album's feed arrives, the player
                        // already has a sound ball, and no track was requested through the URL
                        // fragment.
                        if (fragment.autoPlayPending && currentPage == 0) {
                            if (player.currentSoundBall != null) {
                                fragment.autoPlayPending = false;

                                if (!player.isPlaying()) {
                                    if (pendingPlayIndex == -1) {
                                        player.playAtIndex(0, false);
                                    }
                                }
                            }
                        }

                        // Checks whether the album that just loaded is the one the list pager is
                        // showing; loads for pages beside it only fill the cache.
                        int currentItem = listPager.getCurrentItem() % (getCount() / 3);
                        if (currentPage == currentItem) {
                            player.setDetailEntries(entry, entries);
                            updatePageState(fragment, currentItem);

                            // プレイリスト内の曲が指定されていれば指定に従う
                            if (pendingPlayIndex >= 0) {
                                // A requested track is played once and the index is then cleared,
                                // so later loads fall back to track 0, and only when the player is
                                // idle.
                                player.playAtIndex(pendingPlayIndex, true);
                                pendingPlayIndex = -1;
                            } else {
                                if (!player.isPlaying()) {
                                    player.playAtIndex(0, false);
                                }
                            }
                        }
                    }
                }, new Consumer<Object>() {
                    @Override
                    public void accept(Object error) {
                        ((Throwable) error).printStackTrace();
                        Activity activity = fragment.getActivity();
                        if (activity == null) return;
                        Toast.makeText(activity, R.string.no_data_found, Toast.LENGTH_LONG).show();
                    }
                }).request(fragment.getActivity(), fragment.requestCacheObservable);
                // Keeps the request so that setEntries can dispose of it and later page creations
                // do not request the album again.
                disposables.set(currentPage, disposable);
            }
            pager.addView(view);

            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (View)object;
        }

        @Override
        public void destroyItem(View container, int position, Object object) { ((ViewPager)container).removeView((View)object); }

        /**
         * Returning POSITION_NONE makes every notifyDataSetChanged destroy and recreate all live
         * pages, so rows and play icons are redrawn.
         */
        @Override
        public int getItemPosition(Object object) { return POSITION_NONE; }
    }

    /**
     * Carousel pages, one per tripled entry, each showing the album's content image and its source
     * icon.
     */
    private static class MyPagerAdapter extends PagerAdapter {
        private Activity activity;
        private LayoutInflater inflater;
        List<YLMusicJSON.Entry> entries = new ArrayList<>();
        public MyPagerAdapter(Activity activity) {
            this.activity = activity;
            inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Takes a tripled position directly; no modulo is applied here.
         */
        public final YLMusicJSON.Entry getEntry(int position) {
            return entries.get(position);
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ViewPager pager = (ViewPager) container;
            View view = inflater.inflate(R.layout.pager_music, pager, false);
            YLMusicJSON.Entry entry = entries.get(position);

            ImageView imageView = view.findViewById(R.id.image_view);
            String src = entry.content._src;
            // Each image view is hidden when its URL is the empty string and loaded with Glide
            // fit-center otherwise; both strings must be non-null.
            imageView.setVisibility(View.GONE);
            if (!src.equals("")) {
                imageView.setVisibility(View.VISIBLE);

                GlideApp.with(activity)
                        .load(src)
                        .apply(new RequestOptions().fitCenter())
                        .into(imageView);
            }

            ImageView albumImageView = view.findViewById(R.id.album_image_view);
            String icon = entry.source.icon;
            albumImageView.setVisibility(View.GONE);
            if (!icon.equals("")) {
                albumImageView.setVisibility(View.VISIBLE);
                GlideApp.with(activity)
                        .load(icon)
                        .apply(new RequestOptions().fitCenter())
                        .into(albumImageView);
            }

            // The page view is inserted as the container's first child instead of being appended.
            pager.addView(view, 0);

            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (View)object;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager)container).removeView((View)object);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Opens a purchase link. When exactly one link has rel "via", it is tracked and opened
     * directly; otherwise a dialog lists every "via" link. Both callers show the button only when
     * at least one such link exists.
     */
    private static void showBuyMenu(final YLMusicFragment fragment, final List<YLLink> links, final String entryTitle) {
        List<YLLink> filteredLinks = new ArrayList<>();
        for (YLLink link : links) {
            if (link._rel.equals("via")) {
                filteredLinks.add(link);
            }
        }

        if (filteredLinks.size() == 1) {
            // The header title is reported as the entry title, and entryTitle is passed in the
            // category position.
            fragment.trackPurchase(fragment.currentTitle, fragment.getString(R.string.analytics_action_button_buy), entryTitle);
            YLLink firstLink = filteredLinks.get(0);
            Uri uri = Uri.parse(firstLink._href);
            fragment.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } else {
            final FragmentActivity activity = fragment.getActivity();
            ListView listView = new ListView(activity);
            // YLMusicMenuAdapter is an inner class, so it has to be created through a fragment
            // instance.
            final YLMusicMenuAdapter adapter = fragment.new YLMusicMenuAdapter(activity);
            adapter.setListItems(filteredLinks);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    fragment.trackPurchase(fragment.currentTitle, fragment.getString(R.string.analytics_action_button_buy), entryTitle);
                    Uri uri = Uri.parse(adapter.getItem(position)._href);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    fragment.startActivity(intent);
                }
            });
            listView.setAdapter(adapter);
            new AlertDialog.Builder(activity)
                    .setTitle(fragment.getString(R.string.buy_menu_title))
                    .setView(listView)
                    .show();
        }
    }

    /**
     * Finds the album named in the broadcast by title and plays the neighbouring album, wrapping
     * at both ends. The first title match wins, and nothing happens when no album matches.
     */
    private static void playAdjacentEntry(YLMusicFragment fragment, int direction, YLMusicJSON.Entry currentEntry) {
        for (int i = 0; i < fragment.entries.size(); i++) {
            YLMusicJSON.Entry nextEntry = fragment.entries.get(i);
            if (!currentEntry.title.equals(nextEntry.title)) {
                continue;
            }

            int playIndex;
            List<YLMusicJSON.Entry> entries;
            if (direction < 0) {
                // Going back from album 0 of 4 wraps to album 3, and the last track of that album
                // is played.
                playIndex = i + direction;
                if (playIndex < 0) {
                    playIndex = fragment.entries.size() - 1;
                }
                // getFeedAt reduces the index modulo the album count, so a plain album index
                // works. The list may be null when that album has not been loaded yet. The list
                // returned by setDetailEntries is the one that is played.
                entries = fragment.listPagerAdapter.getEntriesAt(playIndex);
                YLMusicJSON.Entry entry = fragment.entries.get(playIndex);
                entries = fragment.musicPlayer.setDetailEntries(entry, entries);
                fragment.musicPlayer.play(entries.get(entries.size() - 1), true);
            } else {
                // Going forward from album 3 of 4 wraps to album 0, and its first track is played.
                playIndex = i + direction;
                if (fragment.entries.size() == playIndex) {
                    playIndex = 0;
                }
                entries = fragment.listPagerAdapter.getEntriesAt(playIndex);
                YLMusicJSON.Entry entry = fragment.entries.get(playIndex);
                entries = fragment.musicPlayer.setDetailEntries(entry, entries);
                fragment.musicPlayer.play(entries.get(0), true);
            }

            // When playback has not started, the player's image is still switched to the first
            // track's artwork.
            if (!fragment.musicPlayer.isPlaying()) {
                YLMusicJSON.Entry firstEntry = entries.get(0);
                fragment.musicPlayer.changeImage(firstEntry.content._src);
            }

            return;
        }
    }

    /**
     * Reports a screen view for one album unless the fragment's arguments set SCROLL_MENU to true,
     * or the fragment is detached.
     */
    private static void sendScreenTracking(YLMusicFragment fragment, String title, String uid) {
        Bundle arguments = fragment.getArguments();

        if(!arguments.getBoolean("SCROLL_MENU", false)){
            Activity activity = fragment.getActivity();

            if (activity == null) return;
            YLAnalytics.sendScreenTrackingForMusicDetail(activity, title, uid);

        }

    }

    /**
     * Redraws the header, page dots, player artwork and buy button for the album at a tripled
     * position. The same album reached at another tripled position is redrawn again, because only
     * an identical position returns early.
     */
    private static void updatePageState(final YLMusicFragment fragment, int position) {
        if (fragment.currentPosition == position) {
            return;
        }

        Activity activity = fragment.getActivity();
        if (activity == null) return;

        fragment.currentPosition = position;

        int pages = fragment.entries.size();
        // Album index for the dots; with 4 albums, position 6 lights dot 2.
        int currentPage = position - (position / pages) * pages;

        if (fragment.getActivity() != null) {
            LayoutInflater layoutInflater = (LayoutInflater)fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The dots are rebuilt from scratch on each change, one per album, and only the
            // current one gets the "on" drawable.
            fragment.pageControl.removeAllViews();
            for (int i = 0; i < fragment.entries.size(); i++) {
                ImageView imageView = (ImageView) layoutInflater.inflate(R.layout.music_page_control_circle, fragment.pageControl, false);
                if (i == currentPage) {
                    imageView.setImageDrawable (fragment.getResources().getDrawable(R.drawable.music_page_control_circle_on));
                }
                fragment.pageControl.addView(imageView);
            }
        }

        // Takes the tripled position unreduced, which works because the carousel adapter holds
        // every tripled item.
        YLMusicJSON.Entry entry = fragment.pagerAdapter.getEntry(position);
        String authors = entry.authorsWithComma(activity);
        fragment.currentTitle = "";
        if (entry.title != null) fragment.currentTitle = entry.title;
        // The header reads the title, a dash, then the authors joined with commas; a null title
        // becomes an empty string.
        fragment.titleView.setText(fragment.currentTitle + " — " + authors);

        List<YLMusicJSON.Entry> currentEntries = fragment.listPagerAdapter.getEntriesAt(position);

        // When the player is idle, its artwork follows the album on screen, using that album's
        // first track.
        if (currentEntries != null && fragment.musicPlayer != null && fragment.musicPlayer.isPlaying() == false) {
            YLMusicJSON.Entry firstEntry = currentEntries.get(0);
            fragment.musicPlayer.changeImage(firstEntry.content._src);
        }

        YLMusicJSON.Feed currentFeed = fragment.listPagerAdapter.getFeedAt(position);

        // The button is hidden first and shown again only when the album's cached feed has a "via"
        // link, so albums still loading show no button.
        fragment.buyButton.setVisibility(View.GONE);
        if (currentFeed != null) {
            final List<YLLink> links = currentFeed.link;
            Boolean active = false;
            for (YLLink link : links) {
                if (link._rel.equals("via")) {
                    active = true;
                    break;
                }
            }
            if (active) {
                fragment.buyButton.setVisibility(View.VISIBLE);
                fragment.buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showBuyMenu(fragment, links, fragment.currentTitle);
                    }
                });
            }
        }
    }

    /**
     * List rows for the purchase dialog, one per "via" link, each showing the link title with a
     * music icon.
     */
    public class YLMusicMenuAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<YLLink> links;

        public YLMusicMenuAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Must be called before the list is shown, because getCount reads the list set here.
         */
        public void setListItems(List<YLLink> links) {
            this.links = links;
        }

        public YLLink getItem (int index) {
            return links.get(index);
        }

        @Override
        public int getCount () {
            return links.size();
        }

        @Override
        public long getItemId (int position) {
            return position;
        }

        @Override
        public View getView (int position, View view, ViewGroup stage) {
            if (view == null) {
                view = inflater.inflate(R.layout.cell_music_menu, stage, false);
            }

            YLLink link = getItem (position);
            TextView menuTitle = view.findViewById(R.id.menu_title);
            menuTitle.setText(link._title);
            menuTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.action_music, 0, 0, 0);
            return view;
        }
    }
}
