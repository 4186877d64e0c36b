/*
 * Combines a drawContent entry point with the TouchFilter, MotionListener and TextWatcher
 * callbacks in one object. Each of its six methods is throw null, so any call raises a
 * NullPointerException, including the before, on and after text-change callbacks that a text view
 * makes while this object is registered as its watcher.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.ManagerView;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.text.Editable;
import android.text.TextWatcher;

import app.callbacks.MotionListener;
import app.callbacks.TouchFilter;

public class CanvasTextWatcher implements TouchFilter, MotionListener, TextWatcher
{
    public void drawContent( Canvas canvas )
    {
        throw null;
    }

    @Override
    public void beforeTextChanged( CharSequence s, int start, int count, int after )
    {
        throw null;
    }

    @Override
    public void onTextChanged( CharSequence s, int start, int before, int count )
    {
        throw null;
    }

    @Override
    public void afterTextChanged( Editable s )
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
