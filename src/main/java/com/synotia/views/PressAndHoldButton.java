/*
 * A MaterialButton that repeats its action while held down. The touch listener turns ACTION_DOWN
 * into one immediate click, then schedules long-clicks that speed up. ACTION_UP or ACTION_CANCEL
 * cancels the pending repeat and restores the starting delay.
 */
package com.synotia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.button.MaterialButton;

public class PressAndHoldButton extends MaterialButton {

    /**
     * The delay in milliseconds before the next repeat. It starts at 500 and drops toward 100
     * while held.
     */
    private int holdDelay;
    private Runnable repeatRunnable;

    public PressAndHoldButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUp();
    }

    public PressAndHoldButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    private void startHold() {
        performClick();
        // The first repeat fires only after the hold has lasted holdDelay, so a quick tap gives
        // exactly one click.
        postDelayed(repeatRunnable, holdDelay);
        setPressed(true);
    }

    private void stopHold() {
        removeCallbacks(repeatRunnable);
        setPressed(false);
        // reset the delay
        holdDelay = 500;
    }

    private void setUp() {
        holdDelay = 500;
        repeatRunnable = () -> repeatAction();

        // The listener consumes every event, so the normal click handling never runs. The clicks
        // come only from startHold and repeatAction.
        setOnTouchListener((v, event) -> {
            return handleTouch(v, event);
        });
    }

    /**
     * Each repeat fires a long-click. The delays are 500, 400, 300, 200, then 100 ms, after which
     * the rate stays at 100 ms until release.
     */
    private void repeatAction() {
        performLongClick();
        // increase the callback speed
        if (holdDelay > 100){
            holdDelay -= 100;
        }
        postDelayed(repeatRunnable, holdDelay);

    }

    private boolean handleTouch(View v, MotionEvent event) {
        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // start repeat
                startHold();
                break;
            case MotionEvent.ACTION_UP:
                // stop repeat
                stopHold();
                break;
            case MotionEvent.ACTION_CANCEL:
                stopHold();
                break;
        }
        // Returning true keeps the gesture, so UP and CANCEL are delivered here and the repeat
        // always stops.
        return true;
    }
}
