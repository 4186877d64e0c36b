/*
 * Single-method callback that receives each Android MotionEvent it is passed.
 */
package com.example.fastindustrialdevelopment.IOBlockPart;

import android.view.MotionEvent;

public interface TouchListener {
    public void onTouch(MotionEvent event);
}
