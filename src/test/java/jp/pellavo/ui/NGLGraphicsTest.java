/*
 * Checks NGLGraphics drawing with a (10,10) offset through a Canvas that records the destination
 * rectangle of each drawBitmap call instead of drawing.
 */
package jp.pellavo.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.pellavo.util.NGLRect;

@RunWith(RobolectricTestRunner.class)
public class NGLGraphicsTest {

    @Test
    public void drawingAtAnOffsetCoversTheImagesSizeThereAndLeavesTheCallersRectAsItWas() {
        final List<Rect> drawnInto = new ArrayList<>();
        NGLGraphics g = new NGLGraphics();
        g.canvas = new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                // A copy is recorded so that a later change to the same Rect object cannot alter
                // entries already stored.
                drawnInto.add(new Rect(dst));
            }
        };
        g.offset = new NGLRect(10, 10, 20, 20);
        NGLImage image = NGLImage.fromBitmap(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));

        g.drawImageInCircle(image, 10, 10, 100);
        NGLRect place = new NGLRect(0, 0, 5, 5);
        g.drawImage(image, place);
        g.drawImage(image, place);

        // The first draw covers the image's own 20 by 20 size from (10,10). The third draw uses
        // place (0,0,5,5), moves it by the offset to (10,10) and keeps the place's 5 by 5 size.
        // That result holds only if the earlier drawImage did not shift place itself, which the
        // origin check below confirms directly.
        assertEquals(new Rect(10, 10, 30, 30), drawnInto.get(0));
        assertEquals(new Rect(10, 10, 15, 15), drawnInto.get(2));
        assertEquals(0, place.origin.x);
    }
}
