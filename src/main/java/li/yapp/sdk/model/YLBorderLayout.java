/*
 * A FrameLayout that paints an optional background image fetched with Glide, plus a border of
 * configurable colour and per-side width around its children. setBorder and setCSSBorder store the
 * widths, pad the children inward by the same amounts and recompute the inner rectangle, which
 * onSizeChanged also derives. onDraw draws the background drawable and then composites the
 * border-colour and inner-rectangle layers. The image loads asynchronously,
 * createBackgroundDrawable sizes it to the view width, and onDraw starts a load whenever no
 * drawable exists.
 */
package li.yapp.sdk.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.util.YLStringUtil;

public class YLBorderLayout extends FrameLayout {

    private static final String TAG = "YLBorderLayout";
    Paint mMaskedPaint;
    /**
     * Filled over the inner rectangle with DST_OUT, whose result depends only on the source alpha,
     * so the opaque white set in updateBorder clears fully wherever it is composited.
     */
    Paint mCropPaint;
    Paint mCopyPaint;
    Rect mBounds;
    RectF mBoundsF;
    Rect mBoundsCrop;
    RectF mBoundsCropF;

    /**
     * Border widths in pixels, one per side, also applied as padding.
     */
    int borderColor = 0;
    int borderTop = 0;
    int borderBottom = 0;
    int borderRight = 0;
    int borderLeft = 0;

    String backgroundImageUrl;

    Context context;
    BitmapDrawable backgroundBitmapDrawable = null;
    /**
     * Default true: the image is scaled to the view width and tiled in both directions.
     */
    boolean isRepeatBackgroundImage = true;

    public YLBorderLayout(Context context) {
        super(context);
        init();
        updateBorder();
    }

