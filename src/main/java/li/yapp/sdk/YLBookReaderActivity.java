/*
 * Shows a book as a swipeable pager of page images, with a thumbnail strip and a seek bar for
 * jumping between pages. On each resume, reloadData reads the "entry" extra and requests the book
 * feed from its first link. It then decides from a binding category whether pages run in reverse,
 * fills the shared imageUrls array in pager order, and hands that array to both the page adapter
 * and the thumbnail adapter once the first page image has downloaded. Pager position, seek bar
 * progress and thumbnail position all use the same index, and the shown page number is derived
 * from it by reverseOrder. The scroll-state listener and the seek bar listener share the
 * atFirstPage and pendingExit flags that decide when the controller bar reappears.
 */
package li.yapp.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.model.YLAnalytics;
import li.yapp.sdk.model.YLShareItem;
import li.yapp.sdk.model.gson.YLCategory;
import li.yapp.sdk.model.gson.YLEntry;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLBookSkuJSON;
import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.view.YLCustomView;
import li.yapp.sdk.view.YLImageViewTouch;
import li.yapp.sdk.view.YLShareMenuAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page indices here are pager positions: position 0 is the leftmost page, which is the book's last
 * page when reverseOrder is true.
 */
public class YLBookReaderActivity extends YLActivity {
    static final String TAG2 = YLBookReaderActivity.class.getSimpleName();
    /** The pause before the pages are preloaded, once the first page has come. */
    static final long PRELOAD_DELAY_MILLIS = 300;

    /**
     * Holds the running feed request; reloadData disposes it before starting another, so a result
     * from an older request cannot overwrite the views after a newer one has begun.
     */
    private Disposable loadDisposable;
    /**
     * Kept so reloadData can remove the listener it added last time before adding a new one;
     * without that, every resume would stack one more listener on the pager.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;

    LayoutInflater inflater;
    RelativeLayout progressBarBackground;
    TextView pageNumberView;
    TextView titleView;

    JazzyViewPager viewPager;
    LinearLayout controller;
    SeekBar seekBar;
    RecyclerView recyclerView;

    Button recommendButton;
    Button buyButton;

    ProgressBar progressBar;
    /**
     * Set in reloadData; the preload branch divides it by two and by the entry count, and only a
     * ratio of exactly 1 reveals the pages.
     */
    int loadedCount;

    String title;
    /**
     * Page image URLs in pager order, rebuilt by each reload and then given to both adapters by
     * reference.
     */
    String[] imageUrls;

    LinearLayoutManager layoutManager;

    MyAdapter pagerAdapter;
    ThumbnailAdapter thumbnailAdapter;

    /**
     * Starts empty so the seek bar listener can compute a page count of zero before any feed
     * arrives.
     */
    List<YLBookSkuJSON.Entry> entries = new ArrayList<>();
    /**
     * Together these detect an extra drag at pager position 0: a settle onto position 0 sets
     * atFirstPage, the next idle turns it into pendingExit, and an idle while pendingExit is set
     * shows the controller. A settle or a seek bar change clears pendingExit.
     */
    Boolean atFirstPage = false;
    Boolean pendingExit = false;
    /**
     * True unless the feed's binding category has term 1; when true, the book's first page sits at
     * the rightmost pager position.
     */
    Boolean reverseOrder = true;

