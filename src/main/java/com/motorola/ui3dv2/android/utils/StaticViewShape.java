package com.motorola.ui3dv2.android.utils;

import android.content.Context;
import android.view.View;

/**
 * A ViewShape for views that seldom change (icons): its image is single-buffered and always drawn
 * whole. forceUpdate draws it again into a new image.
 */
public class StaticViewShape extends ViewShape {

    public StaticViewShape(Context context, View view) {
        super(context, view);
    }

    @Override
    public void viewResized(View v, int width, int height) {
        mImageUpdate.createImage(width, height, true, false);
    }

    /** Recreates the image and redraws the view into it. */
    public void forceUpdate() {
        mImageUpdate.createImage(mImageUpdate.mViewWidth, mImageUpdate.mViewHeight, true, true);
        mOffscreenView.invalidate();
    }
}
