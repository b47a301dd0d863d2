/*
 * Captures touch input from an Android View. The OnTouchListener returned by getTouchListener
 * queues a copy of every MotionEvent in eventQueue for later processing, forwards the live event
 * to an optional Listener, and reports the event as consumed. Five Finger objects hold per-pointer
 * state whose points start at (-1, -1). toContentPoint maps view coordinates into content
 * coordinates using scaleX, scaleY and contentRect.
 */
package jp.pellavo.view.input;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.ConcurrentLinkedQueue;

public class NGLTouch {

	/**
	 * Per-pointer state, read and written through static accessors that take the Finger as an
	 * argument.
	 */
	public static final class Finger {
		private ConcurrentLinkedQueue<Point> pendingEvents;
		private int flags = 0;
		private boolean pressed = false;
		private Point lastPoint = new Point(-1, -1);
		private Point startPoint = new Point(-1, -1);
		private Point prevPoint = new Point(-1, -1);
		public Point currentPoint = new Point(-1, -1);

		public static void setFlags(Finger finger, int flags) {
			finger.flags = flags;
		}

		public static int getFlags(Finger finger) {
			return finger.flags;
		}

		public static ConcurrentLinkedQueue<Point> getPendingEvents(Finger finger) {
			return finger.pendingEvents;
		}

		public static void setPressed(Finger finger, boolean pressed) {
			finger.pressed = pressed;
		}

		public static Point getLastPoint(Finger finger) {
			return finger.lastPoint;
		}

		public static Point getPrevPoint(Finger finger) {
			return finger.prevPoint;
		}

		public static Point getStartPoint(Finger finger) {
			return finger.startPoint;
		}

		public static Point getCurrentPoint(Finger finger) {
			return finger.currentPoint;
		}
	}

	public final ConcurrentLinkedQueue<MotionEvent> eventQueue = new ConcurrentLinkedQueue<MotionEvent>();
	/**
	 * Built in a field initializer, so its touch field refers to this instance.
	 */
	protected OnTouchListener touchListener = new OnTouchListener(this);
	/**
	 * Five pointer slots, each filled with a new Finger by the constructor.
	 */
	public final Finger[] fingers = new Finger[5];

	public interface Listener {
		void onTouchEvent(MotionEvent event);
	}

	/**
	 * Multipliers applied to raw view coordinates before contentRect's origin is subtracted.
	 */
	public float scaleX = 1.0f, scaleY = 1.0f;
	public Rect contentRect;	// コンテンツの描画領域
	protected Listener listener;

	public NGLTouch() {

		// initialize all pointers
		for (int i = 0; i < fingers.length; i++) {
			fingers[i] = new Finger();
		}
	}

	/*
	 * Viewに対するタッチ座標をContentに対するタッチ座標に寄せる
	 */
	public final void toContentPoint(Point out, float screen_x, float screen_y) {
		// E.g. view point (100, 50) with scale 2 and contentRect at (20, 10) gives (200, 100) and
		// then (180, 90); without a contentRect only the scaling applies.
		int x = (int) (screen_x * scaleX);
		int y = (int) (screen_y * scaleY);
		out.set(x, y);

		if (contentRect != null) {
			out.offset(-contentRect.left, -contentRect.top);
		}
	}

	public final OnTouchListener getTouchListener() {
		return touchListener;
	}

	public class OnTouchListener implements android.view.View.OnTouchListener {

		private NGLTouch touch;

		private OnTouchListener(NGLTouch touch) {
			this.touch = touch;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			synchronized (eventQueue) {
				// obtain makes a copy because the framework may reuse the original event after
				// onTouch returns.
				eventQueue.add(MotionEvent.obtain(event));
			}

			if (touch.listener != null) {
				touch.listener.onTouchEvent(event);
			}

			// Returning true claims the gesture, so the View keeps delivering the rest of the same
			// touch to this listener.
			return true;
		}

	}

	public final void setListener(Listener listener) {
		this.listener = listener;
	}
	
}
