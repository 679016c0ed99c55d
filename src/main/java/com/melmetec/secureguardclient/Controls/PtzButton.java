/*
 * Image button for camera control that consumes the press and fires a single click when the finger
 * lifts; the empty init runs from every constructor.
 */
package com.melmetec.secureguardclient.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageButton;

public class PtzButton extends androidx.appcompat.widget.AppCompatImageButton {

    public PtzButton(Context context) {
        super(context);
        init();
    }

    public PtzButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PtzButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Claiming ACTION_DOWN keeps the gesture's remaining events coming to this view.
        if(event.getAction()== MotionEvent.ACTION_DOWN)
            return true;

        if(event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
            return true;
        }
        // Any other action is left unconsumed and triggers nothing.
        return false;
    }

    @Override
    public boolean performClick(){
        super.performClick();
        return true;
    }
}
