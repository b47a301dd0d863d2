/*
 * Draws NGLImage bitmaps onto a Canvas, shifting every destination by offset.origin. The NGLImage
 * constructor borrows that image's own canvas, so drawing writes into the image, while the
 * no-argument constructor leaves canvas null until a caller assigns it. drawImage and
 * drawImageScaled both build a source rectangle covering the whole image and go through
 * drawImageInRect. drawImageInCircle instead masks the image through a static offscreen bitmap
 * shared by all instances before copying the result out.
 */
package jp.pellavo.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import jp.pellavo.util.NGLRect;

public class NGLGraphics {

	public static int MODE_NONE = 0;
	public static int MODE_DEFAULT = MODE_NONE;
	public static int MODE_FILL = 1;
	public static int MODE_STROKE = 3;
	public static int SAMPLE_COUNT = 4;
	public static int TEXT_SIZE = 12;

	// gravity flags
	public static final int CENTER_HORIZONTAL = 1;
	/**
	 * Together with CENTER_HORIZONTAL these are distinct bits 1, 2, 4 and 8, so they can be
	 * combined with OR.
	 */
	public static final int RIGHT = 2;
	public static final int CENTER_VERTICAL = 4;
	public static final int BOTTOM = 8;
	
	/**
	 * Shared by every instance for bitmap drawing; the static block below sets anti-aliasing and
	 * fill style once.
	 */
	private static Paint imagePaint = new Paint();
	private Paint textPaint = new Paint();
	private Paint paint = new Paint();
	public Canvas canvas;
	public NGLRect offset = new NGLRect();

	/**
	 * Reused across calls and instances by drawImageInCircle; it is replaced only when too small
	 * for the image being drawn and is never shrunk.
	 */
	private static Bitmap offscreenBitmap;
	private static Canvas offscreenCanvas;

	static {
		imagePaint.setAntiAlias(true);
		imagePaint.setStyle(Paint.Style.FILL);
	}

	private Rect[] rects = new Rect[4];
	
	public NGLGraphics() {
		for (int i = 0; i < 4; i++) {
			rects[i] = new Rect();
		}
		initPaints();
	}

	public NGLGraphics(NGLImage img) {
		for (int i = 0; i < 4; i++) {
			rects[i] = new Rect();
		}
		initPaints();
		canvas = img.getCanvas();
	}

	/**
	 * Paints a filled circle at (cx, cy), in image coordinates, onto the cleared offscreen bitmap,
	 * then draws the image with SRC_IN so only pixels inside the circle keep the image; the
	 * image-sized result is then copied to the offset origin.
	 */
	public final void drawImageInCircle(NGLImage img, int cx, int cy, float radius) {
		int dx = 0 + offset.origin.x;
		int dy = 0 + offset.origin.y;
		int dw = img.getWidth();
		int dh = img.getHeight();
		
		Paint p = new Paint();
	    p.setColor(Color.RED);
	    p.setStyle(Paint.Style.FILL);
	    p.setFilterBitmap(true);
	    
	    // A cached bitmap narrower or shorter than the image is recycled and rebuilt at the image
	    // size, e.g. a 64x64 cache with a 100x50 image becomes a new 100x50 bitmap.
	    if (offscreenBitmap != null && (offscreenBitmap.getWidth() < dw || offscreenBitmap.getHeight() < dh)) {
			offscreenBitmap.recycle();
			offscreenBitmap = null;
			offscreenCanvas = null;
		}
		if (offscreenBitmap == null) {
			offscreenBitmap = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888);
			offscreenCanvas = new Canvas(offscreenBitmap);
		}

		// Clearing to transparent stops the previous call's pixels from showing outside the new
		// circle.
		Canvas c = new Canvas(offscreenBitmap);
		c.drawColor(0, PorterDuff.Mode.CLEAR);

	    offscreenCanvas.drawCircle(cx, cy, radius, p);
	    // SRC_IN keeps image pixels only where the destination already has alpha, that is inside
	    // the red circle, whose color the image replaces.
	    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    offscreenCanvas.drawBitmap(img.bitmap, 0, 0, p);
	    
		// Only the top-left dw x dh area is copied, because the shared bitmap may still be larger
		// from an earlier, bigger image.
		canvas.drawBitmap(offscreenBitmap, new Rect(0, 0, dw, dh), new Rect(dx, dy, dx + dw, dy + dh), imagePaint);
	}

	/**
	 * Draws into dstRect shifted by the offset. dstRect itself is left as it is.
	 */
	private void drawImageInRect(NGLImage img, NGLRect srcRect, NGLRect dstRect) {
		Rect dst = dstRect.asRect();
		dst.offset(offset.origin.x, offset.origin.y);
		// The whole source rectangle is stretched into dst, so a different aspect ratio distorts
		// the image.
		canvas.drawBitmap(img.bitmap, srcRect.asRect(), dst, imagePaint);
	}

	public final void drawImage(NGLImage img, NGLRect dstRect) {
		// With the source covering the whole image, the image is scaled to fill dstRect.
		drawImageInRect(img, new NGLRect(0, 0, img.getWidth(), img.getHeight()), dstRect);
	}

	public final void drawImageAt(NGLImage img) {
		int dx = 0 + offset.origin.x;
		int dy = 0 + offset.origin.y;
		// Draws at natural size with the top-left corner at the offset origin.
		canvas.drawBitmap(img.bitmap, dx, dy, imagePaint);
	}

	private void initPaints() {

		textPaint.setAntiAlias(true);
		textPaint.setTextSize(12.0f);
		textPaint.setColor(Color.WHITE);
		textPaint.setAlpha(-1);
		textPaint.setStrokeCap(Paint.Cap.ROUND);
		textPaint.setStrokeJoin(Paint.Join.ROUND);
	}

	/**
	 * Scales from the top-left corner with the destination size truncated to int, e.g. a 100x50
	 * image at scale 1.5 and (10, 20) fills 150x75 starting at (10, 20) plus the offset.
	 */
	public final void drawImageScaled(NGLImage img, int dx, int dy, float scale) {
		int width = img.getWidth(), height = img.getHeight();
		drawImageInRect(img, new NGLRect(0, 0, width, height), new NGLRect(dx, dy, (int) (width * scale), (int) (height * scale)));
	}

}
