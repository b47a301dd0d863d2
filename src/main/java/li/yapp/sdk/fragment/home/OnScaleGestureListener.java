/*
 * Turns the scale factor from a ScaleGestureDetector into two simple callbacks: a scale event
 * above 1.1 calls the pinch-out listener and one below 0.9 calls the pinch-in listener. Either
 * listener may be left unset.
 */
package li.yapp.sdk.fragment.home;

import android.view.ScaleGestureDetector;

public class OnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    private OnPinchOutListener pinchOutListener;
    private OnPinchInListener pinchInListener;

    @Override
    public boolean onScale(ScaleGestureDetector scaleDetector) {
        double scaleFactor = scaleDetector.getScaleFactor();
        // Factors from 0.9 to 1.1 fire neither callback, so small finger jitter is ignored; e.g.
        // 1.05 does nothing and 1.2 calls onPinchOut. The same pinch can fire a callback again on
        // each later scale event that stays past a threshold.
        if(scaleFactor > 1.1d && null != pinchOutListener){
            pinchOutListener.onPinchOut();
        }
        if(scaleFactor < 0.9d && null != pinchInListener){
            pinchInListener.onPinchIn();
        }
        return super.onScale(scaleDetector);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return super.onScaleBegin(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        super.onScaleEnd(detector);
    }

    public void setOnPinchOutListener(OnPinchOutListener pinchOutListener){
        this.pinchOutListener = pinchOutListener;
    }

    public void setOnPinchInListener(OnPinchInListener pinchInListener){
        this.pinchInListener = pinchInListener;
    }

    public interface OnPinchOutListener{
        void onPinchOut();
    }
    public interface OnPinchInListener{
        void onPinchIn();
    }
}
