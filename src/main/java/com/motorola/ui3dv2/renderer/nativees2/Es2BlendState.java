/*
 * Blend state backed by a native object. The constructor allocates it, and setBlendFunc forwards
 * both arguments to native code with the stored handle.
 */
package com.motorola.ui3dv2.renderer.nativees2;

import com.motorola.ui3dv2.renderer.R_BlendState;

public class Es2BlendState extends Es2State implements R_BlendState {
    public Es2BlendState() {
        mNativePtr = initNative();
    }

    @Override
    public void setBlendFunc(int rgbSrc, int alphaSrc) {
        assert(mNativePtr != 0);
        
        setBlendFuncImpl(mNativePtr, rgbSrc, alphaSrc);
    }

    private native void setBlendFuncImpl(
            long nativePtr, int rgbSrc, int alphaSrc);
    private native long initNative();
}
