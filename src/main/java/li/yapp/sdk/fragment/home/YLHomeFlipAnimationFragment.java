/*
 * Shows the feed's entries as full-screen images in a JazzyViewPager with a vertical flip
 * transition and looping navigation. The adapter holds the entries three times in a row; the pager
 * starts in the middle copy and, whenever scrolling settles in an outer copy, jumps without
 * animation to the same entry in the middle copy. The layout is wrapped in TouchEventChanger,
 * which swaps touch x and y and scales them by the view's aspect ratio, so vertical swipes drive
 * the horizontally paging ViewPager. On the first resume a simulated drag moves the pager and then
 * fades an optional instruction image in and out. A parent fragment that implements
 * OnPinchInListener receives pinch-in gestures.
 */
package li.yapp.sdk.fragment.home;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;

import java.util.ArrayList;
import java.util.List;

import li.yapp.sdk.R;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.fragment.YLBaseFragment;
import li.yapp.sdk.model.gson.YLCategory;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLHomeJSON;
import li.yapp.sdk.support.YLGlideSupport;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.util.YLImageUtil;

/**
 * フリップアニメーションのホームモジュール画面です。
 */
public class YLHomeFlipAnimationFragment extends YLBaseFragment {
	private YLHomeJSON.Feed feed;
	private JazzyViewPager viewPager;
	private ImageView infoImageView;
    private TouchEventChanger touchEventChanger;
	private AnimationAdapter adapter;
	/**
	 * URL from the category whose scheme fragment is "!/instruction?pinch-close"; the image is
	 * only loaded when such a category exists.
	 */
	private String infoImageUrl;

