/*
 * GLSurfaceView subclass that sets the EGL config sizes and the holder's pixel format before the
 * render thread chooses a config. setColorSizes derives both from one deep flag. changeColorDepth
 * asks for a new context only when the red size, and so the colour depth, really changes.
 */
package com.motorola.ui3dv2.android.utils;

import android.content.Context;
import android.graphics.PixelFormat;

/**
 * The GLES 2 surface the native renderer draws into. A translucent view gets an RGBA 8888
 * surface and config; an opaque one RGB 565 until {@link #changeColorDepth} asks for 8888.
 */
public class GL2JNIView extends GLSurfaceView {
    private final boolean mTranslucent;

    public GL2JNIView(Context context, boolean translucent, int depth, int stencil) {
        super(context);
        mTranslucent = translucent;
        mDepthSize = depth;
        mStencilSize = stencil;
        setColorSizes(translucent);
    }

    /**
     * Switches between a 32-bit (true) and a 16-bit colour surface; a translucent view stays
     * 32-bit. A change takes a new EGL context on the next frame.
     */
    public void changeColorDepth(boolean deep) {
        int red = mRedSize;
        setColorSizes(deep || mTranslucent);
        if (red != mRedSize) {
            requestNewContext();
        }
    }

    private void setColorSizes(boolean deep) {
        mRedSize = deep ? 8 : 5;
        mGreenSize = deep ? 8 : 6;
        mBlueSize = deep ? 8 : 5;
        // Alpha depends only on translucency, so an opaque 32-bit surface uses RGBX with 0 alpha
        // bits.
        mAlphaSize = mTranslucent ? 8 : 0;
        getHolder().setFormat(mTranslucent ? PixelFormat.TRANSLUCENT
                : deep ? PixelFormat.RGBX_8888 : PixelFormat.RGB_565);
    }
}
