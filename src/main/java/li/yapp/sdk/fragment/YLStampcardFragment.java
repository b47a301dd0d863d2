/*
 * Shows a stamp card. loadData fetches a JSON feed from the tab's link, fills the header, footer
 * and grid, and passes the entries to the nested adapter, which draws each cell's background,
 * stamp and badge and fades in newly stamped cells. Tapping the footer opens the barcode reader. A
 * scanned URL under the API's qr/ path is confirmed in a dialog and sent by requestStamp, and that
 * request leads to loadData(true) one second later. On that refresh, entries that gained a stamp
 * and carry a prize link are queued in pendingEntries and shown one at a time. The flags
 * redirecting, skipNextResume and reloadPending, together with YLCloseFreeLayoutDialogEvent,
 * decide in onResume whether to reload, show the next queued prize or post a reload event.
 */
package li.yapp.sdk.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import li.yapp.sdk.R;
import li.yapp.sdk.YLBarcodeReaderActivity;
import li.yapp.sdk.adapter.YLGsonFeedAdapter;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.event.YLCloseFreeLayoutDialogEvent;
import li.yapp.sdk.event.YLReloadFragmentEvent;
import li.yapp.sdk.model.YLAnalytics;
import li.yapp.sdk.model.YLRedirectConfig;
import li.yapp.sdk.model.gson.YLAppearance;
import li.yapp.sdk.model.gson.YLContent;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.YLMargin;
import li.yapp.sdk.model.gson.fragmented.YLStampcardJSON;
import li.yapp.sdk.rx.request.RequestObservable2;
import li.yapp.sdk.rx.request.StateCacheResponse;
import li.yapp.sdk.support.YLGlideSupport;
import li.yapp.sdk.util.YLAPIUtil;
import li.yapp.sdk.util.YLImageUtil;
import li.yapp.sdk.util.YLNetworkUtil;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;

/**
 * スタンプカードフラグメント
 */
public class YLStampcardFragment extends YLBaseFragment {
    private static final String TAG = "YLStampcardFragment";

    /**
     * Argument key for an extra query string. After the first load with an update, it is joined to
     * the feed URL with '&' as one more query parameter and requested once as a stamp.
     */
    public static final String BUNDLE_KEY_STAMP_EVENT_QUERY = "BUNDLE_KEY_STAMP_EVENT_QUERY";

    /**
     * スタンプカードフラグメントのコンテンツテンプレートに表示されるヘッダー領域
     */
    RelativeLayout headerContainer;

    /**
     * スタンプカードフラグメントのコンテンツテンプレートに表示されるフッター領域
     */
    LinearLayout footerContainer;

    /**
     * コンテナレイアウト
     */
    private LinearLayout gridContainer;

    /**
     * スタンプカードフラグメントのコンテンツテンプレートに表示されるグリッドView
     */
    GridView gridView;

    /**
     * カスタムグリッドビューアダプター
     */
    MyAdapter adapter;

    /**
     * ハンドラ
     */
    Handler handler;

    /**
     * スクリーン名
     */
    String screenName;

    /**
     * スタンプクエリ
     */
    String stampQuery;

    /**
     * 次回のonResumeでの読み込みをスキップするフラグ
     */
    private boolean skipNextResume = false;

    /**
     * 前のエントリリスト
     */
    List<YLStampcardJSON.Entry> previousEntries = new ArrayList<>();

    /**
     * 待機中のエントリリスト
     */
    List<YLStampcardJSON.Entry> pendingEntries = new ArrayList<>();

    /**
     * 再読み込み待機中フラグ
     */
    boolean reloadPending = false;

    /**
     * True from the moment a queued prize is shown until a YLCloseFreeLayoutDialogEvent arrives.
     * While it is set, onResume neither loads data nor touches the queue.
     */
    private boolean redirecting = false;

    /**
     * The queue head is the prize currently being shown, so a non-empty queue means a prize
     * display is open or still waiting.
     */
    public boolean existsWaitDialog() {
        return pendingEntries.size() > 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_stampcard, container, false);
        headerContainer = (RelativeLayout) rootView.findViewById(R.id.headerContainer);
        footerContainer = (LinearLayout) rootView.findViewById(R.id.footerContainer);
        gridContainer = (LinearLayout) rootView.findViewById(R.id.gridContainer);
        gridView = (GridView) rootView.findViewById(R.id.gridView);

