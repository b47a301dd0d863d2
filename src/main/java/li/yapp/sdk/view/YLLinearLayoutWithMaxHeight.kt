/*
 * A LinearLayout that caps its measured height at maxHeight by rewriting the height MeasureSpec
 * before LinearLayout does its own measuring.
 */
package li.yapp.sdk.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

class YLLinearLayoutWithMaxHeight(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    // Upper bound for the measured height; 0 or less leaves the height unbounded.
    var maxHeight = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (maxHeight > 0) {
            val height = View.MeasureSpec.getSize(heightMeasureSpec)
            val mode = View.MeasureSpec.getMode(heightMeasureSpec)
            when (mode) {
                // With no parent constraint, the cap becomes an AT_MOST limit. For example,
                // maxHeight 300 gives AT_MOST 300, so content that wants 500 is measured at no
                // more than 300.
                View.MeasureSpec.UNSPECIFIED -> {
                    val maxHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                        maxHeight, View.MeasureSpec.AT_MOST
                    )
                    super.onMeasure(widthMeasureSpec, maxHeightMeasureSpec)
                }
                // AT_MOST keeps its mode and takes the smaller of the parent limit and maxHeight.
                View.MeasureSpec.AT_MOST -> {
                    val maxHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                        Math.min(height, maxHeight), View.MeasureSpec.AT_MOST
                    )
                    super.onMeasure(widthMeasureSpec, maxHeightMeasureSpec)
                }
                // EXACTLY keeps its mode but shrinks the size. A parent size of 400 with maxHeight
                // 300 yields EXACTLY 300, while a parent size of 200 stays 200.
                View.MeasureSpec.EXACTLY -> {
                    val maxHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                        Math.min(height, maxHeight), View.MeasureSpec.EXACTLY
                    )
                    super.onMeasure(widthMeasureSpec, maxHeightMeasureSpec)
                }
                else -> super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
