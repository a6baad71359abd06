package com.motorola.ui3dv2.vecmath;

import com.motorola.ui3dv2.IOManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A mutable three-float vector. Methods named ...Local change this vector and return it so calls
 * can be chained.
 */
public class Vector3f {
    /** The vector x,y,z */
    float[] mVec = new float[3];

    /**
     * Tolerance for epsilonEquals. Every component difference must be strictly below it.
     */
    private static final float EPSILON = (float) 0.00001;

    /**
     * Constructor to set the vector initial to (x,y,z).
     *
     * @param x
     * @param y
     * @param z
     */
    public Vector3f(float x, float y, float z) {
        mVec[0] = x;
        mVec[1] = y;
        mVec[2] = z;
    }

    /**
     * Copies exactly three floats, so src must be non-null.
     */
    @SuppressWarnings("CopyConstructorMissesField")
    public Vector3f(Vector3f src) {
        System.arraycopy(src.mVec, 0, mVec, 0, 3);
    }

    /**
     * Constructor to create a vector set to (0,0,0)
     */
    public Vector3f() {
        this(0.0f, 0.0f, 0.0f);
    }

    /** Returns the x value of the vector. */
    public float getX() {
        return mVec[0];
    }

    /** Returns the y value of the vector. */
    public float getY() {
        return mVec[1];
    }

    /** Returns the z value of the vector. */
    public float getZ() {
        return mVec[2];
    }

    /** Sets the x value of the vector. */
    public void setX(float x) {
        mVec[0] = x;
    }

    /** Sets the y value of the vector. */
    public void setY(float y) {
        mVec[1] = y;
    }

    /** Sets the z value of the vector. */
    public void setZ(float z) {
        mVec[2] = z;
    }

    /**
     * Sets the x,y,z values of the vector.
     *
     * @param x
     * @param y
     * @param z
     */
    public void set(float x, float y, float z) {
        mVec[0] = x;
        mVec[1] = y;
        mVec[2] = z;
    }

    /**
     * Copies the x,y,z values of the given vector.
     *
     * @param in
     *            Incoming vector
     */
    public void set(Vector3f in) {
        System.arraycopy(in.mVec, 0, mVec, 0, 3);
    }

    /**
     * Adds (x,y,z) into the local vector.
     *
     * @param x
     * @param y
     * @param z
     * @return
     */
    public Vector3f addLocal(float x, float y, float z) {
        mVec[0] += x;
        mVec[1] += y;
        mVec[2] += z;
        return this;
    }

    /**
     * Adds the given vector into the local vector.
     *
     * @param add
     * @return
     */
    public Vector3f addLocal(Vector3f add) {
        mVec[0] += add.mVec[0];
        mVec[1] += add.mVec[1];
        mVec[2] += add.mVec[2];
        return this;
    }

    /**
     * Subtracts (x,y,z) from local vector.
     *
     * @param x
     * @param y
     * @param z
     * @return
     */
    public Vector3f subtractLocal(float x, float y, float z) {
        mVec[0] -= x;
        mVec[1] -= y;
        mVec[2] -= z;
        return this;
    }

    /**
     * Stores this vector minus (x,y,z) in result; the local vector is not changed.
     *
     * @param x
     * @param y
     * @param z
     * @param result
     * @return result
     */
    public Vector3f subtract(float x, float y, float z, Vector3f result) {
        // Each component is computed on its own, so result may be this same vector.
        result.mVec[0] = mVec[0] - x;
        result.mVec[1] = mVec[1] - y;
        result.mVec[2] = mVec[2] - z;
        return result;
    }

    public Vector3f subtract(Vector3f sub, Vector3f result) {
        result.mVec[0] = mVec[0] - sub.mVec[0];
        result.mVec[1] = mVec[1] - sub.mVec[1];
        result.mVec[2] = mVec[2] - sub.mVec[2];
        return result;
    }

    /**
     * Subtracts vector from local vector.
     *
     * @param sub
     * @return
     */
    public Vector3f subtractLocal(Vector3f sub) {
        mVec[0] -= sub.mVec[0];
        mVec[1] -= sub.mVec[1];
        mVec[2] -= sub.mVec[2];
        return this;
    }

    /**
     * Multiples local vector by a float. this = this*value
     *
     * @param value
     * @return
     */
    public Vector3f multiplyLocal(float value) {
        mVec[0] *= value;
        mVec[1] *= value;
        mVec[2] *= value;
        return this;
    }

