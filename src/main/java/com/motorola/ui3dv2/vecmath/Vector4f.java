/*
 * A mutable x,y,z,w vector kept in one four-float array, indices 0 to 3 for x to w. Every setter
 * writes into that same array, so anyone holding it from getVectorAsArray sees every later change.
 */
package com.motorola.ui3dv2.vecmath;

/**
 * A mutable four-float vector. The backing array goes to native code as is.
 */
public class Vector4f {
    /** The vector x,y,z,w */
    float[] mVec = new float[4];

    public Vector4f() {
    }

    public Vector4f(float x, float y, float z, float w) {
        set(x, y, z, w);
    }

    public float getX() {
        return mVec[0];
    }

    public float getY() {
        return mVec[1];
    }

    public float getZ() {
        return mVec[2];
    }

    public float getW() {
        return mVec[3];
    }

    public void setX(float x) {
        mVec[0] = x;
    }

    public void setY(float y) {
        mVec[1] = y;
    }

    public void setZ(float z) {
        mVec[2] = z;
    }

    public void setW(float w) {
        mVec[3] = w;
    }

    public void set(float x, float y, float z, float w) {
        mVec[0] = x;
        mVec[1] = y;
        mVec[2] = z;
        mVec[3] = w;
    }

    public void set(Vector4f in) {
        // Copies the values, not the array reference, so the two vectors stay independent
        // afterwards.
        System.arraycopy(in.mVec, 0, mVec, 0, 4);
    }

    /**
     * Returns the backing array itself, not a copy.
     */
    public final float[] getVectorAsArray() {
        return mVec;
    }
}
