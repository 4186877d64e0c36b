/*
 * A BottomSheetBehavior that ignores user gestures: it never intercepts or handles touch events
 * and never consumes a nested pre-fling. As a result, touches on the sheet and flings from nested
 * scrolling content don't move it.
 */
package com.example.fastindustrialdevelopment.ASMPart;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class LockBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {
    public LockBottomSheetBehavior() {
    }

    public LockBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        // Returning false leaves every touch to the child views.
        return false;
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent m) {
        return false;
    }
    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX, float velocityY) {
        return false;
    }

}
