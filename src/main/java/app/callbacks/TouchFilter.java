package app.callbacks;

import android.view.MotionEvent;

/** Lets a view claim a touch event before the surface handles it. */
public interface TouchFilter {
    boolean onTouchIntercept(MotionEvent event);
}
