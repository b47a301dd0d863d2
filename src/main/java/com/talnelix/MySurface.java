package com.talnelix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

/**
 * GL view that also takes soft-keyboard input and up to two touch points, forwarding both to
 * NativeRenderer, which reads them on the GL thread.
 */
public class MySurface extends GLSurfaceView implements View.OnKeyListener
{
    public NativeRenderer mRenderer;
    private boolean mKeyboardOpen = false;
    private Activity mActivity = null;
    
    /**
     * Pointer ids of the two tracked fingers; -1 means none.
     */
    private int mFinger0Id = -1;
    private int mFinger1Id = -1;

    @SuppressLint("NewApi")
    public MySurface(Activity activity, SurfaceView cameraSurface, int contextClientVersion)
    {
        super(activity);

        mActivity = activity;

        // Don't turn off the screen
        setKeepScreenOn(true);

        setOnKeyListener(this);

        // ContextClientVersion needs to be set before we set the Renderer.
        setEGLContextClientVersion(contextClientVersion);
        
        // Set the renderer
        mRenderer = new NativeRenderer(activity, cameraSurface);
        
        if(Build.VERSION.SDK_INT >= 14)
        {
            // Like the client version, the config chooser must be set before setRenderer, which
            // GLSurfaceView rejects otherwise.
            setEGLConfigChooser(new ConfigChooser(contextClientVersion, 0));
            getHolder().setFormat(PixelFormat.RGBA_8888);
        }
        
        // The alpha byte is 0, so the view background is fully transparent.
        setBackgroundDrawable(new ColorDrawable(0x00FFFFFF));

        // Hook up the surface view
        setRenderer(mRenderer);

        // Keep the EGL context when paused
        if(Build.VERSION.SDK_INT >= 11)
        {
            setPreserveEGLContextOnPause(true);
        }
        
        // Make sure the focus of this view it set appropriately
        setFocusableInTouchMode(true);
    }

