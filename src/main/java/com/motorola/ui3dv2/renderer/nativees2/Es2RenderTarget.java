/*
 * Base for render targets backed by a native object. Subclasses set mNativePtr and supply liveness
 * and the preDraw/postDraw hooks, while this class forwards the background colour to native code.
 */
package com.motorola.ui3dv2.renderer.nativees2;

import com.motorola.ui3dv2.renderer.R_RenderTarget;

import javax.microedition.khronos.opengles.GL10;

public abstract class Es2RenderTarget implements R_RenderTarget {

    /**
     * This constructor leaves it at zero. Es2RenderManager keys its target map by this value, so a
     * subclass must set it before the target is registered.
     */
    protected long mNativePtr;

    public Es2RenderTarget() {
    }

    public abstract void preDraw();
    public abstract void postDraw();

    /*=================================
     * Interface R_RenderTarget
     *===============================*/

    @Override
    public abstract void setLive(boolean live, GL10 gl);

    @Override
    public void setBackgroundColor(float r, float g, float b, float a) {
        assert (mNativePtr != 0);
        setBackgroundColorImpl(mNativePtr, r, g, b, a);
    }

    /*=================================
     * Native methods
     *===============================*/

    private native void setBackgroundColorImpl(long ptr, float r, float g, float b, float a);
}
