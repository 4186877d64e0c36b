package app.callbacks;

import android.view.MotionEvent;

/** Receives the motion events a surface forwards to the item under the finger. */
public interface MotionListener {
    void onMotion(MotionEvent event);
}