    /**
     * The work is posted to the UI thread, so it may run after this returns; the flag lets
     * onResume reopen the keyboard.
     */
    public void showKeyboard() 
    {
        // Open the keyboard explicitly
        final MySurface self = this;

        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run() 
            {
                Log.e("ASG", "Show keyboard");

                // Set the variable
                mKeyboardOpen = true;

                InputMethodManager imm = 
                        (InputMethodManager)getContext().getSystemService(
                          Context.INPUT_METHOD_SERVICE);

                // Focus is taken before showing so the input method targets this view.
                self.requestFocus();
                imm.showSoftInput(self, 0);
            }
        });
    }

    /**
     * Posted like showKeyboard; the flag is cleared when the task runs, not when this returns.
     */
    public void hideKeyboard() 
    {
        // Close the keyboard explicitly
        final MySurface self = this;
        
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run() 
            {
                Log.e("ASG", "Hide keyboard");

                // Set the variable
                mKeyboardOpen = false;

                InputMethodManager imm = 
                        (InputMethodManager)getContext().getSystemService(
                          Context.INPUT_METHOD_SERVICE);

                imm.hideSoftInputFromWindow(self.getWindowToken(), 0);
            }
        });
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) 
    {        
        // Only key-up is handled, so each key is forwarded once; key-down events are ignored here.
        if(event.getAction() == KeyEvent.ACTION_UP)
        {
            // Back key
            if(keyCode == KeyEvent.KEYCODE_BACK)
            {
                // Returning false leaves the back key to the activity's default handling.
                return false;
            }
            else if(keyCode == KeyEvent.KEYCODE_DEL)
            {
                // Backspace
                mRenderer.backspacePress();
                return(true);
            }
            else
            {
                // getUnicodeChar is 0 for keys with no character and negative for dead keys;
                // neither is sent.
                int unicodeChar = event.getUnicodeChar();
                if(unicodeChar <= 0)
                {
                    return(true);
                }
                char[] c = Character.toChars(unicodeChar);
                String str = new String(c);

                mRenderer.keyPress(str);
                return(true);
            }
        }
        return(false);
    }
   
    /**
     * Tracks at most two pointers; a third pointer down changes no ids but still refreshes
     * positions. Always returns true so the rest of the gesture keeps coming to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int act = MotionEventCompat.getActionMasked(event);
        int idx = MotionEventCompat.getActionIndex(event);
        
        // Store any changes (only for the handled actions)
        boolean storeValues = false;

        // Ids, flags and locations change together under the renderer's touch lock
        synchronized(mRenderer.touchLock)
        {
        // Handle finger down
        if (act == MotionEvent.ACTION_DOWN)
        {
            mFinger0Id = MotionEventCompat.getPointerId(event, idx);
            mRenderer.f0active = true;
            storeValues = true;
        }
        // Handle second finger down
        else if (act == MotionEvent.ACTION_POINTER_DOWN)
        {
            if(mFinger1Id == -1)
            {
                mFinger1Id = MotionEventCompat.getPointerId(event, idx);
                mRenderer.f1active = true;
            }
            storeValues = true;
        }
        // Handle finger up
        else if (act == MotionEvent.ACTION_UP)
        {
            // Check if we have a second finger active
            if(mFinger1Id != -1)
            {
                // Remove finger 0
                mFinger0Id = mFinger1Id;
                // The remaining second finger becomes finger 0, so f0active stays true and only
                // finger 1 is cleared.
                mFinger1Id = -1;
                mRenderer.f1active = false;
            }
            else
            {
                mFinger0Id = -1;
                mRenderer.f0active = false;
            }
            storeValues = true;
        }
        // Handle second finger up
        else if(act == MotionEvent.ACTION_POINTER_UP)
        {
            if(mFinger0Id == MotionEventCompat.getPointerId(event, idx))
            {
                // Remove finger 0
                mFinger0Id = mFinger1Id;
                mRenderer.f0active = (mFinger0Id != -1);
                mFinger1Id = -1;
                mRenderer.f1active = false;
            }
            else if(mFinger1Id == MotionEventCompat.getPointerId(event, idx))
            {
                mFinger1Id = -1;
                mRenderer.f1active = false;
            }
            storeValues = true;
        }
        else if(act == MotionEvent.ACTION_CANCEL)
        {
            // The gesture was taken away; drop both fingers
            mFinger0Id = -1;
            mFinger1Id = -1;
            mRenderer.f0active = false;
            mRenderer.f1active = false;
        }
        else if(act == MotionEvent.ACTION_MOVE)
        {
            // Only the positions change
            storeValues = true;
        }
        
        // Store the new touch locations
        try
        {
            // A failing lookup leaves the previous coordinates in place; the exception is dropped.
            if(storeValues && mFinger0Id != -1)
            {
                int posId0 = MotionEventCompat.findPointerIndex(event, mFinger0Id);
                mRenderer.f0touchX = (int)MotionEventCompat.getX(event, posId0);
                mRenderer.f0touchY = (int)MotionEventCompat.getY(event, posId0);
            }
        }
        catch(Exception e1){}

        try
        {
            if(storeValues && mFinger1Id != -1)
            {
                int posId1 = MotionEventCompat.findPointerIndex(event, mFinger1Id);
                mRenderer.f1touchX = (int)MotionEventCompat.getX(event, posId1);
                mRenderer.f1touchY = (int)MotionEventCompat.getY(event, posId1);
            }
        }
        catch(Exception e2){}
        }

        // we've handled the action
        return(true);
    }
    
    @Override
    public void onPause()
    {
        // Pause the super view
        super.onPause();

        // Pause the renderer
        mRenderer.onPause();
        
        // Hide the keyboard
        if(mKeyboardOpen)
        {
            // On the UI thread runOnUiThread runs hideKeyboard's task at once, clearing the flag;
            // setting it again lets onResume reopen the keyboard.
            hideKeyboard();

            // Store that it was opened
            mKeyboardOpen = true;
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        mRenderer.onResume();
        
        // Show the keyboard again if it was opened before
        if(mKeyboardOpen)
        {
            showKeyboard();
        }
    }
    
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        BaseInputConnection fic = new BaseInputConnection(this, false);
        outAttrs.actionLabel = null;
        // TYPE_NULL asks the input method to send plain key events, which arrive at onKey rather
        // than as composed text.
        outAttrs.inputType = InputType.TYPE_NULL;
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;
        return fic;
    }

    /**
     * Only the centre key (23) is consumed on down and up; every other key falls through to
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Centre button
        return(keyCode == KeyEvent.KEYCODE_DPAD_CENTER);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Centre button
        return(keyCode == KeyEvent.KEYCODE_DPAD_CENTER);
    }
}
