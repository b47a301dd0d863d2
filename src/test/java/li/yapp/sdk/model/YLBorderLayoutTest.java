/*
 * Exercises the border layout's crop bounds and its repeating background image. Each test builds a
 * layout measured and laid out at exactly 100 by 50 pixels. It then either sets borders or points
 * the background at an image served by the local server rule under its asset path. Image tests
 * poll until the bitmap drawable has been set.
 */
package li.yapp.sdk.model;

import static li.yapp.sdk.HostRunner.settle;
import static li.yapp.sdk.HostRunner.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.RectF;
import android.view.View;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import li.yapp.sdk.HostRunner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YLBorderLayoutTest {
    /**
     * Base URL for images in the server's shared asset folder; the port comes from HostRunner so
     * it matches the rule's server.
     */
    private static final String ASSETS = "http://127.0.0.1:" + HostRunner.PORT + "/asset/";

    @Rule
    public final HostRunner.Server server = new HostRunner.Server();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Measuring with exact specs before layout fixes the cell at 100 by 50, the size the borders
     * are cropped against.
     */
    private YLBorderLayout laidOut() {
        YLBorderLayout layout = new YLBorderLayout(app);
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 50);
        return layout;
    }

    @Test
    public void bordersSetAgainOnALaidOutCellCropAtTheirNewWidths() {
        YLBorderLayout cell = laidOut();
        cell.setBorder(1, 2, 3, 4);
        // Trace with left 1, top 2, right 3, bottom 4: the origin moves to (1, 2), the right edge
        // to 100 - 3 = 97 and the bottom to 50 - 4 = 46.
        assertEquals(new RectF(1, 2, 97, 46), cell.mBoundsCropF);
    }

    @Test
    public void aVeryWideShortBackgroundTilesAndOneClearedWhileLoadingStaysAway() throws Exception {
        // Writes a 1000 by 1 pixel PNG into the server's data folder so it can be fetched; the
        // loaded bitmap must keep its height of 1.
        ImageIO.write(new BufferedImage(1000, 1, BufferedImage.TYPE_INT_RGB), "png", new File(server.data, "shared/asset/strip.png"));
        YLBorderLayout strip = laidOut();
        strip.setRepeatBackgroundImage(app, ASSETS + "strip.png");
        waitUntil(() -> strip.backgroundBitmapDrawable != null);
        assertEquals(1, strip.backgroundBitmapDrawable.getBitmap().getHeight());

        YLBorderLayout cleared = laidOut();
        YLBorderLayout shown = laidOut();
        cleared.setRepeatBackgroundImage(app, ASSETS + "photo-1.png");
        shown.setRepeatBackgroundImage(app, ASSETS + "photo-1.png");
        // Clearing right after the request races the load. The second layout loads the same image,
        // so its arrival marks when the first load would have landed, and settle lets pending work
        // run before the cleared layout is checked.
        cleared.clearRepeatBackgroundImage();
        waitUntil(() -> shown.backgroundBitmapDrawable != null);
        settle();
        assertNull(cleared.backgroundBitmapDrawable);
    }
}