    public YLBorderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        updateBorder();
    }

    /**
     * setWillNotDraw(false) is needed because a FrameLayout otherwise skips onDraw, which draws
     * the border.
     */
    private void init() {
        mMaskedPaint = new Paint();
        mCropPaint = new Paint();
        mCropPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        mCopyPaint = new Paint();
        this.setWillNotDraw(false);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Rebuilds both rectangles for the new size and reloads the background scaled to the new
        // width.
        synchronized (this) {
            mBounds = new Rect(0, 0, w, h);
            mBoundsF = new RectF(mBounds);
            // setBorder also computes the inner rectangle, for borders set after layout.
            mBoundsCrop = new Rect(borderLeft, borderTop, w - borderRight, h - borderBottom);
            mBoundsCropF = new RectF(mBoundsCrop);
            updateBackgroundBitmapDrawable(mBounds);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // set background image
        if (backgroundBitmapDrawable == null) {
            // With no drawable yet, a load starts and this frame draws no background; the Glide
            // callback calls postInvalidate to redraw. Before the first layout mBounds is null, so
            // that load ends with no drawable.
            updateBackgroundBitmapDrawable(mBounds);
        } else {
            canvas.save();
            backgroundBitmapDrawable.draw(canvas);
            canvas.restore();
        }

        // Three nested layers: the whole view with mCopyPaint, the inner rectangle filled through
        // the DST_OUT paint, and the whole view filled with the border colour. super.onDraw draws
        // into the top layer, and restoreToCount composites all three back onto the canvas at
        // once.
        int saveCount = canvas.saveLayer(mBoundsF, mCopyPaint, 12);

        canvas.saveLayer(mBoundsCropF, mCropPaint, 0);
        canvas.drawPaint(mCropPaint);

        canvas.saveLayer(mBoundsF, mMaskedPaint, 0);
        canvas.drawPaint(mMaskedPaint);

        super.onDraw(canvas);

        canvas.restoreToCount(saveCount);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropping the drawable makes the next onDraw load the image again.
        backgroundBitmapDrawable = null;
    }

    public void setBorderColor(int color) {
        borderColor = color;
        updateBorder();
    }

    /**
     * Null or empty input is ignored; the converted array, scaled by density, is passed on in the
     * order left, top, right, bottom.
     */
    public void setCSSBorder(String border, float density) {
        if (border == null || border.isEmpty()) {
            return;
        }
        int positions[] = YLStringUtil.cssPositionToAndroidPosition(border, density);

        setBorder(positions[0], positions[1], positions[2], positions[3]);
    }

    /**
     * Padding keeps children inside the border. Once the size is known the inner rectangle is
     * rebuilt here: a 100×50 view with left 2, top 3, right 4, bottom 5 gives (2, 3, 96, 45).
     */
    public void setBorder(int left, int top, int right, int bottom) {
        borderTop = top;
        borderBottom = bottom;
        borderLeft = left;
        borderRight = right;
        setPadding(left, top, right, bottom);
        updateBorder();
        synchronized (this) {
            if (mBounds != null) {
                mBoundsCrop = new Rect(left, top, mBounds.width() - right, mBounds.height() - bottom);
                mBoundsCropF = new RectF(mBoundsCrop);
            }
        }
    }

    private void updateBorder() {
        mCropPaint.setColor(Color.parseColor("#FFFFFFFF"));
        mMaskedPaint.setColor(borderColor);

    }


    /*
        Overlayのimageを繰り返す
     */
    public void setRepeatBackgroundImage(Context context, String imageUrl) {
        // Stores the context and URL, then loads at once; if the view has no size yet, the
        // drawable stays null until onSizeChanged or onDraw loads again.
        this.context = context;
        backgroundImageUrl = imageUrl;
        updateBackgroundBitmapDrawable(mBounds);
    }

    /*
        Overlayのimageを繰り返す
     */
    public void updateBackgroundBitmapDrawable(final Rect bounds) {
        if (context == null || backgroundImageUrl == null) {
            return;
        }
        final String imageUrl = backgroundImageUrl;
        GlideApp
                .with(this.context)
                .asBitmap()
                .load(imageUrl)
                .dontTransform()
                .dontAnimate()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // A load for a URL that has since been cleared or replaced is dropped.
                        if (!imageUrl.equals(backgroundImageUrl)) {
                            return;
                        }
                        createBackgroundDrawable(resource, bounds);
                        YLBorderLayout.this.postInvalidate();
                    }
                });
    }

    /**
     * Width follows the bounds and height keeps the aspect ratio: a 200×100 image in 400-wide
     * bounds becomes 400×200. Invalid input clears the drawable rather than keeping an old one.
     */
    private synchronized void createBackgroundDrawable(Bitmap bmp, Rect bounds) {
        if (bmp == null || bmp.isRecycled() || bounds == null || bounds.width() == 0) {
            backgroundBitmapDrawable = null;
            return;
        }
        BitmapDrawable bmpDrawable = null;
        int bitmapWidth = bmp.getWidth();
        int bitmapHeight = bmp.getHeight();
        int boundsWidth = bounds.width();
        // At least 1 high, so a very wide, short image still makes a bitmap.
        int adaptedBitmapHeight = Math.max(1, bitmapHeight * boundsWidth / bitmapWidth);
        if (isRepeatBackgroundImage) {
            Bitmap bitmap = Bitmap.createScaledBitmap(bmp, boundsWidth, adaptedBitmapHeight, false);
            bmpDrawable = new BitmapDrawable(context.getResources(), bitmap);
            bmpDrawable.setBounds(bounds);
            bmpDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        } else {
            // Not repeating: the image is drawn once, stretched into a rectangle at the top left
            // with the scaled size.
            Bitmap bitmap = Bitmap.createBitmap(bmp);
            bmpDrawable = new BitmapDrawable(context.getResources(), bitmap);
            bmpDrawable.setBounds(new Rect(0, 0, boundsWidth, adaptedBitmapHeight));
        }
        backgroundBitmapDrawable = bmpDrawable;
    }

    /**
     * Clearing the URL also makes any load still in flight drop its result.
     */
    public void clearRepeatBackgroundImage() {
        backgroundImageUrl = null;
        backgroundBitmapDrawable = null;
    }

    /**
     * Takes effect only the next time the drawable is built.
     */
    public void setRepeatBackgroundImage(boolean isRepeatBackgroundImage) {
        this.isRepeatBackgroundImage = isRepeatBackgroundImage;
    }
}
