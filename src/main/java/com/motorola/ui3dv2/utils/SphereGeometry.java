package com.motorola.ui3dv2.utils;

import com.motorola.ui3dv2.InterleavedGeometryBuffers;

/**
 * A sphere centred on the origin, built from latitude and longitude bands of triangles. The
 * texture wraps once around it.
 */
public class SphereGeometry extends InterleavedGeometryBuffers {
    private static final int SLICES = 16;
    private static final int STACKS = 8;
    /**
     * Two triangles per cell, corners as (slice, stack) steps, counterclockwise from outside.
     */
    private static final int[][] CORNERS = { { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, 0 }, { 1, 1 }, { 0, 1 } };

    private final int mColor;

    public SphereGeometry(float radius) {
        this(radius, 0xFFFFFFFF);
    }

    /**
     * @param rgba colour of every vertex, red in the high byte (as the engine's other colour ints)
     */
    public SphereGeometry(float radius, int rgba) {
        mColor = rgba;
        set(radius);
    }

    /**
     * Rebuilds the vertices for a new radius.
     */
    public void set(float radius) {
        float r = (mColor >>> 24) / 255.0f;
        float g = ((mColor >> 16) & 0xFF) / 255.0f;
        float b = ((mColor >> 8) & 0xFF) / 255.0f;
        float a = (mColor & 0xFF) / 255.0f;
        float[] verts = new float[SLICES * STACKS * 6 * 12];
        int offset = 0;
        for (int stack = 0; stack < STACKS; stack++) {
            for (int slice = 0; slice < SLICES; slice++) {
                for (int[] c : CORNERS) {
                    float s = (float) (slice + c[0]) / SLICES;
                    float t = (float) (stack + c[1]) / STACKS;
                    double theta = s * 2 * Math.PI;
                    double phi = Math.PI - t * Math.PI;
                    float nx = (float) (Math.sin(phi) * Math.cos(theta));
                    float ny = (float) Math.cos(phi);
                    float nz = (float) (-Math.sin(phi) * Math.sin(theta));
                    offset = addVert(verts, offset, nx * radius, ny * radius, nz * radius,
                            nx, ny, nz, r, g, b, a, s, 1 - t);
                }
            }
        }
        setInterleavedBuffer(Mode.TRIANGLES, createFloatBuffer(verts));
    }
}
