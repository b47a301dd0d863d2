// Stand-in for JazzyViewPager (com.jfeinstein.jazzyviewpager, not served): a plain ViewPager that
// keeps its transition settings, pages without an effect, and stops swiping while paging is off.
package com.jfeinstein.jazzyviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;

public class JazzyViewPager extends ViewPager {

    public enum TransitionEffect {
        Tablet, Stack, FlipVertical
    }

    private boolean pagingEnabled = true;
    private boolean fadeEnabled = false;
    private TransitionEffect effect;
    private final SparseArray<Object> objects = new SparseArray<>();

    public JazzyViewPager(Context context) {
        super(context);
    }

    public JazzyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFadeEnabled(boolean enabled) {
        fadeEnabled = enabled;
    }

    public void setTransitionEffect(TransitionEffect effect) {
        this.effect = effect;
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    /** The page view shown at the position, for the transition. */
    public void setObjectForPosition(Object object, int position) {
        objects.put(position, object);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }
}