    /**
     * Multiples local vector with a Vector3f. this = this*value
     *
     * @param value
     * @return
     */
    public Vector3f multiplyLocal(Vector3f value) {
        mVec[0] *= value.mVec[0];
        mVec[1] *= value.mVec[1];
        mVec[2] *= value.mVec[2];
        return this;
    }

    public Vector3f multiply(float value, Vector3f result) {
        result.mVec[0] = mVec[0] * value;
        result.mVec[1] = mVec[1] * value;
        result.mVec[2] = mVec[2] * value;
        return result;
    }

    public Vector3f multiply(Vector3f value, Vector3f result) {
        result.mVec[0] = mVec[0] * value.mVec[0];
        result.mVec[1] = mVec[1] * value.mVec[1];
        result.mVec[2] = mVec[2] * value.mVec[2];
        return result;
    }

    /**
     * Normalises the local vector to a length of 1.
     *
     * @return
     */
    public Vector3f normalizeLocal() {
        float lengthSq = lengthSquared();
        // A zero-length vector is returned unchanged rather than divided by zero. The square root
        // is taken in double. Example: (3,4,0) becomes (0.6,0.8,0).
        if (Math.abs(lengthSq) != 0.0f)
            return multiplyLocal((float) (1.0 / Math.sqrt(lengthSq)));
        else
            return this;
    }

    /**
     * Returns the length of this vector.
     *
     * @return
     */
    public float length() {
        return (float) Math.sqrt(mVec[0] * mVec[0] + mVec[1] * mVec[1] + mVec[2] * mVec[2]);
    }

    /**
     * Returns the square of the length of this vector.
     *
     * @return
     */
    public float lengthSquared() {
        return mVec[0] * mVec[0] + mVec[1] * mVec[1] + mVec[2] * mVec[2];
    }

    public float dot(float x, float y, float z) {
        return mVec[0] * x + mVec[1] * y + mVec[2] * z;
    }

    public float dot(Vector3f v) {
        return mVec[0] * v.mVec[0] + mVec[1] * v.mVec[1] + mVec[2] * v.mVec[2];
    }

    /*
     * x = (y1*z2) - (y2*z1); y = (z1*x2) - (z2*x1); z = (x1*y2) - (x2*y1);
     */
    public Vector3f crossLocal(float x, float y, float z) {
        // Temporaries are needed because every new component reads two of the old ones.
        float xx = mVec[1] * z - mVec[2] * y;
        float yy = mVec[2] * x - mVec[0] * z;
        float zz = mVec[0] * y - mVec[1] * x;

        mVec[0] = xx;
        mVec[1] = yy;
        mVec[2] = zz;
        return this;
    }

    /*
     * t == 0 gives startPos, t == 1 gives endPos. Interpolates between startPos and endPos by t. t must be a value
     * between 0 and 1
     */
    public Vector3f lerp(Vector3f startPos, Vector3f endPos, float t) {
        // The assert runs only when assertions are enabled. Otherwise a t outside 0..1
        // extrapolates. Example: start 0, end 10, t 0.25 gives 2.5.
        assert (t >= 0.0 && t <= 1.0);

        mVec[0] = startPos.mVec[0] + ((endPos.mVec[0] - startPos.mVec[0]) * t);
        mVec[1] = startPos.mVec[1] + ((endPos.mVec[1] - startPos.mVec[1]) * t);
        mVec[2] = startPos.mVec[2] + ((endPos.mVec[2] - startPos.mVec[2]) * t);

        return this;
    }

    /** Returns string of the vector x,y,z values */
    @Override
    public String toString() {
        return mVec[0] + ", " + mVec[1] + ", " + mVec[2];
    }

    /**
     * Returns the backing array itself, so writing to it changes this vector.
     */
    public final float[] getVectorAsArray() {
        return mVec;
    }

    public boolean epsilonEquals(Vector3f v) {
        return Math.abs(mVec[0] - v.mVec[0]) < EPSILON &&
                Math.abs(mVec[1] - v.mVec[1]) < EPSILON &&
                Math.abs(mVec[2] - v.mVec[2]) < EPSILON;
    }

    public void write(DataOutputStream out, IOManager ioManager) throws IOException {
        // Writes 12 bytes: three big-endian floats in x, y, z order. ioManager is not used here.
        out.writeFloat(mVec[0]);
        out.writeFloat(mVec[1]);
        out.writeFloat(mVec[2]);
    }

    public void read(DataInputStream in, IOManager ioManager) throws IOException {
        mVec[0] = in.readFloat();
        mVec[1] = in.readFloat();
        mVec[2] = in.readFloat();
    }
}
