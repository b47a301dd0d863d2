package li.yapp.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import li.yapp.sdk.delegate.YLHorizontalScrollViewDelegate;

/**
 * A horizontal scroller that, with paging on, settles on whole pages of the given width and tells
 * its delegate when the user has moved it to another page.
 */
public class YLHorizontalScrollView extends HorizontalScrollView {
    public YLHorizontalScrollViewDelegate delegate;
    private float pageWidth;
    private int currentPage;

    public YLHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Pages of this width; 0 turns paging off. */
    public void enablePaging(float pageWidth) {
        this.pageWidth = pageWidth;
    }

    public void scrollToPage(int page) {
        currentPage = page;
        smoothScrollTo(Math.round(page * pageWidth), 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        int action = event.getActionMasked();
        if (pageWidth > 0 && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            int last = getChildCount() > 0 ? ((ViewGroup) getChildAt(0)).getChildCount() - 1 : 0;
            int page = Math.max(0, Math.min(last, Math.round(getScrollX() / pageWidth)));
            smoothScrollTo(Math.round(page * pageWidth), 0);
            if (page != currentPage) {
                currentPage = page;
                if (delegate != null) {
                    delegate.onHorizontalScrollPageChanged(page);
                }
            }
        }
        return handled;
    }
}
