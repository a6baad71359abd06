package com.motorola.ui3dv2.android.utils;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

/**
 * Told by an OffscreenView when its content has been drawn into a bitmap and when it is resized.
 */
public interface ViewRenderListener {
    /** clip is the area drawn, or null for the whole view. */
    void viewRendered(View view, Bitmap bitmap, Rect clip);

    void viewResized(View view, int width, int height);
}
