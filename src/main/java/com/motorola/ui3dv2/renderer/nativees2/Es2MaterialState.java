/*
 * Material state backed by a native object created in the constructor. setSurfaceColor forwards
 * the four RGBA components with the handle after asserting that it is nonzero.
 */
package com.motorola.ui3dv2.renderer.nativees2;

import com.motorola.ui3dv2.renderer.R_MaterialState;

public class Es2MaterialState extends Es2State implements R_MaterialState {
    public Es2MaterialState() {
        mNativePtr = initNative();
    }

    @Override
    public void setSurfaceColor(float red,
            float green, float blue, float alpha) {
        assert(mNativePtr != 0);

        setSurfaceColorImpl(mNativePtr, red, green, blue, alpha);
    }

    private native long initNative();

    private native void setSurfaceColorImpl(long nativePtr,
            float red, float green, float blue, float alpha);
}
