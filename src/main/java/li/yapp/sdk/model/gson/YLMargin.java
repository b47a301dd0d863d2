/*
 * Four-side offsets read from JSON; withDensity returns a copy scaled by the screen density and
 * leaves this instance unchanged.
 */
package li.yapp.sdk.model.gson;

import android.content.Context;

import li.yapp.sdk.application.YLApplication;

public class YLMargin {

    public int top;
    public int left;
    public int bottom;
    public int right;

    public YLMargin(){
        top = 0;
        left = 0;
        bottom = 0;
        right = 0;
    }

    public YLMargin withDensity(final Context context) {
        float density = YLApplication.getDensity(context);
        YLMargin newMargin = new YLMargin();
        newMargin.top = withDensity(this.top, density);
        newMargin.left = withDensity(this.left, density);
        newMargin.bottom = withDensity(this.bottom, density);
        newMargin.right = withDensity(this.right, density);
        return newMargin;
    }

    /**
     * Only positive values are scaled, and the product is truncated toward zero: 5 at density 1.5
     * gives 7. Zero and negative values pass through unchanged.
     */
    private
    int withDensity(final int src, final float density) {
        if (src > 0) {
            return (int) ((float) src * density);
        }
        return src;
    }

}
