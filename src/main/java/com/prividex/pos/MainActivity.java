/*
 * Forwards every touch to EnvSwitch, which watches for the hidden corner-tap gesture, before
 * normal dispatch, so the page underneath still receives each event.
 */
package com.prividex.pos;

import android.os.Bundle;
import android.view.MotionEvent;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private EnvSwitch envSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        envSwitch = new EnvSwitch(this, getBridge());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // envSwitch is null until onCreate assigns it; onTouch only observes the event and never
        // consumes it.
        if (envSwitch != null) envSwitch.onTouch(event);
        return super.dispatchTouchEvent(event);
    }
}
