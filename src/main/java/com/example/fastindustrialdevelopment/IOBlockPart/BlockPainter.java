package com.example.fastindustrialdevelopment.IOBlockPart;

import android.graphics.Canvas;

public class BlockPainter implements TouchListener {
    public void draw(Canvas canvas) {
        // Throwing null raises a NullPointerException, so every call to draw throws.
        throw null;
    }
}
