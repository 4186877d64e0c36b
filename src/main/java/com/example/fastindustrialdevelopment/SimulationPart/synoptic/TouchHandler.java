/*
 * Declares one callback that receives a touch MotionEvent.
 */
package com.example.fastindustrialdevelopment.SimulationPart.synoptic;

import android.view.MotionEvent;

public interface TouchHandler {
    void handleTouch(MotionEvent motionEvent);
}
