/*
 * Keeps a plane as a unit normal plus an offset, so distance is one dot product minus the offset.
 */
package com.motorola.ui3dv2.vecmath;

/**
 * A plane through a point with a normal.
 */
public class Plane {
    private final Vector3f mNormal = new Vector3f(0.0f, 0.0f, 1.0f);
    private float mOffset = 0.0f;

    /**
     * The normal is normalized here, so distances are in world units.
     */
    public void set(Vector3f point, Vector3f normal) {
        mNormal.set(normal);
        mNormal.normalizeLocal();
        // Example: normal (0,0,2) becomes (0,0,1), and point (0,0,5) gives offset 5, so the
        // distance of (0,0,7) is 2.
        mOffset = mNormal.dot(point);
    }

    /**
     * Signed distance of p from the plane, positive on the side the normal points to.
     */
    public float distance(Vector3f p) {
        return mNormal.dot(p) - mOffset;
    }
}
