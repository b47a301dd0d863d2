package li.yapp.sdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A sideways strip for one row of content. In loop mode the row is drawn a second time after its
 * end, so scrolling past the last item shows the first again.
 */
public class YLLoopHScrollView extends HorizontalScrollView {
    private ViewGroup child;
    private boolean loop;

    public YLLoopHScrollView(Context context) {
        super(context);
    }

    public YLLoopHScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
    }

    public void setChildViewGroup(ViewGroup child, LinearLayout.LayoutParams params, boolean loop) {
        removeAllViews();
        if (child.getParent() != null) {
            ((ViewGroup) child.getParent()).removeView(child);
        }
        this.child = child;
        this.loop = loop;
        LinearLayout row = new LinearLayout(getContext());
        row.addView(child, params);
        if (loop) {
            // room for the copy, so the strip may scroll one screen past the row's end
            row.setPadding(0, 0, getResources().getDisplayMetrics().widthPixels, 0);
        }
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (loop && child != null) {
            canvas.save();
            canvas.translate(child.getWidth(), 0);
            child.draw(canvas);
            canvas.restore();
        }
    }
}
