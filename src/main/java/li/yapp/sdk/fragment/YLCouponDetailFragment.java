/*
 * Shows one coupon's detail screen. Each time the fragment resumes it checks a runtime permission,
 * fetches the coupon feed from the tab's link, and binds the result into a single coupon cell
 * wrapped in a scroll view. The response handler registers the coupon with the coupon manager and
 * closes the screen if the coupon is not available. Otherwise it styles the cell from the feed and
 * entry categories, loads the image and favorite icons, and adds one information row for each
 * extra entry. For an unused coupon with style flag 2, a bar animates in and then takes a leftward
 * drag that marks the coupon used; the fields swipeBoxWidth and touchStartX carry the drag state
 * between the animation and the touch handler.
 */
package li.yapp.sdk.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.RequestOptions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import li.yapp.sdk.R;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.model.YLAnalytics;
import li.yapp.sdk.model.YLCoupon;
import li.yapp.sdk.model.YLCouponManager;
import li.yapp.sdk.model.YLRuntimePermission;
import li.yapp.sdk.model.gson.fragmented.YLCouponDetailJSON;
import li.yapp.sdk.model.gson.fragmented.YLCouponJSON;
import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.support.YLGlideSupport;
import li.yapp.sdk.view.YLCustomView;

/**
 * onCreateView must run before reloadData, because the response handler reads cellView,
 * couponManager and scrollView, which are all created there.
 */
public class YLCouponDetailFragment extends YLBaseFragment {
    /**
     * Root view returned by onCreateView. The swipe touch handler tells it to stop intercepting
     * touches while a drag on the bar is in progress.
     */
    ScrollView scrollView;
    private View cellView;
    private YLCouponManager couponManager;
    private YLCouponDetailJSON.Feed feed;
    private DateFormat dateFormat;
    private Date updatedDate;
    /**
     * Resting width of the swipe bar once its intro animation ends. A drag can only widen the bar
     * past this value, and a release that does not complete the swipe snaps the bar back to it.
     */
    int swipeBoxWidth;
    /**
     * Raw screen x of the latest ACTION_DOWN on the swipe bar; each ACTION_MOVE measures its
     * offset from this point.
     */
    int touchStartX;

    /**
     * Grows a view's layout width from 0 to endWidth by rewriting its LayoutParams on every
     * animation frame, so the surrounding layout reflows as the view widens.
     */
    private class WidthAnimation extends Animation {
        private ViewGroup target;
        private int startWidth;
        private int endWidth;
        private ViewGroup.LayoutParams layoutParams;

        public WidthAnimation(ViewGroup target, int endWidth) {
            this.target = target;
            startWidth = 0;
            this.endWidth = endWidth;
            layoutParams = this.target.getLayoutParams();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Width is endWidth times the interpolated time, since startWidth is always 0. With
            // the overshoot interpolator that time briefly exceeds 1, so an endWidth of 200 at
            // time 1.1 gives 220 before the width settles back to 200.
            layoutParams.width = (int)(startWidth + ((endWidth - startWidth) * interpolatedTime));
            target.setLayoutParams(layoutParams);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cell is inflated with the container only for its layout params and is not attached
        // to it; it is added to the new ScrollView below, which is the view this method returns.
        cellView = inflater.inflate(R.layout.cell_coupon_list, container, false);
        scrollView = new ScrollView(getActivity());

        YLCustomView.customFragmentView(this, cellView);

        // Coupon manager held for the fragment's life; reloadData builds and looks up the coupon
        // through it on every response.
        couponManager = new YLCouponManager(getActivity());
        dateFormat = new SimpleDateFormat(getString(R.string.json_date_parse_format));

        scrollView.addView(cellView);
        return scrollView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume refetches the feed and rebuilds the whole cell each time the
        // user returns to the screen.
        reloadData();
    }

