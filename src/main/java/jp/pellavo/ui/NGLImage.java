/*
 * Wraps an Android Bitmap with a lazily created Canvas so other images can be drawn into it. scale
 * and scaleToSize each allocate a new bitmap of the target size and paint the source onto it
 * through an NGLGraphics bound to the new image's canvas. getCanvas swaps an immutable bitmap for
 * a mutable copy before making the canvas. recycle releases the bitmap, after which size queries
 * throw.
 */
package jp.pellavo.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import jp.pellavo.lang.NGLException;
import jp.pellavo.util.NGLRect;
import jp.pellavo.util.NGLSize;

public class NGLImage extends NGLResourceObject {
	
	/**
	 * How scaleToSize places the source: None unscaled at the corner, Inside whole and centered,
	 * Crop width-matched and centered, Fit stretched to the target.
	 */
	public enum Scale {
		None,
		Inside,
		Crop,
		Fit,
	}

	public Bitmap bitmap;
	private Canvas canvas;

	/**
	 * Creates a blank bitmap of the given size and config; the bitmap constructor then attaches a
	 * canvas to it.
	 */
	private NGLImage(int width, int height, Bitmap.Config config) {
		this(Bitmap.createBitmap(width, height, config));
	}

	/**
	 * The returned image may hold a mutable copy rather than the bitmap passed in, because
	 * construction calls getCanvas.
	 */
	public static NGLImage fromBitmap(Bitmap bitmap) {
		return new NGLImage(bitmap);
	}

	public static NGLImage scale(NGLImage image, float f) {
		Bitmap sourceBitmap = image.bitmap;
		// Sizes are truncated, e.g. 101x51 at 0.5 becomes 50x25.
		int width = (int)(sourceBitmap.getWidth() * f), height = (int)(sourceBitmap.getHeight() * f);
		NGLImage image_ = new NGLImage(width, height, sourceBitmap.getConfig());
		image_.createGraphics().drawImageScaled(image, 0, 0, f);
		return image_;
	}

	public static NGLImage scaleToSize(NGLImage image, NGLSize size, Scale scale) {
		NGLImage image_ = new NGLImage(size.width, size.height, image.bitmap.getConfig());

		switch (scale) {
			case Fit:
				image_.createGraphics().drawImage(image, new NGLRect(0, 0, size.width, size.height));
				break;
			case Crop: {
				// Crop matches the target width only; the height follows the aspect ratio and may
				// overflow, with the excess cut off at the bitmap edges, e.g. 100x300 into 200x200
				// gives ratio 2, dh 600 and y = (200 - 600) >> 1 = -200.
				float ratio = size.width / (float) image.getWidth();
				float dheight = image.getHeight() * ratio;
				int dw = (int) (image.getWidth() * ratio);
				int dh = (int) (image.getHeight() * ratio);
				// Subtraction binds tighter than >>, so each offset is half the leftover space.
				image_.createGraphics().drawImageScaled(image, size.width - dw >> 1, size.height - dh >> 1, ratio);
			}
			break;
			case Inside: {
				float ratio1 = size.width / (float) image.getWidth();
				float ratio2 = size.height / (float) image.getHeight();
				float ratio = ratio1;
				// The width ratio is kept unless it makes the height overflow while the height
				// ratio keeps the width inside, e.g. 100x200 into 100x100: ratio1 1 gives height
				// 200 and ratio2 0.5 gives width 50, so ratio 0.5 draws 50x100 at (25, 0).
				if (image.getHeight() * ratio > size.height && !(image.getWidth() * ratio2 > size.width)) ratio = ratio2;
				int dw = (int) (image.getWidth() * ratio);
				int dh = (int) (image.getHeight() * ratio);
				image_.createGraphics().drawImageScaled(image, size.width - dw >> 1, size.height - dh >> 1, ratio);
			}
			break;
			case None:
				// Draws at (0, 0) at natural size; anything beyond the target size is clipped.
				image_.createGraphics().drawImageAt(image);
				break;
			default:
				return null;
		}
		return image_;
	}

	private NGLImage(Bitmap bitmap) {
		this.bitmap = bitmap;
		// Building the canvas here means an immutable source bitmap is copied at construction.
		canvas = getCanvas();
	}

	@Override
	public final void recycle() {
		super.recycle();
		// A missing or already released bitmap is left alone, so the bitmap is recycled at most
		// once.
		if (bitmap == null) return;
		if (bitmap.isRecycled()) return;
		bitmap.recycle();
		bitmap = null;
		canvas = null;
	}

	public final int getWidth() {
		if (bitmap == null) {
			throw new NGLException("no bitmap");
		}
		return bitmap.getWidth();
	}

	public final int getHeight() {
		if (bitmap == null) {
			throw new NGLException("no bitmap");
		}
		return bitmap.getHeight();
	}

	public final Canvas getCanvas() {
		// Created once and cached; returns null when the bitmap has been released.
		if (canvas == null) {
			if (bitmap == null) return null;
			if (!bitmap.isMutable()) {	// ImmutableなBitmapの場合はコピーする
				bitmap = bitmap.copy(bitmap.getConfig(), true);
			}
			canvas = new Canvas(bitmap);
		}
		return canvas;
	}

	private NGLGraphics createGraphics() {
		return new NGLGraphics(this);
	}
}
