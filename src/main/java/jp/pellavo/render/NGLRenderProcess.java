package jp.pellavo.render;

import android.view.MotionEvent;

/**
 * Render process interface.
 * Before NGLGraphics call,you implement process by this interface.
 */
public abstract class NGLRenderProcess {
    protected NGLRender render;
    /**
     * Stays -1 until the render loop switches to this process; update, draw and setNextState are
     * skipped while it is -1.
     */
    protected int state = -1;
    protected int nextState = 0;

    public abstract void initialize();
    public abstract void update();
    public abstract void release();
    public abstract void draw();

    /*
     * If NGLRender is NGLRenderView, touch process is call it.
     */
    public void onTouchEvent(MotionEvent event) {}

    /*
     * Applies the pending next state.
     */
    final void syncState(){
        // Called once per frame before rendering, so a state requested during a frame takes effect
        // before the next frame's update and draw.
        if(state != nextState){
            state = nextState;
        }
    }

    /**
     * It change scene process next state.
     * If state is -1,change any states is ignored.
     * 
     * @param nextState the next state.
     */
    public final void setNextState(int nextState){
        // On first use initialize() runs while state is still -1, so calls made from it are
        // ignored.
        if(state == -1) {
            return;
        } else {
            this.nextState = nextState;
        }
    }

    /**
     * Get scene process state.
     * 
     * @return this process state.
     */
    public final int getState() {
        return state;
    }

    public final NGLRender getRender() {
        return render;
    }
}
