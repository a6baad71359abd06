/*
 * Geometry buffers filled from one interleaved float buffer in a given primitive mode, optionally
 * with index arrays. They can also be built directly as a textured quad with a color at each
 * corner.
 */
package com.motorola.ui3dv2.renderer;

import com.motorola.ui3dv2.InterleavedGeometryBuffers;

import java.nio.FloatBuffer;

public interface R_InterleavedGeometryBuffers extends R_GeometryBuffers {
    void setInterleavedBuffer(InterleavedGeometryBuffers.Mode mode, FloatBuffer interleaved);
    void setInterleavedIndexedBuffer(InterleavedGeometryBuffers.Mode mode, FloatBuffer interleaved, int[][] indices);
    /**
     * Corner colors are ints given in bottom-left, bottom-right, top-right, top-left order.
     */
    void createQuad(
            float width, float height,
            float s1, float t1,
            float s2, float t2,
            int colorBottomLeft,
            int colorBottomRight,
            int colorTopRight,
            int colorTopLeft);
}