    @Override
    public void reloadData() {
        final YLRuntimePermission permission = new YLRuntimePermission(getActivity(), YLRuntimePermission.TYPE_COUPON);

        // When showPermissionDialog returns true, nothing is fetched on this pass. Without the
        // permission, an alert is shown and nothing is fetched either.
        if(permission.showPermissionDialog()) return;
        if(!(permission.hasPermission())) {
            permission.showPermissionAlert();
            return;
        }

        // Fetches the tab's href as YLCouponDetailJSON. The success lambda binds the whole screen;
        // the error lambda only shows a toast.
        setRequestObservable(new RequestObservable<>(
            tabbarLink._href,
            YLCouponDetailJSON.class,
            /* onSuccess */
            json -> {
                // The feed and its updated date are kept in fields, and buildCoupon below receives
                // both.
                feed = json.feed;
                updatedDate = json.feed.updated;

                final View cell = cellView;
                final FragmentActivity activity = getActivity();
                if (activity == null) return;
                // The feed's first entry describes the coupon itself; the entries after it become
                // the information rows built at the end of this handler.
                final YLCouponDetailJSON.Entry entry = feed.entry.get(0);
                final List<YLCouponDetailJSON.Entry> informations = feed.entry.subList(1, feed.entry.size());
                final YLCouponJSON.ParsedCategory feedCategory = feed.getParsedCategory(activity);
                final YLCouponJSON.ParsedCategory entryCategory = entry.getParsedCategory(activity);
                final YLCouponJSON.CouponStyle couponStyle = YLCouponJSON.CouponStyle.getStyleFromCategories(feed.category);
                final FrameLayout swipeBox = (FrameLayout) cell.findViewById(R.id.swipeBox);
                final TextView swipeBoxText = (TextView) cell.findViewById(R.id.swipeBoxText);
                final LinearLayout useLayout = (LinearLayout) cell.findViewById(R.id.useLayout);
                final LinearLayout usedLayout = (LinearLayout) cell.findViewById(R.id.usedLayout);
                final View innerLayout = cell.findViewById(R.id.inner_layout);
                final TextView title = (TextView) cell.findViewById(R.id.title);
                final ImageButton image = (ImageButton) cell.findViewById(R.id.image);
                final TextView subtext = (TextView) cell.findViewById(R.id.subtext);
                final View imageBorder = cell.findViewById(R.id.imageBorder);
                final View favoriteBorder = cell.findViewById(R.id.favoriteBorder);
                final View favoriteContainer = cell.findViewById(R.id.favoriteContainer);
                final ImageButton favorite = (ImageButton) cell.findViewById(R.id.favorite);
                final ImageButton unfavorite = (ImageButton) cell.findViewById(R.id.unfavorite);
                final TextView subtitle = (TextView) cell.findViewById(R.id.subtitle);
                final TextView usedDate = (TextView) usedLayout.findViewById(R.id.usedDate);
                final TextView usedMessage =  (TextView) usedLayout.findViewById(R.id.usedMessage);
                final LinearLayout informationLayout = (LinearLayout) cell.findViewById(R.id.informations);

                // The coupon is built from the feed before it is read back by the feed id, so the
                // availability, used and favorite checks below see the manager's state for this
                // feed.
                couponManager.buildCoupon(activity, feed, updatedDate);
                final YLCoupon coupon = couponManager.getCoupon(feed.id);

                // Unavailable coupons never reach the styling code. The fragment removes itself,
                // shows a toast, still sends screen tracking, and the handler returns.
                if(!(coupon.isAvailable())){
                    // the coupon can no longer be used: close this screen
                    getFragmentManager()
                            .beginTransaction().remove(YLCouponDetailFragment.this)
                            .commit();
                    Toast.makeText(getActivity(), R.string.coupon_already_disabled, Toast.LENGTH_LONG).show();

                    if(getActivity() != null){
                        YLAnalytics.sendScreenTrackingForCouponDetail(getActivity(), feed.title, feed.id);
                    }
                    return;
                }

                title.setBackgroundColor(entryCategory.background_color);
                title.setTextColor(entryCategory.title_color);

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) innerLayout.getLayoutParams();
                params.setMargins(feedCategory.margin, feedCategory.margin, feedCategory.margin, feedCategory.margin);
                innerLayout.setLayoutParams(params);
                innerLayout.setVisibility(View.VISIBLE);

                swipeBox.setBackgroundColor(feedCategory.tint_color);
                swipeBoxText.setTextColor(feedCategory.tint_text_color);

                usedLayout.setBackgroundColor(feedCategory.tint_color);
                usedDate.setTextColor(feedCategory.tint_text_color);
                usedMessage.setTextColor(feedCategory.tint_text_color);

                title.setVisibility(View.GONE);
                String entryTitle = "";
                if (entry.title != null && !entry.title.isEmpty()) {
                    entryTitle = entry.title;
                    title.setText(entryTitle);
                    title.setVisibility(View.VISIBLE);
                }

                String feedId = "";
                if (feed != null && feed.id != null && !feed.id.isEmpty()) {
                    feedId = feed.id;
                }

                // Screen title used for analytics, taken from the first source that is not null:
                // the navigation title, then the NAVIGATION_TITLE argument, then the feed title,
                // and finally an empty string.
                String screenTitle = getNavigationTitle();
                if (screenTitle == null) {
                    screenTitle = getArguments().getString("NAVIGATION_TITLE");
                    if (screenTitle == null) {
                        screenTitle = feed.title;
                        if (screenTitle == null) {
                            screenTitle = "";
                        }
                    }
                }

                // An entry without a title is reported to analytics under the feed id; if both are
                // missing, the value is an empty string.
                if (entryTitle == null || entryTitle.isEmpty()) {
                    entryTitle = feedId;
                }

                // Final copies are needed because the click and touch listeners below capture
                // these titles.
                final String cellTitle = entryTitle;
                final String navTitle = screenTitle;

                // The coupon image is shown only when the entry content has a non-empty source,
                // sized by the entry's own image-size rule.
                if (entry.content._src != null && !entry.content._src.isEmpty()) {
                    image.setVisibility(View.VISIBLE);
                    YLGlideSupport.with(activity).fitCenter(image, entry.content._src, entry.getContentImageSize(activity));
                } else {
                    image.setVisibility(View.GONE);
                }
                YLCustomView.customBackgroundBorder(getActivity(), imageBorder);
                YLCustomView.customBackgroundBorder(getActivity(), favoriteBorder);

                // The coupon's expiry message fills the subtext, and the subtext is hidden when
                // there is no message.
                if (coupon.getExpiredMessage() != null) {
                    subtext.setText(coupon.getExpiredMessage());
                    subtext.setVisibility(View.VISIBLE);
                } else {
                    subtext.setVisibility(View.GONE);
                }

                String favoriteUrl    = feed.icon;
                String subtitlePrefix = feed.subtitle;

                if (favoriteUrl != null) {
                    GlideApp.with(YLCouponDetailFragment.this)
                            .load(favoriteUrl)
                            .apply(new RequestOptions().fitCenter())
                            .into(favorite);

                    // The pressed-state icon comes from the same URL, with a trailing ".png"
                    // replaced by "-selected.png"; for example "star.png" becomes
                    // "star-selected.png". A URL without that ending loads the same image into
                    // both buttons.
                    GlideApp.with(YLCouponDetailFragment.this)
                            .load(favoriteUrl.replaceFirst("\\.png$", "-selected.png"))
                            .apply(new RequestOptions().fitCenter())
                            .into(unfavorite);
                }
                if (subtitlePrefix != null) {
                    subtitle.setText(subtitlePrefix);
                }

                // Exactly one of the two favorite buttons is visible, matching the coupon's stored
                // favorite state.
                if (coupon.isFavorited()) {
                    favorite.setVisibility(View.GONE);
                    unfavorite.setVisibility(View.VISIBLE);
                } else {
                    favorite.setVisibility(View.VISIBLE);
                    unfavorite.setVisibility(View.GONE);
                }
                // style flag 4 shows the favorite buttons
                if (couponStyle.has(4)) {
                    favoriteContainer.setVisibility(View.VISIBLE);
                    favoriteBorder.setVisibility(View.VISIBLE);
                } else {
                    favoriteContainer.setVisibility(View.GONE);
                    favoriteBorder.setVisibility(View.GONE);
                }

                favorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        favorite.setVisibility(View.GONE);
                        unfavorite.setVisibility(View.VISIBLE);
                        // The buttons are swapped before setFavorite is called, so the screen
                        // reflects the new state at once. Only the favorite action is reported to
                        // analytics; unfavoriting is not.
                        coupon.setFavorite(requestCacheObservable, true);
                        final FragmentActivity activity = YLCouponDetailFragment.this.getActivity();
                        if (activity != null) {
                            YLAnalytics.sendEventForCouponDetailFavorite(activity, navTitle, YLCouponDetailFragment.this.getString(R.string.analytics_action_button_favorite), cellTitle);
                        }
                    }
                });

                unfavorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        favorite.setVisibility(View.VISIBLE);
                        unfavorite.setVisibility(View.GONE);
                        coupon.setFavorite(requestCacheObservable, false);
                    }
                });

                // A used coupon shows its last use time in the used banner and hides the swipe
                // control entirely.
                if (coupon.isUsed()) {
                    Date changedDate = new Date();
                    // getLastUsedDate is treated as epoch milliseconds and set directly on the
                    // Date.
                    changedDate.setTime(coupon.getLastUsedDate());

                    SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.coupon_used_date_format));
                    usedDate.setText(sdf.format(changedDate));
                    usedLayout.setVisibility(View.VISIBLE);
                    useLayout.setVisibility(View.GONE);
                } else{
                    // style flag 2 enables the swipe-to-use control
                    if(couponStyle.has(2) && !coupon.isOutOfTerm()) {
                        useLayout.setVisibility(View.VISIBLE);
                        swipeBoxText.setVisibility(View.INVISIBLE);
                        // The bar's current measured width is captured before its layout width is
                        // set to 0, so the intro animation grows the bar from nothing back to this
                        // width.
                        swipeBoxWidth = swipeBox.getWidth();
                        ViewGroup.LayoutParams swipeBoxLayoutParams = swipeBox.getLayoutParams();
                        swipeBoxLayoutParams.width = 0;
                        swipeBox.setLayoutParams(swipeBoxLayoutParams);
                        AnimationSet animationSet = new AnimationSet(false);
                        Animation anim = new WidthAnimation(swipeBox, swipeBoxWidth);
                        anim.setDuration(1000);
                        anim.setInterpolator(new OvershootInterpolator());
                        animationSet.addAnimation(anim);
                        // The set waits 1000 ms, then animates for 1000 ms. The bar's text stays
                        // invisible until the animation ends.
                        animationSet.setStartOffset(1000);
                        animationSet.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                // do nothing
                            }
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                swipeBoxText.setVisibility(View.VISIBLE);
                                // The touch listener is attached only after the intro animation
                                // ends, so the bar cannot be dragged while it is still growing.
                                swipeBox.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        int touchMoveX = (int)event.getRawX();
                                        // Masking the action strips the pointer index, so
                                        // multi-touch variants of these events fall into the same
                                        // cases.
                                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                                            case MotionEvent.ACTION_DOWN:
                                                touchStartX = touchMoveX;
                                                // This stops the scroll view from taking over the
                                                // gesture while the finger drags the bar sideways.
                                                scrollView.requestDisallowInterceptTouchEvent(true);
                                                break;
                                            case MotionEvent.ACTION_MOVE:
                                                // Dragging left makes expandSize negative, which
                                                // widens the bar. For example, with a resting width
                                                // of 200, a start x of 500 and a move to x 350,
                                                // expandSize is -150 and the new width is 350.
                                                // Dragging right never shrinks the bar below its
                                                // resting width.
                                                int expandSize = touchMoveX - touchStartX;
                                                int newSwipeBoxWidth = swipeBoxWidth - expandSize;
                                                if (newSwipeBoxWidth > swipeBoxWidth) {
                                                    ViewGroup.LayoutParams swipeBoxLayoutParams = swipeBox.getLayoutParams();
                                                    swipeBoxLayoutParams.width = newSwipeBoxWidth;
                                                    swipeBox.setLayoutParams(swipeBoxLayoutParams);
                                                }
                                                break;
                                            case MotionEvent.ACTION_UP:
                                                // The swipe completes when the bar is at least as
                                                // wide as the whole use row. In the example above, a
                                                // row 340 wide is completed by a bar 350 wide, while
                                                // a release at width 300 snaps the bar back to 200.
                                                if (useLayout.getWidth() <= swipeBox.getWidth()) {
                                                    final Date usedDateTime = new Date();
                                                    try {
                                                        // The coupon id is URL-encoded into a native use
                                                        // route, so for example an id of "a b" is sent as
                                                        // "a+b". If encoding throws, the route is skipped
                                                        // but the coupon is still marked used below.
                                                        String id = URLEncoder.encode(coupon.getId(), "UTF-8");
                                                        String useAction = "native:/action/use?id=" + id;
                                                        YLRouter.redirectToFakeEntry(getContext(), requestCacheObservable, useAction);
                                                    } catch (UnsupportedEncodingException e) {
                                                        e.printStackTrace();
                                                    }
                                                    // The coupon is marked used with the release time,
                                                    // and the view switches to the used banner showing
                                                    // that same time.
                                                    coupon.setUsed(true);
                                                    coupon.setLastusedDate(usedDateTime);

                                                    final FragmentActivity activity = YLCouponDetailFragment.this.getActivity();
                                                    if (activity != null) {
                                                        YLAnalytics.sendEventForCouponDetailUse(activity, navTitle, YLCouponDetailFragment.this.getString(R.string.analytics_action_button_use), cellTitle);
                                                    }

                                                    SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.coupon_used_date_format));
                                                    usedDate.setText(sdf.format(usedDateTime));
                                                    usedLayout.setVisibility(View.VISIBLE);
                                                    useLayout.setVisibility(View.GONE);
                                                } else {
                                                    ViewGroup.LayoutParams swipeBoxLayoutParams = swipeBox.getLayoutParams();
                                                    swipeBoxLayoutParams.width = swipeBoxWidth;
                                                    swipeBox.setLayoutParams(swipeBoxLayoutParams);
                                                }
                                                // Interception is restored on every release, whether
                                                // or not the swipe completed.
                                                scrollView.requestDisallowInterceptTouchEvent(false);
                                                break;
                                            case MotionEvent.ACTION_CANCEL:
                                                // A cancelled gesture never counts as use: the bar
                                                // returns to its resting width and the scroll view
                                                // gets its touches back.
                                                ViewGroup.LayoutParams swipeBoxLayoutParams = swipeBox.getLayoutParams();
                                                swipeBoxLayoutParams.width = swipeBoxWidth;
                                                swipeBox.setLayoutParams(swipeBoxLayoutParams);
                                                scrollView.requestDisallowInterceptTouchEvent(false);
                                                break;
                                        }
                                        return true;
                                    }
                                });
                            }
                            @Override public void onAnimationRepeat(Animation animation) {}
                        });
                        swipeBox.setAnimation(animationSet);
                    } else {
                        useLayout.setVisibility(View.GONE);
                        swipeBoxText.setVisibility(View.INVISIBLE);
                    }
                }

                LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Old rows are removed first; without this, each reload on resume would append the
                // information rows again.
                informationLayout.removeAllViews();
                // Each information entry gets its own row. Its title and summary are shown only
                // when they are non-null and non-empty, and are colored from the feed category.
                for (YLCouponDetailJSON.Entry infoEntry : informations) {
                    View infoView = layoutInflater.inflate(R.layout.cell_coupon_information, informationLayout, false);
                    TextView infoTitle = (TextView) infoView.findViewById(R.id.title);
                    infoTitle.setVisibility(View.GONE);
                    if (infoEntry.title != null) {
                        String infoTitleString = infoEntry.title;
                        if (!infoTitleString.equals("")) {
                            infoTitle.setVisibility(View.VISIBLE);
                            infoTitle.setText(infoTitleString);
                            infoTitle.setTextColor(feedCategory.detail_title_color);
                        }
                    }
                    TextView infoSummary = (TextView) infoView.findViewById(R.id.summary);
                    infoSummary.setVisibility(View.GONE);
                    if (infoEntry.summary != null) {
                        String infoSummaryString = infoEntry.summary;
                        if (!infoSummaryString.equals("")) {
                            infoSummary.setVisibility(View.VISIBLE);
                            infoSummary.setText(infoSummaryString);
                            infoSummary.setTextColor(feedCategory.detail_text_color);
                        }
                    }
                    View topBorder = infoView.findViewById(R.id.topBorder);
                    topBorder.setVisibility(View.VISIBLE);
                    YLCustomView.customBackgroundBorder(getActivity(), topBorder);
                    View bottomBorder = infoView.findViewById(R.id.bottomBorder);
                    // Every row shows its top border and hides its bottom border.
                    bottomBorder.setVisibility(View.GONE);
                    informationLayout.addView(infoView);
                }

                // Screen tracking is sent only after the whole screen has been bound, and only
                // while the fragment still has an activity.
                if(getActivity() != null){
                    YLAnalytics.sendScreenTrackingForCouponDetail(getActivity(), feed.title, feed.id);
                }
            },
            /* onError */
            e -> {
                // A failed request only shows a no-data toast and leaves the cell as it was.
                Toast.makeText(YLCouponDetailFragment.this.getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
            }));
    }
}
