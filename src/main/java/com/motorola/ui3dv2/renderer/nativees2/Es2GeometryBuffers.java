/*
 * Base for geometry buffers held by native objects. Subclasses store the native handle in
 * mNativePtr. This class toggles residency and frees the handle at most once.
 */
package com.motorola.ui3dv2.renderer.nativees2;

import com.motorola.ui3dv2.renderer.R_GeometryBuffers;

import javax.microedition.khronos.opengles.GL10;

public abstract class Es2GeometryBuffers implements R_GeometryBuffers {
    protected long mNativePtr = 0;

    /**
     * Set this geometry resident in GL memory or not.
     * @param live Live.
     */
    @Override
    public void setLive(boolean live, GL10 gl) {
        assert(mNativePtr != 0);
        
        setLiveImpl(mNativePtr, live);
    }

    private native void setLiveImpl(long nativePtr, boolean live);

    @Override
    public synchronized void destroy() {
        if(mNativePtr != 0)
            destroyImpl(mNativePtr);

        mNativePtr = 0;
    }

    @Override
    public void finalize() {
        destroy();
    }

    protected native void destroyImpl(long nativePtr);
}
