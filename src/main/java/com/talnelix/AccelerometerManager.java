/*
 * Forwards accelerometer and gyroscope readings from the Android sensor service to native code,
 * tagged with a long handle given at construction. The start and stop methods each register or
 * unregister one sensor, and a non-null sensor field is the record that it is active. pause drops
 * every registration but keeps those fields set, so resume re-registers just the started sensors
 * and also works out whether axes must be rotated for the current display. onSensorChanged remaps
 * the axes and calls the matching native method.
 */
package com.talnelix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class AccelerometerManager implements SensorEventListener{
		
	private Context mContext = null;
	private SensorManager mSensorManager = null;
	/**
	 * Set by resume; when true, x and y are swapped for a display turned away from rotation 0.
	 */
	private boolean mRotateValues = false;
    
    private Sensor mAccelerometer = null;
    private Sensor mGyro = null;

    /**
     * Opaque value passed back unchanged as the first argument of every native call.
     */
    private long mCObject = 0L;
    
    private float[] mRotationMatrix = new float[9];

    AccelerometerManager(long cObject, Activity context) {
        mCObject = cObject;
        mContext = context;
    	mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
    }
    
    public void startAccelerometer() {
    	// A non-null field means the listener is already registered, so a second start does
    	// nothing.
    	if(mAccelerometer != null)
    		return;
    	
    	Log.e("ASG", "STARTING ACCELEROMETER");
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
    }
    
    public void stopAccelerometer() {
    	if(mAccelerometer == null)
    		return;
    	
    	Log.e("ASG", "STOPPING ACCELEROMETER");
    	mSensorManager.unregisterListener(this, mAccelerometer);
    	mAccelerometer = null;
    }
      
    public boolean startGyro() {
    	if(mGyro != null)
    		return true;
    	
    	Log.e("ASG", "STARTING GYRO");
    	mGyro = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

    	// With no gyroscope the field stays null, so false is returned and a later call tries
    	// again.
    	if(mGyro == null)
    		return false;
    	
    	mSensorManager.registerListener(this, mGyro, SensorManager.SENSOR_DELAY_FASTEST);
    	return true;
    }
    
    public void stopGyro() {
    	if(mGyro == null)
    		return;
    	
    	Log.e("ASG", "STOPPING GYRO");
    	mSensorManager.unregisterListener(this, mGyro);
    	mGyro = null;
    }
    
    @SuppressLint("NewApi")
	public void resume() {
    	if(mAccelerometer != null)
    		mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
    	if(mGyro != null)
    		mSensorManager.registerListener(this, mGyro, SensorManager.SENSOR_DELAY_FASTEST);
    	
        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // On API level 8 and up, any rotation other than 0 counts as rotated; older levels treat a
        // display at least as wide as it is tall as rotated.
        if (android.os.Build.VERSION.SDK_INT >= 8) {  
            mRotateValues = (display.getRotation() != Surface.ROTATION_0);
        } else {  
        	int width = display.getWidth();  
            int height = display.getHeight();  
            mRotateValues = (height <= width);
        } 
    }
    
    public void pause() {
    	// Unregisters every sensor but keeps the fields, which resume uses to decide what to
    	// register again.
    	mSensorManager.unregisterListener(this);
    }
    
    @Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

    @Override
	public void onSensorChanged(SensorEvent event) {
    	
    	if(event.sensor == mAccelerometer) {
    		// Example: readings (1, 2, 3) become (-2, 1, 3) when rotated and (-1, -2, -3)
    		// otherwise; the gyroscope branch maps the same way and adds the event timestamp.
    		if(mRotateValues)
    			supplyAcceleration(mCObject, -event.values[1], event.values[0], event.values[2]);
    		else
    			supplyAcceleration(mCObject, -event.values[0], -event.values[1], -event.values[2]);
    	} else if(event.sensor == mGyro) {
    		if(mRotateValues)
    			supplyGyro(mCObject, -event.values[1], event.values[0], event.values[2], event.timestamp);
    		else
    			supplyGyro(mCObject, -event.values[0], -event.values[1], -event.values[2], event.timestamp);
    	}
    }

    public boolean hasGyro() {
    	// Reads the full sensor list, so it works without starting the gyroscope.
    	return mSensorManager.getSensorList(Sensor.TYPE_GYROSCOPE).size() > 0;
    }
    
    public native void supplyAcceleration(long cObject, float x, float y, float z);
    public native void supplyGyro(long cObject, float x, float y, float z, long timestamp);
}
