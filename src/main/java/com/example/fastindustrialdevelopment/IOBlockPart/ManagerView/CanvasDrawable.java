/*
 * Pairs a drawContent entry point with the TouchFilter and MotionListener callbacks; each of the
 * three methods consists of throw null, so calling any of them raises a NullPointerException.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.ManagerView;

import android.graphics.Canvas;
import android.view.MotionEvent;

import app.callbacks.MotionListener;
import app.callbacks.TouchFilter;

public class CanvasDrawable implements TouchFilter, MotionListener
{
    public void drawContent( Canvas canvas )
    {
        throw null;
    }

    @Override
    public boolean onTouchIntercept( MotionEvent event )
    {
        throw null;
    }

    @Override
    public void onMotion( MotionEvent event )
    {
        throw null;
    }
}
