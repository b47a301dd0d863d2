/*
 * Animates a view's left and top margins in a straight line from their start values to their end
 * values, updating the layout params on every frame.
 */
package li.yapp.sdk.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Slides a view by moving its left and top margins from one value to another.
 */
public class MarginAnimation extends Animation {
    private final View target;
    private final int fromLeftMargin;
    private final int toLeftMargin;
    private final int fromTopMargin;
    private final int toTopMargin;

    public MarginAnimation(View target, int fromLeftMargin, int toLeftMargin, int fromTopMargin, int toTopMargin) {
        this.target = target;
        this.fromLeftMargin = fromLeftMargin;
        this.toLeftMargin = toLeftMargin;
        this.fromTopMargin = fromTopMargin;
        this.toTopMargin = toTopMargin;
    }

    /**
     * For example, a left margin going from 0 to 200 at interpolatedTime 0.25 gives 0 + 200 × 0.25
     * = 50. The int cast truncates toward zero.
     */
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The target's parent must give it MarginLayoutParams, or this cast throws
        // ClassCastException.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) target.getLayoutParams();
        params.leftMargin = (int) (fromLeftMargin + (toLeftMargin - fromLeftMargin) * interpolatedTime);
        params.topMargin = (int) (fromTopMargin + (toTopMargin - fromTopMargin) * interpolatedTime);
        // Setting the params again requests a new layout, so the margin change shows on this
        // frame.
        target.setLayoutParams(params);
    }
}
