package com.motorola.ui3dv2.android.utils;

import com.motorola.ui3dv2.MotionEvent3D;

/**
 * Sees the touch events of a ViewShape before its view does; returning true cancels them for the
 * view (the delegate takes the gesture over).
 */
public interface TouchDelegate3D {
    boolean onInterceptTouchEvent3D(MotionEvent3D event);
}
