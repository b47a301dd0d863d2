/*
 * Draws frames into a SurfaceView's holder: surfaceCreated starts the render loop,
 * surfaceDestroyed pauses it, and surfaceChanged recomputes the surface size and content offset.
 * updateSurfaceSize picks a logical area from resolution, scales the view size by scaleMode, fixes
 * the holder size, places the area by gravity, and then copies the offset and scales into graphics
 * and touch. render locks only that offset rectangle, runs onUpdate and onDraw against it, and
 * posts the canvas.
 */
package jp.pellavo.render;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import jp.pellavo.ui.NGLGraphics;
import jp.pellavo.util.NGLRect;
import jp.pellavo.view.input.NGLTouch;

/*
 * Extend class for surfaceView.
 * When you use NGL as surfaceView,this class is usable.
 */
public class NGLRenderSurfaceView
    extends NGLRenderView
    implements SurfaceHolder.Callback {

    /*
     * This is a flag of scale mode.
     */
    public Scale scaleMode = Scale.FIT;
    public enum Scale{
        NONE, // no scale.
        FIT, // fit to display without keeping aspect ratio.
        SCALE; // fit to display keeping aspect ratio.       
    }

    /*
     * This is a flag of resolution.
     */
    public Resolution resolution = Resolution.VGA;
    public enum Resolution {
        NONE, // uses the surface size.
        QVGA, // 240 X 320
        HVGA, // 320 X 480
        VGA, // 480 X 640
        WVGA //480 X 800
    }

    private int gravity = (NGLGraphics.CENTER_HORIZONTAL | NGLGraphics.CENTER_VERTICAL);

    private SurfaceHolder holder;
    private Rect surfaceRect = new Rect();
    private float scaleX;
    private float scaleY;

    public NGLRenderSurfaceView(String name, SurfaceView view){
        super(name,view);
    }

    @Override
    public final void attachView(View view) {
        super.attachView(view);
        // This runs from the superclass constructor, so the view must be a SurfaceView; holder has
        // no initializer, so the value set here survives the subclass's field initialization.
        holder = ((SurfaceView)this.view).getHolder();
        holder.addCallback(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        updateSurfaceSize(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The flag is not followed by a notify; the loop sees it at the top of its next iteration
        // and waits until start() clears it.
        paused = true;
    }

    @Override
    protected final NGLGraphics createGraphics() {
        return new NGLGraphics();
    }

    @Override
    protected final void render(){
        Canvas canvas = null;
        // The offset set by updateSurfaceSize is both the locked area and the clip, so drawing
        // outside the content rectangle is dropped.
        Rect rect = graphics.offset.toRect();
        surfaceRect.set(rect);
        
        canvas = holder.lockCanvas(surfaceRect);
        // When no canvas is available the whole frame is skipped, including onUpdate, so queued
        // touch events wait for the next frame.
        if(canvas == null){
            return;
        }
        graphics.canvas = canvas;
        graphics.canvas.clipRect(rect);
        
        onUpdate();
        onDraw();
        holder.unlockCanvasAndPost(canvas);
    }

    private synchronized void updateSurfaceSize(int w, int h) {
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();
        int[] areaSize = new int[2];

        switch(resolution){
            case QVGA:
                areaSize[0] = 240;
                areaSize[1] = 320;
                break;
            case HVGA:
                areaSize[0] = 320;
                areaSize[1] = 480;
                break;
            case VGA:
                areaSize[0] = 480;
                areaSize[1] = 640;
                break;
            case WVGA:
                areaSize[0] = 480;
                areaSize[1] = 800;
                break;
            case NONE:
                areaSize[0] = w;
                areaSize[1] = h;
                break;
        }

        // Choose array indexes by view orientation.
        boolean portrait = (viewWidth < viewHeight) ? true : false;
        int hIndex = 0;
        int vIndex = 1;
        if(portrait) {
            hIndex = 1;
            vIndex = 0;
        }
        
        // Fix surface size.
        switch(scaleMode) {
            case NONE:
                scaleX = 1.0f;
                scaleY = 1.0f;
                break;
            case FIT:
                scaleX = (float)areaSize[vIndex]/(float)viewWidth;
                scaleY = (float)areaSize[hIndex]/(float)viewHeight;
                break;
            case SCALE:
                // Example: with VGA, a 960x1920 portrait view gives csX = 0.5*640 = 320, which is
                // below 480, so scaleX = 2*480/1920 = 0.5 and the surface becomes 480x960.
                float csX = (float)viewWidth/(float)viewHeight
                             * areaSize[hIndex];
                if(csX < areaSize[vIndex]) {
                    scaleX = (float)viewHeight/(float)viewWidth
                            * areaSize[vIndex]/(float)viewHeight;
                }else{ //csX >= areaSize[vIndex].
                    scaleX = csX/(float)viewWidth;
                }
                scaleY = scaleX;
                break;
        }
        int scaledWidth = (int)(viewWidth * scaleX);
        int scaledHeight = (int)(viewHeight * scaleY);
        holder.setFixedSize(scaledWidth, scaledHeight);

        // Fix surface gravity.
        int x, y; // fix point.
        if ((gravity & NGLGraphics.CENTER_HORIZONTAL) == NGLGraphics.CENTER_HORIZONTAL) {
            // Continuing the example, x = (480-480)>>1 = 0 and y = (960-640)>>1 = 160, so the
            // 480x640 area sits centred with 160 pixels above and below.
            x = (scaledWidth - areaSize[vIndex]) >> 1;
        } else if ((gravity & NGLGraphics.RIGHT) == NGLGraphics.RIGHT) {
            x = scaledWidth - areaSize[vIndex];
        } else {
            x = 0;
        }
        if ((gravity & NGLGraphics.CENTER_VERTICAL) == NGLGraphics.CENTER_VERTICAL) {
            y = (scaledHeight - areaSize[hIndex]) >> 1;
        } else if ((gravity & NGLGraphics.BOTTOM) == NGLGraphics.BOTTOM) {
            y = scaledHeight - (areaSize[hIndex]);
        } else {
            y = 0;
        }

        // Clamp negative offsets to 0.
        x = (x < 0) ? 0 : x;
        y = (y < 0) ? 0 : y;

        NGLGraphics g = graphics;
        // A new NGLRect replaces the old offset, which render reads on the next frame.
        g.offset = new NGLRect(x, y, areaSize[vIndex], areaSize[hIndex]);
        System.out.println("rect " + g.offset.toRect().toString());

        // Touch data set.
        NGLTouch t = touch;
        // Touch gets the same scales and content rectangle as the surface, so touch positions are
        // converted with the same mapping the drawing uses.
        t.scaleX = scaleX;
        t.scaleY = scaleY;
        t.contentRect = g.offset.toRect();
    } 
}
