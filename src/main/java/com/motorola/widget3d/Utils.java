/*
 * Builds the easing curves the widget3d layouts use.
 */
package com.motorola.widget3d;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Helpers of the widget3d layouts.
 */
public class Utils {
    /** An interpolator that starts fast and slows down; a larger factor slows down harder. */
    public static Interpolator getInterpolator(float factor) {
        // The curve is 1-(1-t)^(2*factor); factor 1 at t 0.5 gives 0.75.
        return new DecelerateInterpolator(factor);
    }
}
