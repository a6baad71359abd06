/*
 * Holds a ray as two homogeneous vectors that callers read by reference. The setters keep the
 * origin's w at 1 and the direction's w at 0, so a 4x4 transform moves the origin but only turns
 * the direction.
 */
package com.motorola.ui3dv2.vecmath;

/**
 * A ray as origin (w = 1) and direction (w = 0), ready to hand to native code.
 */
public class Ray {
    private final Vector4f mOrigin = new Vector4f(0.0f, 0.0f, 0.0f, 1.0f);
    private final Vector4f mDirection = new Vector4f(0.0f, 0.0f, -1.0f, 0.0f);

    public void setOrigin(float x, float y, float z) {
        mOrigin.set(x, y, z, 1.0f);
    }

    public void setDirection(float x, float y, float z) {
        mDirection.set(x, y, z, 0.0f);
    }

    /**
     * Scales the direction to unit length; a zero direction is left as it is.
     */
    public void normalize() {
        float x = mDirection.getX();
        float y = mDirection.getY();
        float z = mDirection.getZ();
        // Example: direction (3,0,4) has length 5 and becomes (0.6,0,0.8).
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        if (length != 0.0f) {
            mDirection.set(x / length, y / length, z / length, 0.0f);
        }
    }

    public Vector4f getOrigin() {
        // Returns the live vector, so changes made through it change this ray.
        return mOrigin;
    }

    public Vector4f getDirection() {
        return mDirection;
    }
}
