/*
 * Wraps a Bitmap for the GLES1 texture path: draw uploads it to level 0 of the texture bound to
 * GL_TEXTURE_2D and clears the changed flag.
 */
package com.motorola.ui3dv2.android;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import com.motorola.ui3dv2.TextureImage;

import javax.microedition.khronos.opengles.GL10;

/**
 * Bitmap image of the fixed-function (GLES1) path. draw uploads it into the bound texture.
 */
public class BitmapTextureImage implements TextureImage {
    private final Bitmap mBitmap;
    /**
     * Starts true, so the first draw always uploads.
     */
    private boolean mChanged = true;

    public BitmapTextureImage(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public void draw(GL10 gl) {
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, mBitmap, 0);
        mChanged = false;
    }

    /**
     * True until the bitmap has been uploaded.
     */
    public boolean hasChanged() {
        return mChanged;
    }
}
