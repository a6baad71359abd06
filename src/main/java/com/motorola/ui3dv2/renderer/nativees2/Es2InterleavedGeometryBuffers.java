/*
 * Interleaved geometry stored in a native object that the constructor allocates. Each method
 * forwards the handle, the float data, optional index arrays and the primitive mode to native
 * code. The inherited destroy() frees the handle.
 */
package com.motorola.ui3dv2.renderer.nativees2;

import com.motorola.ui3dv2.InterleavedGeometryBuffers;
import com.motorola.ui3dv2.renderer.R_InterleavedGeometryBuffers;

import java.nio.FloatBuffer;

public class Es2InterleavedGeometryBuffers extends Es2GeometryBuffers implements R_InterleavedGeometryBuffers {
    public Es2InterleavedGeometryBuffers() {
        mNativePtr = initNative();
    }

    @Override
    public void setInterleavedBuffer(InterleavedGeometryBuffers.Mode mode, FloatBuffer interleaved) {
        assert(mNativePtr != 0);

        // The mode crosses to native code as its enum ordinal, so reordering Mode's constants
        // changes the value native code receives.
        setInterleavedBufferImpl(mNativePtr, mode.ordinal(), interleaved);
    }

    @Override
    public void setInterleavedIndexedBuffer(InterleavedGeometryBuffers.Mode mode, FloatBuffer interleaved, int[][] indices) {
        assert(mNativePtr != 0);

        // The index arrays are passed through unchanged as a jagged int array; their layout is
        // left to native code.
        setInterleavedIndexedBufferImpl(mNativePtr, mode.ordinal(), interleaved, indices);
    }

    @Override
    public void createQuad(float width, float height,
            float s1, float t1, float s2, float t2,
            int colorBL, int colorBR,
            int colorTR, int colorTL) {
        // The corner colors keep the bottom-left, bottom-right, top-right, top-left order declared
        // by the interface.
        createQuadImpl(mNativePtr, width, height,
                s1, t1, s2, t2, colorBL, colorBR, colorTR, colorTL);
    }

    private native void createQuadImpl(long nativePtr,
            float width, float height,
            float s1, float t1, float s2, float t2, int colorBL,
            int colorBR, int colorTR, int colorTL);

    private native long initNative();
    private native void setInterleavedBufferImpl(long nativePtr, int mode,
            FloatBuffer interleaved);

    private native void setInterleavedIndexedBufferImpl(long nativePtr, int mode, FloatBuffer interleaved, int[][] indices);
}
