package jp.pellavo.util;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * A rectangle as an origin and a size.
 */
public class NGLRect {

	public Point origin = new Point();
	public NGLSize size = new NGLSize(0, 0);

	public NGLRect() {
	}

	public NGLRect(int x, int y, int w, int h) {
		origin.set(x, y);
		size = new NGLSize(w, h);
	}

	/** A new Rect of the same area. */
	public final Rect toRect() {
		return new Rect(origin.x, origin.y, origin.x + size.width, origin.y + size.height);
	}

	/** The same area as a Rect, for a single draw call. */
	public final Rect asRect() {
		return toRect();
	}
}
