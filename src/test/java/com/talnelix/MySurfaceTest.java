/*
 * Checks that the surface follows fingers by pointer id rather than by position in the event.
 * Fingers with ids 5 and 7 go down, then the first one lifts. The renderer must then treat the
 * finger still down, at x 200, as its first finger and show no second finger active.
 */
package com.talnelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MySurfaceTest {
    @Test
    public void liftingTheFirstOfTwoFingersKeepsTheSecondWhenIdsAreNotIndices() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MySurface surface = new MySurface(activity, new SurfaceView(activity), 2);
        surface.onTouchEvent(event(MotionEvent.ACTION_DOWN, new int[] {5}, new float[] {10}));
        // Index 1 is shifted into the action's index bits, marking the second pointer as the one
        // going down. The up event below carries index 0, so the first finger lifts.
        surface.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new int[] {5, 7}, new float[] {10, 200}));
        surface.onTouchEvent(event(MotionEvent.ACTION_POINTER_UP, new int[] {5, 7}, new float[] {10, 200}));

        assertFalse(surface.mRenderer.f1active);
        assertEquals(200, surface.mRenderer.f0touchX);
    }

    private static MotionEvent event(int action, int[] ids, float[] xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = xs[i];
        }
        // The event has both x and y taken from xs, times of 0, a precision of 1 and all other
        // fields 0.
        return MotionEvent.obtain(0, 0, action, ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
