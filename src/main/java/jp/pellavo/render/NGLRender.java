package jp.pellavo.render;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;

import jp.pellavo.core.NGL;
import jp.pellavo.lang.NGLException;
import jp.pellavo.ui.NGLGraphics;
import jp.pellavo.util.NGLLog;
import jp.pellavo.view.input.NGLTouch;

/*
 * @file Renderer of NGL.
 */
public abstract class NGLRender {
    // By static modifier, renders shares a handler of JVM.
    private static Handler handler;

    /*
     * Registry of all renders by name.
     */
    private static HashMap<String,NGLRender> renders
        = new HashMap<String,NGLRender>();

    /*
     * Release all renders.
     */
    public static void destroyAll() {
        // Each loop sees running false and exits after its current frame. Clearing the registry
        // frees every name for reuse.
        for(String key : renders.keySet()) {
            NGLRender render = renders.get(key);
            if(render.process != null) {
                render.process.release();
            }
            synchronized(render.thread) {
                render.running = false;
                render.thread.notify();
            }
        }
        renders.clear();
    }

    private String name;
    NGLRenderProcess process;
    public NGLRenderProcess pendingProcess;
    protected NGLGraphics graphics;
    /**
     * Created with the render but started only by start().
     */
    private Thread thread = new Thread(new Processer());
    private volatile boolean running = true;
    // @default false.
    volatile boolean paused = false;

    // @default every 50ms.(~ 20fps)
    private long frameInterval = 50;
    // @internal for call that interval time.
    private long frameStartTime;
    private long elapsedTime;
    private long averageFrameTime;
    private long sleepTime;

    /**
     * Names must be unique among registered renders. A null name skips the check; because HashMap
     * accepts a null key, a later null-named render replaces the earlier entry.
     */
    private NGLRender(String name){
        if(name != null) {
            boolean isDeclared = (renders.get(name) == null) ? false : true;
            if(isDeclared) {
                throw new NGLException("It already defines.");
            }
        }
        
        this.name = name;
        // Called from the constructor before subclass field initializers run, so overrides must
        // not rely on subclass instance fields.
        this.graphics = createGraphics();
        renders.put(name,this);
        
        if(!hasHandler()){
            // A Handler binds to the Looper of the creating thread. The first render must
            // therefore be built on a Looper thread, normally the main one, for posted tasks to
            // run there.
            handler = new Handler();
        }
    }

    protected NGLRender(String name, Context context){
        this(name);
        NGL.init(context);
        if(!hasHandler()) {
            handler = new Handler();
        }
    }
    
    /**
     * Integer division: 30 fps gives 33 ms per frame. 0 throws ArithmeticException, and anything
     * above 1000 gives 0, so the loop never sleeps.
     */
    public final void setFps(int fps){
        this.frameInterval = 1000/fps;
    }

    public final NGLGraphics getGraphics(){
        return graphics;
    }

    /*
     * Process of Render interval.
     */
    private final class Processer implements Runnable{
        @Override
        public final void run() {
            /*
             * The main loop method.
             * It has five procedure.
             *  1. Check pause state,if paused=true waiting.
             *  2. Switch to the pending process if it changed.
             *  3. Process Sync.
             *  4. Render this Frame.
             *  5. Sleep for your setting frame rate.
             */
            while(running) {
                try {
                    // pause
                    if(paused) {
                        // Blocks until start() clears paused and notifies the thread, or the
                        // render is destroyed.
                        try {
                            synchronized(thread){
                                while(paused && running){
                                    thread.wait();
                                }
                            }
                        } catch (InterruptedException e) {
                            NGLLog.appendStackTrace(e);
                        }
                    }

                    // Switch process.
                    if(process != pendingProcess){
                        // The old process is released and detached before the new one is attached
                        // and initialized. Giving it state 0 enables update, draw and
                        // setNextState.
                        if(process != null){
                            process.release();
                            process.render = null;
                        }
                        process = pendingProcess;
                        process.render = NGLRender.this;
                        process.initialize();
                        process.state = 0;
                    }

                    // Process Sync.
                    if(process != null){
                        process.syncState();
                    }
                    
                    // Render Frames.
                    render();

                    // Wait for interval.
                    sleepTime = frameInterval
                            - (System.currentTimeMillis() - frameStartTime);
                    if(sleepTime > 0) {
                        try {
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException e) {
                            NGLLog.appendStackTrace(e);
                        }
                    }
                    elapsedTime = System.currentTimeMillis() - frameStartTime;
                    if(averageFrameTime == 0){
                        averageFrameTime = elapsedTime;
                    }else{
                        // Each new sample counts half: an average of 40 and a frame of 60 give 50.
                        averageFrameTime = (averageFrameTime + elapsedTime)/2;
                    }
                    frameStartTime = System.currentTimeMillis();
                } catch (Throwable e) {
                    // Any throwable ends the loop for good; the thread cannot be started again.
                    NGLLog.appendStackTrace(e);
                    running = false;
                }
            }
        }
    }

    /*
     * Update process before draw process.
     */
    protected void onUpdate() {
        if(process == null) {
            return;
        }

        // State -1 means the loop has not yet switched to this process.
        if(process.state == -1){
            return;
        }

        process.update();
    }
    
    /*
     * NGLRender starts rendering process.
     */
    public final void start(){
        // NEW starts the thread and WAITING wakes a paused loop; in every state the flag is then
        // cleared under the lock and the loop notified.
        Thread.State state = thread.getState();
        switch(state){
        case NEW:
            thread.start();
            break;
        case WAITING:
            synchronized(thread){
                thread.notify();
            }
            break;
        }
        synchronized(thread){
            paused = false;
            thread.notify();
        }
    }
    
    /*
     * Draw process is render called this.
     */
    protected final void onDraw() {
        if(process == null){
            return;
        }

        if(process.state == -1){
            return;
        }

        process.draw();
    }

    /* 
     * Renders one frame.
     */
    protected abstract void render();

    /**
     * Create NGLGraphics instance.
     * 
     * @return NGLGraphics instance.
     */
    protected abstract NGLGraphics createGraphics();

    /**
     * Returns the NGLTouch instance, or null if touch is unsupported.
     * 
     * @return NGLTouch instance.
     */
    public NGLTouch getTouch() {
        // Returns null here; NGLRenderView overrides this with its touch instance.
        new NGLException("unsupport touch is" + this.getClass().getName());
        return null;
    }

    private static boolean hasHandler(){
        return (handler != null) ? true : false;
    }

    /*
     * Execute irregular runnable task in handler.
     */
    public static void postToMainThread(Runnable task){
        // Tasks posted before any render exists are dropped silently.
        if(handler == null){
            return;
        }
        
        handler.post(task);
    }
}
