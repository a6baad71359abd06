/*
 * Render target backed by a native object whose handle is allocated in the constructor. Its
 * methods check the handle only with assertions and forward to native calls. setTextureState links
 * a texture state's native object to this target. Unlike the camera's methods, preDraw and
 * postDraw take no GL argument.
 */
package com.motorola.ui3dv2.renderer.nativees2;

import com.motorola.ui3dv2.renderer.R_FboRenderTarget;

import javax.microedition.khronos.opengles.GL10;

public class Es2FboRenderTarget extends Es2RenderTarget implements R_FboRenderTarget {
    public Es2FboRenderTarget() {
        mNativePtr = initNative();
    }

    @Override
    public void setLive(boolean liveness, GL10 gl) {
        // Checked only when assertions are enabled; otherwise the handle is passed on as it is.
        assert(mNativePtr != 0);
        
        setLiveImpl(mNativePtr, liveness);
    }

    @Override
    public void postDraw() {
        assert(mNativePtr != 0);
        
        postDrawImpl(mNativePtr);
    }

    @Override
    public void preDraw() {
        assert(mNativePtr != 0);
        
        preDrawImpl(mNativePtr);
    }

    @Override
    public void setSize(GL10 gl, int width, int height) {
        assert(mNativePtr != 0);

        setSizeImpl(mNativePtr, width, height);
    }

    /**
     * Package-private, for use within this backend; only the texture state's native handle crosses
     * to native code, not the Java object.
     */
    void setTextureState(Es2Texture2DState textureState) {
        assert(mNativePtr != 0);

        setTextureStateImpl(mNativePtr, textureState.mNativePtr);
    }

    private native long initNative();
    private native void setTextureStateImpl(long nativePtr,
            long nativeTextureStatPtr);
    private native void setLiveImpl(long nativePtr, boolean visible);
    private native void preDrawImpl(long nativePtr);
    private native void postDrawImpl(long nativePtr);
    private native void setSizeImpl(long nativePtr, int width, int height);
}
