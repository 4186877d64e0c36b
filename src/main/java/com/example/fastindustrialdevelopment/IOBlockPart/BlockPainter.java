/*
 * Pairs a canvas draw entry point with the TouchListener touch handler.
 */
package com.example.fastindustrialdevelopment.IOBlockPart;

import android.graphics.Canvas;
import android.view.MotionEvent;

public class BlockPainter implements TouchListener {
    public void draw(Canvas canvas) {
        throw null;
    }

    public void onTouch(MotionEvent event) {
        throw null;
    }
}
