/*
 * A FrameLayout that can send touch events through a GestureDetector built from the listener given
 * to setGestureListener. While a detector is set and the view is enabled, the detector's result
 * decides interception. A true result makes the layout take the rest of the gesture from its
 * children. Otherwise FrameLayout's default interception applies.
 */
package com.motorola.blur.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class GestureLayer extends FrameLayout {

    private GestureDetector mDetector = null;

    public GestureLayer(Context context) {
        super(context);
    }

    public GestureLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GestureLayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
    }

    /**
     * Each call replaces the detector, which drops any gesture already in progress; null turns
     * gesture handling off.
     */
    public void setGestureListener(GestureDetector.OnGestureListener listener) {
        if (listener != null)
            mDetector = new GestureDetector(getContext(), listener);
        else
            mDetector = null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mDetector != null && isEnabled())
            return mDetector.onTouchEvent(ev);
        else
            return super.onInterceptTouchEvent(ev);
    }
}
