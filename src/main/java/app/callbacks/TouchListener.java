package app.callbacks;

import android.view.MotionEvent;

/** Receives the touch events of a surface (toolbar and workspace gestures). */
public interface TouchListener {
    void onMotionEvent(MotionEvent event);
}