    /**
     * Used where an inner class needs the activity, for the share listener and the display width.
     */
    final Activity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_reader);
        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        viewPager = (JazzyViewPager) findViewById(R.id.view_pager);
        recyclerView = (RecyclerView) findViewById(R.id.scroll_view);
        titleView = (TextView) findViewById(R.id.title);
        pageNumberView = (TextView) findViewById(R.id.page_number);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        controller = (LinearLayout) findViewById(R.id.controller);
        progressBarBackground = (RelativeLayout) findViewById(R.id.progress_bar_bg);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        recommendButton = (Button) findViewById(R.id.recommend_button);
        buyButton = (Button) findViewById(R.id.buy_button);

        viewPager.setFadeEnabled(true);
        viewPager.setTransitionEffect(JazzyViewPager.TransitionEffect.Stack);
        viewPager.setPageMargin(30);

        // The adapter starts with no URLs, so the pager stays empty until the first load
        // completes.
        pagerAdapter = new MyAdapter(this);
        viewPager.setAdapter(pagerAdapter);

        final SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            // These centre the chosen thumbnail. The strip gets one display width of padding on
            // each side after loading, and LinearLayoutManager measures the offset from the padded
            // start. For a 1080 px display and 200 px thumbnails: padding 1080 plus offset -540 -
            // 100 = -640 puts the item's left edge at 440 and its centre at 540, the middle of the
            // screen. Both values are captured once, when the listener is created.
            int startOffset = -(YLApplication.getDisplayWidth(YLBookReaderActivity.this) / 2);
            int imageHalfWidth = (int) (getResources().getDimension(R.dimen.pager_book_reader_scroller_image_width) / 2);

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                layoutManager.scrollToPositionWithOffset(progress, startOffset - imageHalfWidth); // オフセット値を指定してスクロール

                final int totalPageNumber = entries.size();
                // With 10 pages in reverse order, progress 9 shows "1/10" and progress 0 shows
                // "10/10"; in forward order, progress 0 shows "1/10".
                final int pageNumber = reverseOrder ? totalPageNumber - progress : progress + 1;
                pageNumberView.setText(String.format("%d/%d", pageNumber, totalPageNumber));

                // Reads the pager's own position rather than the progress, since the pager only
                // moves when tracking stops.
                atFirstPage = viewPager.getCurrentItem() == 0;
                pendingExit = false;
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                // ビューワ非表示
                AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                animation.setDuration(300);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        viewPager.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                viewPager.startAnimation(animation);

                // スクローラー表示
                recyclerView.setVisibility(View.VISIBLE);
                AlphaAnimation animation2 = new AlphaAnimation(0.0f, 1.0f);
                animation2.setDuration(300);
                animation2.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Scrolls again after the fade, because the strip was GONE and the earlier
                        // scroll may have run before it had a layout.
                        int progress = seekBar.getProgress();
                        layoutManager.scrollToPositionWithOffset(progress, startOffset - imageHalfWidth);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                recyclerView.startAnimation(animation2);
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                int progress = seekBar.getProgress();
                layoutManager.scrollToPositionWithOffset(progress, startOffset - imageHalfWidth);
                viewPager.setCurrentItem(seekBar.getProgress());

                // スクローラー非表示
                AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                animation.setDuration(300);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        recyclerView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                recyclerView.startAnimation(animation);
                // コントローラー非表示
                AlphaAnimation animation2 = new AlphaAnimation(1.0f, 0.0f);
                animation2.setDuration(300);
                animation2.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        controller.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                controller.startAnimation(animation2);
                // ビューワ表示
                viewPager.setVisibility(View.VISIBLE);
                // The set plays the fade and the scale together with a shared interpolator. The
                // scale's pivot is given in absolute pixels at half the display size, so the pager
                // grows out from the screen centre.
                AnimationSet animationSet = new AnimationSet(true);
                AlphaAnimation animation3 = new AlphaAnimation(0.0f, 1.0f);
                animation3.setDuration(300);

                // 大きくなって表示
                ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1.0f, 0, 1.0f, YLApplication.getDisplayWidth(YLBookReaderActivity.this) / 2, YLApplication.getDisplayHeight(YLBookReaderActivity.this) / 2);
                scaleAnimation.setDuration(300);

                animationSet.addAnimation(animation3);
                animationSet.addAnimation(scaleAnimation);
                animationSet.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Sets the item again once the zoom ends, so the pager finishes on the
                        // seek bar's final progress.
                        int currentItem = seekBar.getProgress();
                        viewPager.setCurrentItem(currentItem);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                viewPager.startAnimation(animationSet);
            }
        };

        seekBar.setOnSeekBarChangeListener(listener);

        // Reads the same "entry" extra as JSON and passes its title, content source and content
        // type to the default share handler, then lists the share targets in a dialog. A malformed
        // extra only prints the stack trace, and no dialog appears.
        recommendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    Intent intent = getIntent();
                    final Bundle extra = intent.getExtras();
                    final JSONObject jsonObject = new JSONObject(extra.getString("entry"));

                    Context context = view.getContext();
                    ListView shareListView = new ListView(context);

                    // Only records the chosen share target for analytics; the sharing itself is
                    // done by the default listener built below.
                    YLShareItem.OnShareItemClickListener onShareItemClickListener = new YLShareItem.OnShareItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int which, long l, String packageName, String activityName) {
                            // 共有イベント送信
                            YLAnalytics.sendEventForBookReaderShare(YLBookReaderActivity.this, packageName, activityName);
                        }
                    };

                    shareListView.setOnItemClickListener(
                            YLShareItem.defaultOnItemClickListener(
                                    activity,
                                    jsonObject.getString("title"),
                                    "",
                                    jsonObject.getJSONObject("content").getString("_src"),
                                    jsonObject.getJSONObject("content").getString("_type"),
                                    onShareItemClickListener
                            )
                    );
                    YLShareMenuAdapter shareMenuAdapter = new YLShareMenuAdapter(context);
                    shareMenuAdapter.setListItems(YLShareItem.defaultListItems(context));
                    shareListView.setAdapter(shareMenuAdapter);

                    // ダイアログ表示
                    new AlertDialog.Builder(context)
                            .setTitle(getString(R.string.share_menu_title))
                            .setView(shareListView)
                            .show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        // A horizontal strip whose positions match pager positions, so the thumbnail index, the
        // seek bar progress and the pager item are the same number.
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        thumbnailAdapter = new ThumbnailAdapter(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(thumbnailAdapter);
        // Replays the current progress after every layout pass, such as when the strip becomes
        // visible, so the thumbnail under the seek bar stays centred.
        recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                listener.onProgressChanged(seekBar, seekBar.getProgress(), false);
            }
        });

        // A placeholder maximum; reloadData replaces it with the entry count.
        progressBar.setMax(100);
    }


    @Override
    protected void onResume() {
        super.onResume();
        //デザイン変更
        YLCustomView.customActivityView(this);
        reloadData();
    }

    @Override
    public void reloadData() {
        // データロード
        progressBarBackground.setVisibility(View.VISIBLE);

        Intent intent = getIntent();
        final Bundle extra = intent.getExtras();
        YLEntry entry = YLGsonUtil.gson().fromJson(extra.getString("entry"), YLEntry.class);
        String url = entry.link.get(0)._href;
        // Cancels the previous request if it is still running.
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }
        // Both buttons stay hidden unless the new feed has a "via" link.
        recommendButton.setVisibility(View.GONE);
        buyButton.setVisibility(View.GONE);
        loadDisposable = new RequestObservable<>(url, YLBookSkuJSON.class
                , new Consumer<YLBookSkuJSON>() {
            @Override
            public void accept(final YLBookSkuJSON bookSkuJSON) throws Exception {
                for (YLCategory category : bookSkuJSON.feed.category) {
                    // Only the last path segment of the category scheme is compared. For example,
                    // a scheme ending in "/book?binding" gives "book?binding", and its term then
                    // picks the direction: "1" gives forward order, while "0" or any other number
                    // gives reverse order. Without such a category, the previous value stays.
                    int index = category._scheme.split("\\/").length - 1;
                    if (category._scheme.split("\\/")[index].equals("book?binding")) {
                        switch (Integer.parseInt(category._term)) {
                            case 0:
                                reverseOrder = true;
                                break;
                            case 1:
                                reverseOrder = false;
                                break;
                            default:
                                reverseOrder = true;
                        }
                    }
                }

                title = bookSkuJSON.feed.title;
                titleView.setText(title);
                // 画面トラッキング送信
                YLAnalytics.sendScreenTrackingForBookReader(YLBookReaderActivity.this, title, bookSkuJSON.feed.id);

                // Each "via" link shows both buttons and rebinds the buy button, so with several
                // such links the last one's title and address are kept.
                for (YLLink link : bookSkuJSON.feed.link) {
                    if (link._rel.equals("via")) {
                        // 購入ボタンを表示
                        recommendButton.setVisibility(View.VISIBLE);
                        buyButton.setVisibility(View.VISIBLE);
                        buyButton.setText(link._title);
                        buyButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Opens the link with a view intent and records the purchase with
                                // the book title and the link title.
                                Uri uri = Uri.parse(link._href);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                                // 購入イベント送信
                                YLAnalytics.sendEventForBookReaderPurchase(YLBookReaderActivity.this, title, link._title, title);
                            }
                        });
                    }
                }

                // The feed's entry list replaces the shared list, which the seek bar and page
                // listeners read from then on.
                entries = bookSkuJSON.feed.entry;
                pageNumberView.setText(String.format("1/%d", entries.size()));

                // Progress runs from 0 to count - 1, the same range as pager positions.
                seekBar.setMax(entries.size() - 1);
                imageUrls = new String[entries.size()];
                progressBar.setMax(entries.size());
                loadedCount = 0;

                // Fills imageUrls in pager order. With 3 entries in reverse order, entry 0 goes to
                // index 2 and entry 2 to index 0, so the book's first page sits at the rightmost
                // position.
                int i = 0;
                for (YLEntry entry : entries) {
                    String src = entry.content._src;
                    int realIndex = reverseOrder ? entries.size() - 1 - i : i;
                    imageUrls[realIndex] = src;
                    i++;
                }

                // プリロードここから
                loadedCount = 2 * entries.size();
                // Downloads the first entry's image into Glide's cache only. The pages are
                // revealed when that finishes or fails, since onLoadFailed forwards to
                // onResourceReady with nulls.
                GlideApp.with(YLBookReaderActivity.this)
                        .downloadOnly()
                        .load(entries.get(0).content._src)
                        .into(new SimpleTarget() {
                            @Override
                            public void onResourceReady(Object resource, Transition transition) {
                                io.reactivex.Observable.fromIterable(entries)
                                        .observeOn(io.reactivex.schedulers.Schedulers.io())
                                        .delay(PRELOAD_DELAY_MILLIS, TimeUnit.MILLISECONDS, Schedulers.computation())
                                        .doOnNext(new Consumer() {
                                               @Override
                                               public void accept(Object o) {
                                               }
                                           }
                                        )
                                        .subscribe(new Consumer<Object>() {
                                               @Override
                                               public void accept(Object o) {
                                                   String tag = TAG2;
                                                   new StringBuilder("conplete ").append(o);
                                               }
                                           }
                                                , new Consumer() {
                                                    @Override
                                                    public void accept(Object o) {
                                                        ((Throwable) o).printStackTrace();
                                                    }
                                                }
                                        );

                                // loadedCount was set to twice the entry count just before this
                                // request, so for a non-empty list the ratio is (2n / 2) / n = 1
                                // and the branch runs. For example, 12 entries give 24, and 12 /
                                // 12 = 1.0.
                                float loadedRatio = (loadedCount / 2f) / entries.size();

                                if (loadedRatio == 1.0f) {
                                    // Fades out the loading overlay and sets it GONE only once the
                                    // fade ends.
                                    AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                                    animation.setDuration(300);
                                    animation.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            progressBarBackground.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }
                                    });
                                    progressBarBackground.startAnimation(animation);

                                    // Handing over the array and notifying makes both adapters
                                    // rebuild; MyAdapter returns POSITION_NONE, so every existing
                                    // page is recreated.
                                    pagerAdapter.imageUrls = imageUrls;
                                    pagerAdapter.notifyDataSetChanged();
                                    thumbnailAdapter.imageUrls = imageUrls;
                                    thumbnailAdapter.notifyDataSetChanged();

                                    // A pager still at position 0 is moved to the book's first
                                    // page, and any other position is kept. For example, with 10
                                    // pages in reverse order and the pager at 0, the item becomes
                                    // 9 and the label shows 10 - 9 = 1, that is "1/10".
                                    int page = viewPager.getCurrentItem();
                                    int def = reverseOrder ? entries.size() - 1 : 0;
                                    int currentItem = page == 0 ? def : page;

                                    final int totalPageNumber = entries.size();
                                    final int pageNumber = reverseOrder ? totalPageNumber - currentItem : currentItem + 1;
                                    pageNumberView.setText(String.format("%d/%d", pageNumber, totalPageNumber));

                                    seekBar.setMax(totalPageNumber - 1);
                                    // setProgress fires onProgressChanged, which scrolls the strip
                                    // and resets the label and flags; the pager then jumps without
                                    // animation.
                                    seekBar.setProgress(currentItem);
                                    viewPager.setCurrentItem(currentItem, false);

                                    // Removes the listener from the last reload before adding the
                                    // new one, so each scroll-state change is handled once.
                                    viewPager.removeOnPageChangeListener(pageChangeListener);
                                    viewPager.addOnPageChangeListener(pageChangeListener = new ViewPager.OnPageChangeListener() {
                                        @Override
                                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                                        }

                                        @Override
                                        public void onPageSelected(int position) {
                                        }

                                        @Override
                                        public void onPageScrollStateChanged(int state) {
                                            // Updates on SETTLING, as a released swipe or a jump
                                            // moves toward a page, so the label and the seek bar
                                            // follow the pager.
                                            if (state == ViewPager.SCROLL_STATE_SETTLING) {
                                                // ページ番号とシークバーを更新
                                                final int totalPageNumber = entries.size();
                                                final int pageNumber = reverseOrder ? totalPageNumber - viewPager.getCurrentItem() : viewPager.getCurrentItem() + 1;
                                                pageNumberView.setText(String.format("%d/%d", pageNumber, totalPageNumber));

                                                seekBar.setProgress(viewPager.getCurrentItem());

                                                atFirstPage = viewPager.getCurrentItem() == 0;
                                                pendingExit = false;
                                            }
                                            // The first IDLE after settling on position 0 arms
                                            // pendingExit. A later IDLE with no settle in between
                                            // then shows the controller. pendingExit is not
                                            // cleared here, so further such idles keep showing it
                                            // until a settle or a seek bar change clears the flag.
                                            if (state == ViewPager.SCROLL_STATE_IDLE) {
                                                // 先頭ページで再びIDLEになればコントローラを表示
                                                if (pendingExit) {
                                                    controller.setVisibility(View.VISIBLE);
                                                    AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                                                    animation.setDuration(300);
                                                    controller.startAnimation(animation);
                                                    return;
                                                }
                                                // 先頭ページならフラグを立てる
                                                if (atFirstPage) {
                                                    pendingExit = true;
                                                }
                                            }
                                        }
                                    });



                                    // 左右にパディングを取りたいので画面の幅を取得して左右に配置
                                    int width = YLApplication.getDisplayWidth(activity);
                                    // One display width of padding on each side lets even the
                                    // first and last thumbnails scroll to the screen centre.
                                    recyclerView.setPadding(width, 0, width, 0);
                                }
                            }

                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                onResourceReady(null, null);
                            }
                        });

                // プリロードここまで
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Any request error only shows a toast; the loading overlay is left as it is.
                Toast.makeText(YLBookReaderActivity.this, R.string.no_data_found, Toast.LENGTH_LONG).show();
            }
        }).request(this, getRequestCacheObservable());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Pager adapter over imageUrls, which starts empty and is replaced as a whole by reloadData;
     * each page is an inflated zoomable image view.
     */
    private class MyAdapter extends PagerAdapter {
        private Activity activity;

        private LayoutInflater inflater;

        String[] imageUrls;

        public MyAdapter(Activity context) {
            activity = context;
            imageUrls = new String[]{};
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return imageUrls.length;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // A fresh page view is inflated for each position and added to the container at index
            // 0.
            View view = inflater.inflate(R.layout.pager_book_reader, container, false);

            String imageUrl = imageUrls[position];
            final YLImageViewTouch imageViewTouch = (YLImageViewTouch) view.findViewById(R.id.image_view);
            // Loads the image as a fit-centred Bitmap with disk caching of source and result, and
            // hands it to ImageTouchTarget rather than to the view, so the zoom limits are
            // applied.
            GlideApp.with(activity)
                    .asBitmap()
                    .load(imageUrl)
                    .apply(new RequestOptions()
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(new ImageTouchTarget(imageViewTouch));

            // A confirmed single tap toggles the controller with a 300 ms fade; when hiding, the
            // controller is set GONE only after the fade.
            imageViewTouch.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
                @Override
                public final void onSingleTapConfirmed() {
                    // コントローラの表示を切り替える
                    if (controller.getVisibility() == View.VISIBLE) {
                        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                        animation.setDuration(300);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                controller.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        controller.startAnimation(animation);
                    } else {
                        controller.setVisibility(View.VISIBLE);
                        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                        animation.setDuration(300);
                        controller.startAnimation(animation);
                    }
                }
            });
            imageViewTouch.setZoomListener(new YLImageViewTouch.OnZoomListener() {
                @Override
                public void OnZoom(float scale) {
                    // Paging is allowed only at a scale of exactly 1.0, so dragging a zoomed page
                    // pans the image instead of turning the page.
                    viewPager.setPagingEnabled((scale == 1.0f));
                }

                @Override
                public void OnZoomAnimationCompleted(float scale) {}
            });

            ((ViewPager) container).addView(view, 0);
            // Registers the page view with the JazzyViewPager under its position.
            viewPager.setObjectForPosition(view, position);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The objects returned by instantiateItem are the page views, so removing the view
            // removes the page.
            if (object instanceof View) {
                container.removeView((View) object);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The key object and the page view are the same instance.
            return view == ((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and recreate every page, which a
            // newly assigned imageUrls array needs.
            return PagerAdapter.POSITION_NONE;
        }

        /**
         * Glide target that puts the loaded bitmap into the zoomable page view.
         */
        class ImageTouchTarget extends SimpleTarget {

            YLImageViewTouch imageView;

            @Override
            public void onResourceReady(Object resource, Transition transition) {
                // The resource is a Bitmap because the request used asBitmap; the view's current
                // display matrix is kept, and zoom is limited to the range 1 to 7.
                Bitmap bitmap = (Bitmap) resource;
                Matrix viewMatrix = imageView.getDisplayMatrix();
                imageView.setImageBitmap(bitmap, viewMatrix, 1, 7);
            }

            public ImageTouchTarget(YLImageViewTouch imageView) {
                this.imageView = imageView;
            }
        }
    }

    /**
     * Adapter for the thumbnail strip, indexed like the pager; each item's root view must be an
     * ImageButton, since onBindViewHolder casts to it.
     */
    private class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailViewHolder> {
        private Activity activity;
        String[] imageUrls;

        public ThumbnailAdapter(Activity context) {
            activity = context;
            imageUrls = new String[]{};
        }

        @Override
        public ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.pager_book_reader_scroller,
                    parent,
                    false);

            return new ThumbnailViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ThumbnailViewHolder holder, int position) {
            String url = imageUrls[position];
            ImageButton imageButton = (ImageButton) holder.itemView;
            // Shows a copy loaded at 0.3 of the full size first, while the full image loads, with
            // disk caching of source and result.
            GlideApp.with(activity)
                    .load(url)
                    .thumbnail(0.3f)
                    .apply(new RequestOptions()
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(imageButton);
        }

        @Override
        public int getItemCount() {
            return imageUrls.length;
        }
    }

    /**
     * A plain holder; binding uses only its itemView.
     */
    private class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        public ThumbnailViewHolder(View itemView) {
            super(itemView);
        }
    }
}
