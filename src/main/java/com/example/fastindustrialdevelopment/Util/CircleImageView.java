/*
 * Each draw rebuilds a circle path from the view's current size, clips the canvas to it, lets the
 * ImageView draw into the clip, then restores the canvas.
 */
package com.example.fastindustrialdevelopment.Util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that shows its image clipped to the largest circle centred in the view.
 */
public class CircleImageView extends AppCompatImageView {

    private final Path circle = new Path();

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        circle.reset();
        // For a 200×100 view the circle is centred at (100, 50) with radius 50, so it touches the
        // top and bottom and the sides are cut off.
        circle.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
        // Saving and restoring ends the clip with this call, so later drawing on the same canvas
        // is not clipped.
        canvas.save();
        canvas.clipPath(circle);
        super.onDraw(canvas);
        canvas.restore();
    }
}
