/*
 * Java side of a native window render target: the constructor allocates the native object and
 * keeps its handle in mNativePtr, and each override passes that handle to a native method.
 */
package com.motorola.ui3dv2.android.renderer;

import com.motorola.ui3dv2.renderer.nativees2.Es2RenderTarget;

import javax.microedition.khronos.opengles.GL10;

/**
 * The window surface as a native ES2 render target; ActivityNativeRenderTarget hands it to the
 * camera. Like Es2FboRenderTarget, its native object is made at construction.
 */
public class Es2ActivityRenderTarget extends Es2RenderTarget {
    public Es2ActivityRenderTarget() {
        mNativePtr = initNative();
    }

    @Override
    public void setLive(boolean live, GL10 gl) {
        // The GL10 argument is not passed on; only the handle and the flag reach native code.
        setLiveImpl(mNativePtr, live);
    }

    @Override
    public void preDraw() {
        preDrawImpl(mNativePtr);
    }

    @Override
    public void postDraw() {
        postDrawImpl(mNativePtr);
    }

    @Override
    public void setSize(GL10 gl, int width, int height) {
        setSizeImpl(mNativePtr, width, height);
    }

    private native long initNative();
    private native void setLiveImpl(long ptr, boolean live);
    private native void preDrawImpl(long ptr);
    private native void postDrawImpl(long ptr);
    private native void setSizeImpl(long ptr, int width, int height);
}
