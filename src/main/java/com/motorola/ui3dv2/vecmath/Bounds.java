package com.motorola.ui3dv2.vecmath;

/**
 * A bounding volume.
 */
public abstract class Bounds {
    /**
     * Sets this to local bounds moved into world space by a column-major 4x4 matrix, with sizes
     * scaled by maxScale.
     */
    public abstract void set(Bounds local, float[] worldMatrix, float maxScale);
}
