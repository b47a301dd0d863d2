/*
 * Hosts one child container that starts with YLHomeFlipAnimationFragment and swaps in
 * YLHomeThumbnailFragment on a pinch-in, pushing the swap onto the child back stack. A thumbnail
 * tap tells the animation fragment which pager index to show when it resumes, then pops the stack
 * so it returns. Both children get this fragment's own arguments, including the "feed" JSON that
 * both parse. MyGestureDetectView passes every touch to a ScaleGestureDetector before normal
 * dispatch, which is where the pinch comes from.
 */
package li.yapp.sdk.fragment.home;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import li.yapp.sdk.R;
import li.yapp.sdk.fragment.YLBaseFragment;
import li.yapp.sdk.model.gson.fragmented.YLHomeJSON;
import li.yapp.sdk.util.YLGsonUtil;

/**
 * The flip home: YLHomeFlipAnimationFragment pages through the entries; a pinch-in shows them all
 * as thumbnails, and a tapped thumbnail flips back to its entry.
 */
public class YLHomeFlipFragment extends YLBaseFragment implements OnScaleGestureListener.OnPinchInListener, YLHomeThumbnailFragment.OnThumbnailButtonClickListener {

    private YLHomeFlipAnimationFragment animationFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_base, container, false);
        // The field outlives view recreation while this fragment instance lives, so a recreated
        // view does not replace the child again.
        if (animationFragment == null) {
            animationFragment = new YLHomeFlipAnimationFragment();
            animationFragment.setArguments(getArguments());
            getChildFragmentManager().beginTransaction().replace(R.id.fragment_home_base_layout, animationFragment).commit();
        }
        return view;
    }

    @Override
    public void onPinchIn() {
        Fragment current = getChildFragmentManager().findFragmentById(R.id.fragment_home_base_layout);
        // Pinches are ignored while the thumbnails already show, and once state is saved, when
        // committing a transaction would throw IllegalStateException.
        if (current != animationFragment || getChildFragmentManager().isStateSaved()) {
            return;
        }
        YLHomeThumbnailFragment thumbnailFragment = new YLHomeThumbnailFragment();
        thumbnailFragment.setArguments(getArguments());
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment_home_base_layout, thumbnailFragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onThumbnailButtonClick(View view, int position) {
        // The animation's pager holds three copies of the entries and shows the middle one.
        YLHomeJSON.Feed feed = YLGsonUtil.gson().fromJson(getArguments().getString("feed"), YLHomeJSON.Feed.class);
        // Example: with 5 entries, tapping thumbnail 2 asks for index 7, which is entry 2 in the
        // middle copy.
        animationFragment.setItemIndexOnResume(feed.entry.size() + position);
        getChildFragmentManager().popBackStack();
    }

    /**
     * A frame that watches its touches for pinches before handing them on to its children.
     */
    public static class MyGestureDetectView extends FrameLayout {
        private final OnScaleGestureListener gestureListener = new OnScaleGestureListener();
        private final ScaleGestureDetector scaleGestureDetector;

        public MyGestureDetectView(Context context) {
            super(context);
            scaleGestureDetector = new ScaleGestureDetector(context, gestureListener);
        }

        public OnScaleGestureListener getGestureListener() {
            return gestureListener;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // The detector's result is ignored and dispatch always continues, so children still
            // get their taps and scrolls.
            scaleGestureDetector.onTouchEvent(ev);
            return super.dispatchTouchEvent(ev);
        }
    }
}
