/*
 * Stand-in for the progresswheel view (not served by any registry): a ring that shows a progress
 * of 0 to 360 degrees in the bar colour, drawn at the ball's scale while drawing is enabled.
 */
package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressWheel extends View {
    /** scale of the ring, set from the sound ball's scale */
    public float scale = 1f;
    /** the ring is drawn only while this is true */
    public boolean drawEnabled = false;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    public void setBarColor(int color) {
        barPaint.setColor(color);
        invalidate();
    }

    public void setProgress(int degrees) {
        progress = degrees;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!drawEnabled) return;
        float inset = barPaint.getStrokeWidth();
        float w = getWidth() * scale;
        float h = getHeight() * scale;
        canvas.drawArc(new RectF(inset, inset, w - inset, h - inset), -90, progress, false, barPaint);
    }
}
