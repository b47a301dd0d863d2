/*
 * Custom view that draws one filled rounded rectangle, used as a sliding highlight behind a tab
 * menu. Callers set its horizontal offset, width, margins, corner radius and color. onDraw shrinks
 * the strip by the margins and, when the strip runs past the right edge, draws the overflow again
 * from the left edge.
 */
package li.yapp.sdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class YLTabMenuSelecterView extends View {

    /**
     * The horizontal start and width of the strip in pixels, before the margins are applied.
     */
    private int width = 100;
    private int x = 0;
    private int color;
    /**
     * Stored in the order left, top, right, bottom, and onDraw reads indices 0 to 3, so any array
     * passed in must have at least four entries.
     */
    private int[] margin = new int[4];  // TODO - 専用クラスを作るべきか
    private int radius;
    private Paint paint = new Paint();

    public YLTabMenuSelecterView( Context context ) {
        this( context, null );
    }

    public YLTabMenuSelecterView( Context context, AttributeSet attrs ) {
        this( context, attrs, 0 );
    }

    public YLTabMenuSelecterView( Context context, AttributeSet attrs, int defStyleAttr ) {
        super( context, attrs, defStyleAttr );
        paint.setStyle( Paint.Style.FILL );
        // Until setColor is called, the fill is semi-transparent black.
        paint.setARGB( 0xB0, 0x00, 0x00, 0x00 );
    }

    public void setWidth( int width ) {
        this.width = width;
        invalidate();
    }

    /**
     * An int overload that is separate from View.setX(float); it moves the drawn strip, not the
     * view itself.
     */
    public void setX( int x ) {
        this.x = x;
        invalidate();
    }

    public void setColor( int color ) {
        this.color = color;
        // Splits a packed ARGB int into its channels; for example 0x80FF0000 gives alpha 0x80 and
        // red 0xFF. This does not call invalidate, so the new color appears on the next redraw.
        paint.setARGB( (color >> 24) & 0xFF, (color >> 16) & 0xFF, (color >> 8) & 0xFF, (color >> 0) & 0xFF );
    }
    public int color( ) {
        return this.color;
    }

    public void setMargin ( int top, int right, int bottom, int left ) {
        // Reorders the arguments from top, right, bottom, left into the stored left, top, right,
        // bottom order.
        setMargin( new int[] { left, top, right, bottom } );
    }
    public void setMargin ( int[] margin ) {
        this.margin = margin;
    }

    public void setRadius ( int radius ) {
        this.radius = radius;
    }
    public int radius () {
        return radius;
    }

    @Override
    protected void onDraw( Canvas canvas ) {
        final int h = this.getHeight();
        final int vl = x + margin[0];
        final int vt = margin[1];
        // Example: with x 250, width 100, no margins and a view 300 wide, vr is 350. The check
        // below then draws a second rectangle from -50 to 50, so the visible strip wraps around to
        // the left edge.
        final int vr = (x + width) - margin[2];
        final int vb = h - margin[3];
        canvas.drawRoundRect( new RectF( vl, vt, vr, vb ), (float)radius, (float)radius, paint );
        final int w = this.getWidth();
        // the part that runs past the right edge is drawn again from the left edge
        if ( vr > w ) {
            canvas.drawRoundRect( new RectF( vl - w, vt, vr - w, vb ), (float)radius, (float)radius, paint );
        }
    }
}
