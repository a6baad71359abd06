package com.motorola.ui3dv2.utils;

import com.motorola.ui3dv2.InterleavedGeometryBuffers;
import com.motorola.ui3dv2.vecmath.Vector3f;

import java.nio.FloatBuffer;

/**
 * Simple 2D axis-algined quadrilaterial centered on the z=0 plane.
 */
public class QuadGeometry extends InterleavedGeometryBuffers {

    /**
     * Half sizes are kept so computeExtents can answer without reading the vertex buffer.
     */
    private float halfWidth;
    private float halfHeight;

    /**
     * Create a centered quad with specific width and height. Defaults to full texture input 0.0 -> 1.0
     *
     * @param width
     * @param height
     */
    public QuadGeometry(float width, float height) {
        // A value of -1 for each corner color is the default that every shorter overload passes.
        resize(width, height, 0.0f, 0.0f, 1.0f, 1.0f, -1, -1, -1, -1);
    }

    /**
     * Create a centered quad with specific width and height. Specify texture range.
     * @param width
     * @param height
     */
    public QuadGeometry(float width, float height, float u0, float v0, float u1, float v1) {
        resize(width, height, u0, v0, u1, v1, -1, -1, -1, -1);
    }

    public QuadGeometry(float width, float height, float u0, float v0, float u1, float v1,
            int bottomLeftColor, int bottomRightColor, int topRightColor, int topLeftColor) {
        resize(width, height, u0, v0, u1, v1, bottomLeftColor, bottomRightColor, topRightColor, topLeftColor);
    }

    public void resize(float width, float height, float u0, float v0, float u1, float v1) {
        resize(width, height, u0, v0, u1, v1, -1, -1, -1, -1);
    }
    public void resize(float width, float height, float u0, float v0, float u1, float v1,
            int bottomLeftColor, int bottomRightColor, int topRightColor, int topLeftColor) {
        // Half sizes are updated on every resize, so the extents always match the current quad.
        halfWidth = width / 2.0f;
        halfHeight = height / 2.0f;
        createQuad(width, height, u0, v0, u1, v1, bottomLeftColor, bottomRightColor, topRightColor, topLeftColor);
    }

    @Override
    public void computeExtents(FloatBuffer coordBuffer, int vertexSize, Vector3f min, Vector3f max) {
        min.set(-halfWidth, -halfHeight, 0.0f);
        max.set(halfWidth, halfHeight, 0.0f);
    }
}