        // アダプタ生成
        if (adapter == null) {
            // The adapter is created only once, so its items and animation state carry over when
            // the view is rebuilt. The new GridView is simply attached to the same adapter.
            adapter = new MyAdapter(this);
        }
        gridView.setAdapter(adapter);

        // Created here on the main thread, so the okhttp callbacks in requestStamp and the delayed
        // toasts and prize displays are posted back to the UI thread.
        handler = new Handler();

        // Read again from the arguments every time the view is created. loadData clears only this
        // field after the query has been sent.
        stampQuery = getArguments().getString(BUNDLE_KEY_STAMP_EVENT_QUERY);

        return rootView;
    }

    @Override
    public void onResume() {
        // Exactly one of the three branches runs. Example: after a scan, onActivityResult sets
        // skipNextResume, so the next resume neither reloads nor advances the queue, and the
        // reload that requestStamp schedules refreshes the card instead.
        super.onResume();

        // 再度elementデータの読み込み
        if (skipNextResume) {
            // 次回のonResumeを一度だけスキップする
            skipNextResume = false;
        } else if (redirecting || advanceWaitQueue()) {
            // リダイレクト中、または待機キューの処理を行った場合は読み込まない
        } else {
            // elementデータの読み込み
            loadData(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // 画面表示タイミングでトラッキング送信
        if (isVisibleToUser && screenName != null) {
            // screenName is null until the first feed arrives, so visibility changes before then
            // send nothing. loadData sends the tracking itself when a non-cached response lands
            // while the page is visible.
            sendScreenTracking();
        }
    }

    /**
     * 画面遷移時のトラッキング送信
     */
    final void sendScreenTracking() {

        // Screen tracking is skipped entirely when the fragment was created with the SCROLL_MENU
        // argument set to true.
        if (getArguments().getBoolean("SCROLL_MENU", false)) {
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity != null) {
            YLAnalytics.sendScreenTrackingForStampCard(activity, screenName, null);
        }
    }

    /**
     * Runs when a shown prize is closed, either from onResume or from a cancelled dialog event. It
     * removes the queue head and shows the next entry if one remains. Otherwise it posts a reload
     * if the card's last slot was stamped. It returns true when it started either of these.
     * Example: queue [A, B] with A shown gives B shown and true; queue [B] with no pending reload
     * gives an empty queue and false.
     */
    private boolean advanceWaitQueue() {
        if (existsWaitDialog()) {
            pendingEntries.remove(0);
            if (existsWaitDialog()) {
                showWaitDialog();
                return true;
            }
        }
        if (reloadPending) {
            reloadPending = false;
            // The flag is cleared before posting, so the reload fires only once and a later resume
            // falls through to a normal load.
            EventBus.getDefault().post(new YLReloadFragmentEvent(false));
            return true;
        }
        return false;
    }

    @Subscribe
    public void onEvent(YLCloseFreeLayoutDialogEvent event) {
        // Clearing the flag lets the next onResume act again. Only a cancelled close advances the
        // queue here; otherwise the queue is left for onResume to advance.
        redirecting = false;
        if (event.isCancelled()) {
            advanceWaitQueue();
        }
    }

    final void showWaitDialog() {
        if (existsWaitDialog()) {
            // Only the head is shown. It stays in the queue until advanceWaitQueue removes it.
            YLStampcardJSON.Entry entry = pendingEntries.get(0);
            // A free-layout or Bio prize page shows in a dialog over the card. Other prizes open as
            // links.
            YLFreeLayoutDialogFragment dialog = YLFreeLayoutDialogFragment.newInstance(getActivity(), entry.getUrlYLLink());
            if (dialog != null) {
                dialog.show(getChildFragmentManager(), "YLFreeLayoutDialogFragment");
            } else {
                YLRedirectConfig.from(this)
                        .entry(entry)
                        .redirect();
            }
            // Set after the prize is shown, so onResume neither reloads nor advances the
            // queue until a YLCloseFreeLayoutDialogEvent clears this flag.
            redirecting = true;
        }
    }

    /**
     * 再度elementデータを読み込むためのメソッド
     */
    @Override
    public void reloadData() {
        // A plain non-refresh load. The adapter takes the new items without treating them as newly
        // stamped, and no prize queue is built.
        loadData(false);
    }

    RequestObservable2<YLStampcardJSON> requestObservable = new RequestObservable2<>(YLStampcardJSON.class);

    private void loadData(final boolean refresh) {
        // Each response carries isCache and hasUpdate flags. Screen tracking below runs only for
        // non-cached responses, and the grid and stamp detection run only when hasUpdate is set.
        requestObservable.bind(tabbarLink._href, new Consumer<StateCacheResponse<YLStampcardJSON>>() {
            @Override
            public void accept(final StateCacheResponse<YLStampcardJSON> response) throws Exception {
                final FragmentActivity activity = getActivity();
                // The response can arrive after the fragment is detached. Without an activity,
                // nothing is drawn.
                if (activity == null) {
                    return;
                }
                final YLStampcardJSON json = response.json;
                screenName = json.feed.title;

                if (!response.isCache && getUserVisibleHint()) {
                    sendScreenTracking();
                }

                // ヘッダー
                if (json.feed.header != null) {
                    final YLStampcardJSON.Header header = json.feed.header;
                    final String headerText = header.summary;

                    // Only links typed application/json count as the header's entry point.
                    // Collections2.filter returns a live filtered view, and the click handler uses
                    // its first element.
                    final Collection<YLLink> links = Collections2.filter(header.link, new Predicate<YLLink>() {
                        @Override
                        public boolean apply(YLLink link) {
                            return link._type.equals("application/json");
                        }
                    });

                    // The header is shown when it has summary text or at least one such link.
                    // Otherwise it is hidden, exactly as when the feed has no header at all.
                    if ((headerText != null && !headerText.isEmpty()) || links.size() > 0) {

                        final YLAppearance appearance = header.appearance;

                        // Set background color
                        headerContainer.setBackgroundColor(appearance.getBackgroundColorAsAndroidColor());
                        final TextView textView = (TextView) headerContainer.findViewById(R.id.summaryText);

                        // 中央寄せ
                        final RelativeLayout.LayoutParams titleLp = (RelativeLayout.LayoutParams) textView.getLayoutParams();

                        final LinearLayout titleContainer = (LinearLayout) headerContainer.findViewById(R.id.titleContainer);
                        // With a link, the title row is visible and the summary loses horizontal
                        // centering. Without one, the title row is gone and the summary is
                        // centered. The rule is removed or added on the same params each load, so
                        // a header that changes between loads switches layout correctly.
                        if (links.size() > 0) {
                            final TextView titleText = (TextView) titleContainer.findViewById(R.id.titleText);
                            titleText.setTextColor(appearance.getTextColorAsAndroidColor());
                            titleText.setTextSize(appearance.textFontSize);
                            titleText.setText(header.title);

                            final ImageView imageView = (ImageView) titleContainer.findViewById(R.id.titleImage);

                            final YLContent content = header.content;
                            if (content.isImage()) {
                                // The icon is tinted with the header's text color so it matches
                                // the title text.
                                imageView.setColorFilter(appearance.getTextColorAsAndroidColor(), PorterDuff.Mode.SRC_ATOP);
                                YLGlideSupport.with(activity).fitCenter(imageView, content._src, null);
                            }
                            // タップでリンク先へ遷移
                            headerContainer.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View clickedView) {
                                    // next() needs a non-empty view. That holds because this
                                    // listener is only installed in the branch where links.size()
                                    // > 0.
                                    YLLink link = links.iterator().next();
                                    YLRouter.redirectToUrl(YLStampcardFragment.this, link._href);
                                }
                            });

                            titleContainer.setVisibility(View.VISIBLE);
                            titleLp.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                            textView.setLayoutParams(titleLp);

                        } else {
                            // 入り口がない場合はタイトルそのものを非表示にする
                            titleContainer.setVisibility(View.GONE);
                            titleLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            textView.setLayoutParams(titleLp);
                        }

                        if (headerText != null && !headerText.isEmpty()) {
                            // Notice text
                            textView.setText(headerText);
                            textView.setTextColor(appearance.getTextColorAsAndroidColor());
                            textView.setTextSize(appearance.textFontSize);
                            textView.setVisibility(View.VISIBLE);
                        } else {
                            // header.summary をHiddenにしておく
                            textView.setVisibility(View.GONE);
                        }
                        headerContainer.setVisibility(View.VISIBLE);
                    } else {
                        headerContainer.setVisibility(View.GONE);
                    }
                } else {
                    headerContainer.setVisibility(View.GONE);
                }

                // フッター
                if (json.feed.footer != null) {
                    final YLAppearance appearance = json.feed.footer.appearance;
                    footerContainer.setBackgroundColor(appearance.getBackgroundColorAsAndroidColor());
                    // Feed padding values are scaled by the screen density before being applied as
                    // pixels.
                    final YLMargin padding = appearance.padding.withDensity(activity);
                    footerContainer.setPadding(padding.left, padding.top, padding.right, padding.bottom);

                    // title
                    final TextView footerText = (TextView) footerContainer.findViewById(R.id.footerText);
                    footerText.setTextColor(appearance.getTextColorAsAndroidColor());
                    footerText.setText(json.feed.footer.title);

                    // フッター画像設定
                    final ImageView footerImage = (ImageView) footerContainer.findViewById(R.id.footerImage);
                    final YLContent content = json.feed.footer.content;
                    if (content.isImage()) {
                        footerImage.setColorFilter(appearance.getTextColorAsAndroidColor(), PorterDuff.Mode.SRC_ATOP);
                        YLGlideSupport.with(activity).fitCenter(footerImage, content._src, null);
                    }
                    // タップでバーコードスキャナ起動画面へ
                    footerContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(activity, YLBarcodeReaderActivity.class);
                            // Request code 2 is the only code onActivityResult handles.
                            startActivityForResult(intent, 2);
                        }
                    });
                    footerContainer.setVisibility(View.VISIBLE);
                } else {
                    footerContainer.setVisibility(View.GONE);
                }

                // GridView設定
                final YLAppearance appearance = json.feed.appearance;

                // Padding
                final YLMargin gridViewMargin = appearance.margin.withDensity(activity);

                // The grid margin from the feed is applied as padding with clipToPadding off, so
                // cells can scroll through the padded area.
                gridView.setPadding(gridViewMargin.left, gridViewMargin.top, gridViewMargin.right, gridViewMargin.bottom);
                gridView.setClipToPadding(false);

                gridView.setNumColumns(appearance.columnNumber);
                gridView.setBackgroundColor(appearance.getBackgroundColorAsAndroidColor());

                // Without hasUpdate, the grid, previousEntries and stampQuery are left as they
                // were, although the header and footer above are still redrawn.
                if (response.hasUpdate) {
                    // Stamps are detected only on a network response during a refresh, which is
                    // the reload that requestStamp schedules. Cached or ordinary loads skip
                    // detection and the toast.
                    if (refresh && !response.isCache) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, R.string.message_stampcard_added_stamp, Toast.LENGTH_LONG).show();
                            }
                        }, 1000);

                        List<YLStampcardJSON.Entry> currentEntries = json.feed.entry;
                        // The queue is replaced, so any prizes still waiting from an earlier
                        // refresh are dropped.
                        pendingEntries = new ArrayList<>();

                        // 追加されたスタンプがないかチェック
                        int count = currentEntries.size();
                        final int previousCount = previousEntries.size();
                        // Entries are compared position by position with the previous list.
                        // Positions beyond the old list's length have no previous entry.
                        for (int i = 0; i < count; i++) {
                            YLStampcardJSON.Entry current = currentEntries.get(i);
                            YLStampcardJSON.Entry previous = null;
                            if (i < previousCount) {
                                previous = previousEntries.get(i);
                            }

                            final String type = current.image.stamp._type;
                            final String src = current.image.stamp._src;

                            final boolean hasStamp;
                            if (previous == null) {
                                // Without a previous entry, a cell counts as stamped when its
                                // stamp type starts with image/ and its source is non-empty.
                                hasStamp = type.startsWith("image/") && !src.isEmpty();
                            } else {
                                // Against a previous entry, a cell counts as newly stamped only if
                                // both the stamp type and the stamp source differ. Example:
                                // previous type x with source y, current type image/png with
                                // source a.png gives true. Changing only the source while the type
                                // stays the same gives false.
                                hasStamp = !type.equals(previous.image.stamp._type) && !src.equals(previous.image.stamp._src);
                            }

                            if (hasStamp) {
                                String link = current.getUrlLink();
                                // Only stamped cells with a prize link enter the queue. A stamp on
                                // the last cell also sets reloadPending, which advanceWaitQueue
                                // turns into a reload event once the queue drains.
                                if (link != null && !link.isEmpty()) {
                                    pendingEntries.add(current);

                                    if (i == count - 1) {
                                        // 最後のスタンプの場合は再読み込みを予約する
                                        reloadPending = true;
                                    }
                                }

                                // Completion analytics fire whenever the last cell is newly
                                // stamped, with or without a link. An entry with no analytics
                                // event gets one built from the screen name.
                                if (i == count - 1) {
                                    // 解析イベントがない場合はスクリーン名から生成する
                                    YLAnalytics.YLAnalyticsEvent analyticsEvent = current.analytics;
                                    if (analyticsEvent == null) {
                                        analyticsEvent = new YLAnalytics.YLAnalyticsEvent();
                                        analyticsEvent.setScreenName(screenName);
                                    }
                                    FragmentActivity currentActivity = getActivity();
                                    if (currentActivity != null) {
                                        YLAnalytics.sendEventStampCardComplete(currentActivity, analyticsEvent);
                                    }
                                }
                            }
                        }
                        // The first prize is shown 1.5 seconds after the data arrives, half a
                        // second after the one-second toast appears.
                        if (existsWaitDialog()) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showWaitDialog();
                                }
                            }, 1500);
                        }
                    }

                    // Called after the detection loop, so the adapter can still count the stamps
                    // in its old items before they are replaced.
                    adapter.updateItems(json.feed.entry, refresh);
                    adapter.notifyDataSetChanged();

                    if (stampQuery != null) {
                        // Sent only on the first response that has an update. The field is then
                        // nulled, so later loads do not repeat the request.
                        final String absoluluteUrl = tabbarLink._href + "&" + stampQuery;
                        requestStamp(getActivity(), absoluluteUrl);
                        stampQuery = null;
                    }
                    // Stored only when hasUpdate is set, so detection always compares against the
                    // last list actually handed to the grid.
                    previousEntries = json.feed.entry;
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Any load error ends in a stack trace and a no-data toast. The views already
                // drawn are left unchanged.
                throwable.printStackTrace();
                Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
            }
        });
        // Registers the freshly bound observable with the base fragment.
        setRequestObservable(requestObservable);
    }

    /**
     * バーコード読み取り結果を処理するメソッド
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // リクエストコードが一致するものか判定
        if (requestCode == 2) {

            // 正常に処理が実行できたか判定
            if (resultCode == Activity.RESULT_OK) {
                // 正常にデータが取得できたか判定
                Bundle bundle = intent.getExtras();
                // The validity flag and the barcode both come from the reader activity's result
                // extras. An invalid flag shows the invalid-code toast, while a valid flag without
                // the barcode key does nothing at all.
                boolean isValidCode = intent.getBooleanExtra("EX_IS_VALID_BARCODE", false);
                if (isValidCode) {
                    // バーコード判定
                    if (bundle.containsKey("INTENT_RESULT_BARCODE")) {
                        // バーコード読み取り
                        final String barcode = bundle.getString("INTENT_RESULT_BARCODE");
                        // Set before the URL check, so returning from the reader never triggers
                        // the normal reload in onResume, whether or not the code is accepted.
                        skipNextResume = true;
                        String absoluteUrl = YLAPIUtil.getAbsoluteUrl(getActivity(), "qr/");
                        // A code is accepted only when it is a well-formed URL that begins with
                        // the app's API URL for qr/. The scanned URL itself is what requestStamp
                        // calls.
                        final boolean validUrl = URLUtil.isValidUrl(barcode) && barcode.startsWith(absoluteUrl);
                        if (validUrl) {
                            final Activity activity = getActivity();
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                            builder.setTitle(R.string.dialog_stampcard_stamped_title);
                            builder.setMessage(R.string.dialog_stampcard_stamped_message)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Uses the activity captured when the dialog was
                                            // built, not a fresh getActivity() call.
                                            requestStamp(activity, barcode);
                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Cancel only closes the dialog; no request is made.
                                            return;
                                        }
                                    })
                                    .setCancelable(true)
                                    .show();
                        } else {
                            showInvalidCodeToast();
                        }
                    }
                } else {
                    showInvalidCodeToast();
                }
            }
        }
    }

    private void showInvalidCodeToast() {
        Toast.makeText(getActivity(), R.string.invalid_code, Toast.LENGTH_LONG).show();
    }

    final void requestStamp(final Activity activity, String url) {
        // Uses the no-cache client so the stamp request goes to the server. The call is
        // asynchronous and okhttp runs its callbacks off the main thread, which is why both
        // callbacks post through handler.
        YLNetworkUtil.noCacheClient(activity).newCall(
                YLNetworkUtil.requestOnlyBuilder(url).build()
        ).enqueue(
                new Callback() {
                    @Override
                    public final void onFailure(Call call, final IOException e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, R.string.error_stamped, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public final void onResponse(Call call, final Response response) {
                        // The body is closed unread. Any response leads to the delayed full
                        // refresh, and that refresh is what detects the new stamp.
                        response.body().close();
                        // This is the only path that calls loadData with refresh set to true,
                        // after a one-second delay.
                        handler.postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // full refresh
                                        loadData(true);
                                    }
                                },
                                1000
                        );
                    }
                }
        );
    }

    /**
     * スタンプカード用グリッドアダプター
     */
    private static class MyAdapter extends YLGsonFeedAdapter<YLStampcardJSON.Entry> {

        /**
         * Cells at or after this position may animate their stamp. The value is set from a stamp
         * count in updateItems.
         */
        private int animateFromIndex = 0;

        /**
         * Reset to false by updateItems and set to true when any stamp animation ends. Once true,
         * no further cell starts the animation.
         */
        boolean updated = false;
        /**
         * Time of the last updateItems call. An animation can only start within two seconds of it.
         */
        private DateTime lastUpdated;

        public MyAdapter(YLBaseFragment fragment) {
            super(fragment.getActivity());
            this.fragment = fragment;
        }

        private YLBaseFragment fragment;

        /**
         * The updated parameter is the fragment's refresh flag, not the field of the same name. On
         * a refresh, the count comes from the old items, so newly stamped cells animate. Example:
         * an old list with 3 stamps and a new list with 4 gives animateFromIndex 3, so position 3
         * animates when stamps fill from the start. Otherwise the count comes from the new items,
         * so with stamps filling from the start, none animate.
         */
        public final void updateItems(List<YLStampcardJSON.Entry> items, boolean updated) {
            if (updated) {
                animateFromIndex = countStampedEntries(listItems);
            } else {
                animateFromIndex = countStampedEntries(items);
            }
            this.updated = false;
            lastUpdated = DateTime.now();
            setListItems(items);
        }

        /**
         * A stamp counts when its type starts with image/ and its source is non-empty. This is the
         * same test loadData uses for entries that have no previous entry.
         */
        private int countStampedEntries(List<YLStampcardJSON.Entry> entries) {
            return Collections2.filter(entries, new Predicate<YLStampcardJSON.Entry>() {
                @Override
                public boolean apply(YLStampcardJSON.Entry entry) {
                    final String type = entry.image.stamp._type;
                    final String src = entry.image.stamp._src;
                    final boolean hasStamp = type.startsWith("image/") && !src.isEmpty();
                    return hasStamp;
                }
            }).size();
        }

        /**
         * Restores full opacity and stops any running animation, so a rebound view never keeps a
         * half-transparent or animating stamp.
         */
        static void resetImage(ImageView imageView) {
            YLImageUtil.setImageAlpha(imageView, 0xff);
            imageView.clearAnimation();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Views are recycled, so every image and the click listener are set or cleared below
            // for each position.
            if (view == null) {
                view = inflater.inflate(R.layout.grid_stampcard, parent, false);
            }

            // Gridの枠となる画像(背景画像)を取得
            final ImageView gridImageView = (ImageView) view.findViewById(R.id.backgroundImage);

            // スタンプ画像を取得
            final ImageView stampImageView = (ImageView) view.findViewById(R.id.stampImage);

            // バッジの画像
            final ImageView badgeImageView = (ImageView) view.findViewById(R.id.badgeImage);

            // Model緒取り出し
            final YLStampcardJSON.Entry entry = getItem(position);

            // 背景画像を設定する。
            String backgroundType = entry.image.background._type;
            if (backgroundType.startsWith("image/")) {
                YLImageUtil.Size size = new YLImageUtil.Size(entry.image.background.size.width, entry.image.background.size.height);
                YLGlideSupport.with(activity).fitCenter(gridImageView, entry.image.background._src, size);
            } else {
                // Cleared when the background is not an image, so a recycled view does not show
                // another cell's frame.
                gridImageView.setImageDrawable(null);
            }

            // スタンプ画像を設定する。
            String stamp = entry.image.stamp._type;
            if (stamp.startsWith("image/")) {
                YLImageUtil.Size size = new YLImageUtil.Size(entry.image.stamp.size.width, entry.image.stamp.size.height);
                YLGlideSupport.with(activity).fitCenter(stampImageView, entry.image.stamp._src, size);

                final boolean animated = position >= animateFromIndex;
                // The animation starts only if the cell is at or past animateFromIndex, no
                // animation has finished since updateItems, and no more than two seconds have
                // passed. Example: updateItems at time t, then getView for position 4 with
                // animateFromIndex 3 at t+1.5s animates, while the same call at t+2.5s resets the
                // image instead.
                if (animated && !(updated || lastUpdated.plusMillis(2000).isBefore(DateTimeUtils.getInstantMillis(DateTime.now())))) {
                    // The stamp stays half transparent while the waiting animation plays, and
                    // resetImage restores full opacity when it ends.
                    YLImageUtil.setImageAlpha(stampImageView, 0x80);
                    Animation animation = AnimationUtils.loadAnimation(activity, R.anim.stamp_stamped_waiting);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(final Animation animation) {
                            // Setting the field here stops later getView calls from restarting the
                            // animation when cells are rebound.
                            updated = true;
                            resetImage(stampImageView);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    stampImageView.setAnimation(animation);
                } else {
                    resetImage(stampImageView);
                }
            } else {
                stampImageView.setImageDrawable(null);
            }

            // 特典の詳細画面へのリンクを設定する
            String urlString = entry.getUrlLink();
            if (urlString != null && !urlString.isEmpty()) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View clickedView) {

                        // 連続してクリックできないように
                        clickedView.setEnabled(false);
                        // The cell is disabled for 500 ms so repeated taps do not trigger a second
                        // redirect.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                clickedView.setEnabled(true);
                            }
                        }, 500);

                        // Prize-display analytics are sent only when the entry has an analytics
                        // event and the fragment is still attached. The redirect below happens
                        // either way.
                        YLAnalytics.YLAnalyticsEvent analyticsEvent = entry.analytics;
                        if (analyticsEvent != null) {
                            // FragmentがAttachされているか判定
                            FragmentActivity activity = fragment.getActivity();
                            if (activity != null) {
                                YLAnalytics.sendEventStampCardPrizeDisplay(activity, analyticsEvent);
                            }
                        }
                        YLRedirectConfig.from(fragment)
                                .entry(entry)
                                .redirect();
                    }
                });
            } else {
                // Cleared so a recycled view for a cell without a link keeps no earlier handler.
                view.setOnClickListener(null);
            }

            // バッジ画像を設定する
            String linkType = entry.image.badge._type;
            if (linkType.startsWith("image/")) {
                YLImageUtil.Size size = new YLImageUtil.Size(entry.image.badge.size.width, entry.image.badge.size.height);
                YLGlideSupport.with(activity).fitCenter(badgeImageView, entry.image.badge._src, size);
            } else {
                // Non-image badge types clear the view rather than leave a recycled badge visible.
                badgeImageView.setImageDrawable(null);
            }
            return view;
        }
    }
}
