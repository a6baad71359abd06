package com.motorola.ui3dv2.renderer.nativees2;

import com.motorola.ui3dv2.renderer.R_NinePatchGeometryBuffers;

/**
 * Native nine-patch vertex data: 16 vertices in a 4x4 grid.
 */
public class Es2NinePatchGeometryBuffers extends Es2GeometryBuffers implements R_NinePatchGeometryBuffers {
    public Es2NinePatchGeometryBuffers() {
        mNativePtr = initNative();
    }

    @Override
    public void setNinePatch(float marginX, float marginY, float texWidth, float texHeight,
            float width, float height, float s, float t, float u, float v) {
        assert(mNativePtr != 0);

        setNinePatchImpl(mNativePtr, marginX, marginY, texWidth, texHeight, width, height, s, t, u, v);
    }

    @Override
    public void setVertexColors(int[] rgba) {
        assert(mNativePtr != 0);

        setVertexColorsImpl(mNativePtr, rgba);
    }

    private native long initNative();
    private native void setNinePatchImpl(long ptr, float marginX, float marginY, float texWidth,
            float texHeight, float width, float height, float s, float t, float u, float v);
    private native void setVertexColorsImpl(long ptr, int[] rgba);
}