	/**
	 * Pager position requested through setItemIndexOnResume, or -1 for none; onResume uses it once
	 * and resets it.
	 */
	private int itemIndexOnResume = -1;
	/**
	 * Set once the first onResume has positioned the pager and started the intro animation, so
	 * later resumes only apply a requested position.
	 */
	private boolean initialized = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home_flip_animation, container, false);

        // The gesture view becomes the fragment's root and the inflated layout is added inside it,
        // so every touch passes through its coordinate swap first.
        touchEventChanger = new TouchEventChanger(getActivity());
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        touchEventChanger.setLayoutParams(lp);

		infoImageView = (ImageView) view.findViewById(R.id.infoImageView);
		infoImageView.setVisibility(View.GONE);

		adapter = new AnimationAdapter(getActivity());
		viewPager = (JazzyViewPager) view.findViewById(R.id.view_pager);
		viewPager.setFadeEnabled(true);
		viewPager.setTransitionEffect(JazzyViewPager.TransitionEffect.FlipVertical);
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// The handler and the last posted jump live in the listener so that a newer jump can
			// cancel one that has not yet run.
			Handler handler = new Handler();
			Runnable pendingScroll;

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

				int currentItem = viewPager.getCurrentItem();
				if (state == ViewPager.SCROLL_STATE_IDLE) {

					// Entries are tripled, so with n entries, positions n to 2n-1 are the middle
					// copy. Settling in the first or third copy jumps to the same entry in the
					// middle copy. With n=4: 3 goes to 7, and 8 goes to 4.
					int middle = adapter.getCount() / 3;
					// The default covers the third copy: with n=4, position 9 minus 4 gives 5.
					int targetItem = currentItem - middle;
					if (currentItem < middle) {
						targetItem = currentItem + middle;
					} else if (currentItem < middle * 2) {
						targetItem = currentItem;
					}
					if (targetItem != currentItem) {
						if (pendingScroll != null) {
							handler.removeCallbacks(pendingScroll);
							pendingScroll = null;
						}

						final int scrollTarget = targetItem;
						pendingScroll = new Runnable() {
							@Override
							public void run() {
								// Posted instead of called inside the scroll-state callback, and
								// with smooth scroll off, so the pager lands on the same entry in
								// the middle copy with no visible movement.
								viewPager.setCurrentItem(scrollTarget, false);
							}
						};

						handler.post(pendingScroll);

					}
				}
			}
		});

		Bundle args = getArguments();
		if (args != null) {
			// The "feed" argument is the Gson JSON of a YLHomeJSON.Feed.
			feed = YLGsonUtil.gson().fromJson(args.getString("feed"), YLHomeJSON.Feed.class);

			if (feed.category != null) {
				for (YLCategory category : feed.category) {
					String value = category._term;
					// Categories are matched on the fragment part of their scheme URI; if several
					// match, the last one wins.
					String rel = Uri.parse(category._scheme).getFragment();
					if ("!/instruction?pinch-close".equals(rel)) {
						infoImageUrl = value;
					}
				}
			}
		}

		if (infoImageUrl != null) {
			YLImageUtil.setImageWithUri(getActivity(), infoImageView, infoImageUrl);
		}

		// Pinch-in is forwarded only when the parent fragment implements OnPinchInListener; no
		// pinch-out listener is set here.
		if (this.getParentFragment() instanceof OnScaleGestureListener.OnPinchInListener) {
			OnScaleGestureListener.OnPinchInListener listener = (OnScaleGestureListener.OnPinchInListener) this.getParentFragment();
			touchEventChanger.getGestureListener().setOnPinchInListener(listener);
		}

        touchEventChanger.addView(view);

        return touchEventChanger;
	}

	public void setItemIndexOnResume(int index){
		itemIndexOnResume = index;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		AnimationAdapter adapter = this.adapter;
		List<YLHomeJSON.Entry> entry = feed.entry;
		// Runs after onCreateView has parsed the feed. Entries are copied three times in order, so
		// 4 entries give positions 0-11, with entry j at j, j+4 and j+8.
		adapter.entries = new ArrayList<>();

		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < entry.size(); j++) {
				adapter.entries.add(entry.get(j));
			}
		}

		adapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();

		infoImageView.setVisibility(View.GONE);

		// After the first resume, only a pending index is applied, without animation, and the
		// intro animation does not run again.
		if (initialized) {
			// スクロールメニューからの遷移の場合表示しているコンテンツの位置に移動する
			if(itemIndexOnResume >= 0) {
				// itemIndexOnResume is used here as a pager position as it stands.
				viewPager.setCurrentItem(itemIndexOnResume, false);
				itemIndexOnResume = -1;
			}

			return;
		}

		// The first display starts in the middle copy; with 4 entries middle is 4.
		int middle = adapter.getCount() / 3;
		int targetIndex = middle;

		// スクロールメニューからの遷移の場合表示しているコンテンツの位置に移動する
		if(itemIndexOnResume >= 0){
			targetIndex = itemIndexOnResume;
			itemIndexOnResume = -1;
		}

		// Opens one position past the target: with 4 entries and no requested index the pager
		// shows position 5, the second entry of the middle copy.
		viewPager.setCurrentItem(targetIndex + 1, false);
		initialized = true;


		// Information animation
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				// Runs one second after the first resume. The shared downTime ties the down, move
				// and up events into one gesture.
				final long downTime = SystemClock.uptimeMillis();
				// Three page widths, the total travel of the fake finger.
				final int distance = (viewPager.getMeasuredWidth() - viewPager.getPaddingLeft() - viewPager.getPaddingRight()) * 3;

                // Events go through touchEventChanger, so its coordinate swap applies as for real
                // touches; an IllegalArgumentException from dispatch is swallowed so the animation
                // carries on.
                MotionEvent downEvent = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 10f, 10f, 0);
                try {
                    touchEventChanger.dispatchTouchEvent(downEvent);
                } catch( IllegalArgumentException e ) {

                }

				final android.os.Handler handler = new android.os.Handler();
				Runnable r = new Runnable() {

					private int step = 1;

					@Override
					public void run() {

						// The fake finger's y is distance - leftDistance = step², moving 1, 4, 9,
						// 16… px every 10 ms. With a 1000 px pager, distance is 3000, and 54 move
						// events are sent before step 55 leaves less than 10 px and sends the up
						// event.
						float leftDistance = (float) distance - (float) Math.pow(step, 2);
						step++;

						if (leftDistance > 10) {

							final long eventTime = SystemClock.uptimeMillis();
                            MotionEvent motionEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_MOVE, 10f, distance - leftDistance, 0);
                            try {
                                touchEventChanger.dispatchTouchEvent(motionEvent);
                            } catch( IllegalArgumentException e ) {

                            }

							handler.postDelayed(this, 10);

						} else {

							final long eventTime = SystemClock.uptimeMillis();
                            MotionEvent upEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, 10f, 10f, 0);
                            try {
                                touchEventChanger.dispatchTouchEvent(upEvent);
                            } catch( IllegalArgumentException e ) {

                            }

							// The image fades in over 300 ms; 1.5 s after that fade-in starts, it
							// fades out over 300 ms and is then set GONE.
							infoImageView.setVisibility(View.VISIBLE);

							Animation animation = new AlphaAnimation(0f, 1f);
							animation.setDuration(300);
							infoImageView.startAnimation(animation);

							handler.postDelayed(new Runnable() {
								@Override
								public void run() {

									Animation alphaAnimation = new AlphaAnimation(1f, 0f);
									alphaAnimation.setDuration(300);
									alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
										@Override
										public void onAnimationStart(Animation animation) {

										}

										@Override
										public void onAnimationEnd(Animation animation) {

											infoImageView.setVisibility(View.GONE);
										}

										@Override
										public void onAnimationRepeat(Animation animation) {

										}
									});
									infoImageView.startAnimation(alphaAnimation);
								}
							}, 1500);
						}
					}
				};
				handler.postDelayed(r, 10);
			}
		}, 1000);
	}

    /**
     * Extends YLHomeFlipFragment.MyGestureDetectView, whose getGestureListener is used in
     * onCreateView to attach the pinch-in listener.
     */
    private class TouchEventChanger extends YLHomeFlipFragment.MyGestureDetectView {

        /**
         * Height divided by width, measured on the first event; 0 means not yet measured.
         */
        private float aspectRatio = 0f;

        public TouchEventChanger(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            if( aspectRatio == 0f ) {
                aspectRatio = (float)getHeight() / (float)getWidth();
            }

            switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:
                    float x = ev.getX();
                    float y = ev.getY();

                    // Swaps the axes and rescales them: in a 1080x1920 view (ratio 1.78), y=960
                    // becomes x=540 and x=540 becomes y=960, so a vertical drag becomes a
                    // horizontal one. The event object itself is changed before the children
                    // receive it.
                    ev.setLocation(y / aspectRatio, x * aspectRatio);
                    break;
            }

            return super.dispatchTouchEvent(ev);
        }
    }

	/**
	 * Pages are built from entries, which onActivityCreated fills with the tripled list.
	 */
	private class AnimationAdapter extends PagerAdapter {

        private LayoutInflater inflater;
		List<YLHomeJSON.Entry> entries;
		Context context;


		public AnimationAdapter(Context applicationContext) {
			context = applicationContext;
			entries = new ArrayList<>();
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			ViewPager viewPager = (ViewPager) container;
			View view = inflater.inflate(R.layout.pager_home_flip_animation, viewPager, false);
			ImageView imageView = view.findViewById(R.id.image_view);

			final YLHomeJSON.Entry entry = entries.get(position);
			// Each page loads its entry image centre-cropped; pages whose entry has no first link
			// with a non-empty href get no click handler.
			YLGlideSupport.with(context).centerCrop(imageView,entry.getContentImageUrl(),entry.getContentImageSize(context));

			if( entry.link != null && !entry.link.isEmpty() ) {
				YLLink link = entry.link.get(0);
				if (link._href != null && !link._href.isEmpty()) {
					imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							YLRouter.redirectToActivity(YLHomeFlipAnimationFragment.this.getActivity(), getRequestCacheObservable(), entry);
						}
					});
				}
			}

			// The page view is registered with the JazzyViewPager under its position, as the
			// pager's transition effect expects.
			viewPager.addView(view, 0);
			YLHomeFlipAnimationFragment.this.viewPager.setObjectForPosition(view, position);
			return view;
		}

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// A page matches when it is the same view object returned by instantiateItem.
			return view == (View) object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
	}
}
