/*
 * Connects an Android View to the render loop through an NGLTouch. The touch's listener is
 * installed on the view, raw events go straight to the current process's onTouchEvent, and queued
 * events are replayed into per-finger state once per frame in onUpdate, before the process's
 * update runs. Each queued MotionEvent is read for the pointers it affects, its historical and
 * current positions are converted into content points, and then it is recycled and removed from
 * the queue.
 */
package jp.pellavo.render;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import java.util.Iterator;

import jp.pellavo.view.input.NGLTouch;

/**
 * Renderer for standard android View.
 */
public abstract class NGLRenderView extends NGLRender {

    private class TouchListener implements NGLTouch.Listener {
        @Override
        public final void onTouchEvent(MotionEvent event) {
            // Reading process once means the null check and the call see the same object even if
            // the loop switches processes in between.
            NGLRenderProcess process = NGLRenderView.this.process;
            if(process == null) {
                return;
            }
            process.onTouchEvent(event);
        }
    }

    public View view;
    NGLTouch touch = new NGLTouch();
    
    protected NGLRenderView(String name,View view){
        // The view must be non-null here because its context is read before attachView's null
        // check; attachView also runs before any subclass field initializers.
        super(name,view.getContext());
        this.touch.setListener(new TouchListener());
        attachView(view);
    }

    public void attachView(View view){
        this.view = view;
        // With a null view nothing is attached, and the listener stays on any previously attached
        // view.
        if(this.view == null) {
            return;
        }
        
        this.view.setOnTouchListener(this.touch.getTouchListener());
    }

    @Override
    public final NGLTouch getTouch(){
        return touch;
    }

    @Override
    protected final void onUpdate(){
        NGLTouch t = touch;
        
        // A finger's flags are bits: 1 pressed, 2 dragged, 4 released. Clearing them every frame
        // keeps them to this frame's events.
        for(NGLTouch.Finger finger : t.fingers) {
            NGLTouch.Finger.setFlags(finger, 0);
        }

        for(Iterator<MotionEvent> it = t.eventQueue.iterator();it.hasNext();) {
            MotionEvent event = it.next();
            Point current;
            
            // ACTION_MOVE reports every pointer, so indexes 0 to getPointerCount()-1 are visited;
            // other actions affect only getActionIndex, so a POINTER_DOWN at index 1 visits only
            // index 1.
            final boolean isMove = event.getActionMasked() == MotionEvent.ACTION_MOVE;
            final int firstIndex = isMove ? 0 : event.getActionIndex();
            final int endIndex = isMove ? event.getPointerCount() : firstIndex + 1;
            for(int pointerIndex = firstIndex; pointerIndex < endIndex; pointerIndex++) {
            final int pointerId = event.getPointerId(pointerIndex);
            // Fingers are looked up by pointer id, not index, so each id must be below
            // fingers.length.
            final NGLTouch.Finger finger = t.fingers[pointerId];
            
            switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // A new press clears the finger's pending points, so they hold only the current
                // stroke.
                if(NGLTouch.Finger.getPendingEvents(finger) != null){
                    NGLTouch.Finger.getPendingEvents(finger).clear();
                }
                // pressed flag
                NGLTouch.Finger.setFlags(finger,
                        NGLTouch.Finger.getFlags(finger) | 1);
                NGLTouch.Finger.setPressed(finger, true);
                // current is the finger point chosen by action (last, previous or start); it is
                // passed to toContentPoint with each position, and its final coordinates are
                // copied into the current point.
                current = NGLTouch.Finger.getLastPoint(finger);
                break;
            case MotionEvent.ACTION_MOVE:
                // dragged flag
                NGLTouch.Finger.setFlags(finger,
                        NGLTouch.Finger.getFlags(finger) | 2);
                current = NGLTouch.Finger.getPrevPoint(finger);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_POINTER_UP:
            default:
                // released flag
                NGLTouch.Finger.setFlags(finger,
                        NGLTouch.Finger.getFlags(finger) | 4);
                NGLTouch.Finger.setPressed(finger, false);
                current = NGLTouch.Finger.getStartPoint(finger);
                break;
            }

            int historySize = event.getHistorySize();
            // History samples are added before the latest position so pending points stay in time
            // order, each one copied because current is reused.
            for(int i=0;i<historySize;i++){
                float hX = event.getHistoricalX(pointerIndex,i);
                float hY = event.getHistoricalY(pointerIndex,i);
                t.toContentPoint(current,hX,hY);
                if(NGLTouch.Finger.getPendingEvents(finger) != null) {
                    NGLTouch.Finger.getPendingEvents(finger).add(
                            new Point(current.x,current.y));
                }
            }
            
            float x = event.getX(pointerIndex);
            float y = event.getY(pointerIndex);
            t.toContentPoint(current,x,y);
            if(NGLTouch.Finger.getPendingEvents(finger) != null) {
                NGLTouch.Finger.getPendingEvents(finger).add(
                        new Point(current.x,current.y));
            }
            NGLTouch.Finger.getCurrentPoint(finger).set(current.x,current.y);
            }

            // The queue owns its events, so each is recycled and removed after reading and must
            // not be used afterwards.
            event.recycle();
            it.remove();
        }
        // The process's update runs only after the touch state reflects this frame's events.
        super.onUpdate();
    }
}
