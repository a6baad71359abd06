/*
 * A bounding sphere that takes another sphere's local centre and radius into world space, with the
 * radius scaled evenly by maxScale.
 */
package com.motorola.ui3dv2.vecmath;

/**
 * A bounding sphere: centre and radius.
 */
public class Sphere extends Bounds {
    private final Vector3f mCenter = new Vector3f();
    private float mRadius = 0.0f;

    public void setPosition(float x, float y, float z) {
        mCenter.set(x, y, z);
    }

    public void setRadius(float radius) {
        mRadius = radius;
    }

    public float getRadius() {
        return mRadius;
    }

    /**
     * The centre goes through the matrix (translation at 12-14); the radius is multiplied by
     * maxScale. local must be a Sphere.
     */
    @Override
    public void set(Bounds local, float[] m, float maxScale) {
        // A Bounds of any other type throws ClassCastException here.
        Sphere s = (Sphere) local;
        float x = s.mCenter.getX();
        float y = s.mCenter.getY();
        float z = s.mCenter.getZ();
        // Column-major: row r is m[r], m[r+4], m[r+8] plus translation m[12+r]. With identity and
        // m[12]=2, centre (1,0,0) becomes (3,0,0).
        mCenter.set(m[0] * x + m[4] * y + m[8] * z + m[12],
                m[1] * x + m[5] * y + m[9] * z + m[13],
                m[2] * x + m[6] * y + m[10] * z + m[14]);
        // Radius 1 with maxScale 3 gives 3.
        mRadius = s.mRadius * maxScale;
    }
}
