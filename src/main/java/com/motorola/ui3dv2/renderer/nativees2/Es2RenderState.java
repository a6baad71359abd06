/*
 * Wraps a native render-state object that holds the depth test, face culling and colour mask
 * settings. The constructor creates the native object. Each setter turns its enum into the GL
 * integer held in glValue and forwards it together with the pointer.
 */
package com.motorola.ui3dv2.renderer.nativees2;

import com.motorola.ui3dv2.RenderState;
import com.motorola.ui3dv2.renderer.R_RenderState;

public class Es2RenderState extends Es2State implements R_RenderState {

    public Es2RenderState() {
        mNativePtr = initNative();
    }

    private native long initNative();

    /*=================================
     * Interface R_RenderState
     *===============================*/

    @Override
    public void setDepthTest(boolean depthTestEnabled, RenderState.DepthFunc depthTestFunc) {
        // The assert runs only when the JVM has assertions enabled. Without them, a zero pointer
        // reaches the native call unchecked.
        assert (mNativePtr != 0);
        setDepthTestImpl(mNativePtr, depthTestEnabled, depthTestFunc.glValue);
    }

    @Override
    public void setCullFace(boolean cullEnabled, RenderState.CullMode cullMode) {
        assert (mNativePtr != 0);
        setCullFaceImpl(mNativePtr, cullEnabled, cullMode.glValue);
    }

    @Override
    public void setColorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        assert (mNativePtr != 0);
        setColorMaskImpl(mNativePtr, red, green, blue, alpha);
    }

    /*=================================
     * Native methods
     *===============================*/

    private native void setDepthTestImpl(long ptr, boolean depthTestEnabled, int depthTestFunc);
    private native void setCullFaceImpl(long ptr, boolean cullEnabled, int cullMode);
    private native void setColorMaskImpl(long ptr, boolean red, boolean green, boolean blue, boolean alpha);
}
