/*
 * Wraps a Google map fragment's view in a layout that watches touches. A parent fragment
 * implementing OnDisallowInterceptListener is told when a finger goes down on the map and when it
 * lifts. onActivityCreated hands that parent the map fragment, and the wrapper then calls
 * onDisallow on each press and onAllow on each release.
 */
package li.yapp.sdk.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * 親Fragmentに地図へのタッチ開始・終了を通知するSupportMapFragment
 */
public class YLSupportMapFragment extends SupportMapFragment {

  public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
    View v = super.onCreateView(inflater, parent, savedInstanceState);
    // Returning the wrapper instead of the map's own view puts onInterceptTouchEvent ahead of
    // every touch that reaches the map.
    TouchWrapper mTouchView = new TouchWrapper(this.getActivity());
    mTouchView.addView(v);
    return mTouchView;
  }

  public static YLSupportMapFragment newInstance() {
    return new YLSupportMapFragment();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Fragment parent = this.getParentFragment();
    if (parent != null && parent instanceof OnDisallowInterceptListener) {
      ((OnDisallowInterceptListener) parent).onMap(this);
    }
  }

  public interface OnDisallowInterceptListener {
    void onMap(YLSupportMapFragment map);
    void onDisallow();
    void onAllow();
  }

  private class TouchWrapper extends RelativeLayout {

    public TouchWrapper(Context context) {
      super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
      Fragment parent = YLSupportMapFragment.this.getParentFragment();
      if (parent != null && parent instanceof OnDisallowInterceptListener) {
        // Masking strips the pointer index bits, so only the action kind is compared; moves and
        // other actions pass without a call.
        switch (ev.getAction()&MotionEvent.ACTION_MASK) {
          case MotionEvent.ACTION_DOWN:
            // Disallow ScrollView to intercept touch events.
            ((OnDisallowInterceptListener)parent).onDisallow();
            break;

          case MotionEvent.ACTION_UP:
            // Allow ScrollView to intercept touch events.
            ((OnDisallowInterceptListener)parent).onAllow();
            break;
        }
      }
      // The base class result is returned, so the wrapper only observes and the map still receives
      // its gestures.
      return super.onInterceptTouchEvent(ev);
    }
  }
}
