// Stand-in for LoopViewPager (com.uphyca.android.loopviewpager, not served): a plain ViewPager;
// its pages do not wrap around, and its listener is ViewPager's.
package com.uphyca.android.loopviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class LoopViewPager extends ViewPager {

    public LoopViewPager(Context context) {
        super(context);
    }

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
