/*
 * Image button that turns one touch into one click on release, and keeps no state of its own.
 */
package com.melmetec.secureguardclient.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageButton;

public class AudioStreamButton extends androidx.appcompat.widget.AppCompatImageButton {

    public AudioStreamButton(Context context) {
        super(context);
        init();
    }

    public AudioStreamButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AudioStreamButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Accepting the press is what lets the view receive the later ACTION_UP; returning false
        // here would end the gesture.
        if(event.getAction()== MotionEvent.ACTION_DOWN)
            return true;

        if(event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
            return true;
        }
        // Moves, cancels and other actions are not consumed, so no click fires for them.
        return false;
    }

    @Override
    public boolean performClick(){
        super.performClick();
        return true;
    }
}
