/*
 * Holds a 3D transform as a separate translation, rotation matrix and per-axis scale, applied to
 * points in the order scale, then rotate, then translate. Setters keep three flags in step with
 * these parts. mIsIdentity lets mult and multLocal skip arithmetic, mUniformScale gates multLocal
 * and getScale, and mHasScale decides whether calculateMaxScale reads the scale at all. getMatrix
 * flattens the parts into a reused 16-float array, mult and multLocal compose two transforms,
 * invert and invertLocal undo one, and write and read stream the parts in one fixed order.
 */
package com.motorola.ui3dv2.vecmath;

import android.util.Log;

import com.motorola.ui3dv2.IOManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Transform3D {
    /** Rotation part */
    private Matrix3f mRotation;
    /** Scale part */
    private Vector3f mScale;

    /**
     * True when all three scale components are equal; multLocal refuses to compose when either
     * operand has it false.
     */
    private boolean mUniformScale;
    /**
     * Set by every setScale overload and not cleared by setIdentity; while false,
     * calculateMaxScale returns 1.
     */
    private boolean mHasScale = false;

    /** Translation part in the result matrix */
    private Vector3f mTranslation;
    /**
     * A cached flag rather than a comparison of the parts: setIdentity sets it and each setter
     * clears it, even for zero translation or unit scale.
     */
    private boolean mIsIdentity = false;
    // Pre allocated vars
    private float[] aMatrix = new float[16];
    /**
     * Scratch values for multLocal, kept as fields so composing does not allocate.
     */
    private Vector3f origTranslation = new Vector3f();
    private Vector3f origScale = new Vector3f();
    private Matrix3f origRotation = new Matrix3f();

    private static final String TAG="Transform3D";
    private static final boolean LOCAL_LOGD = false;
    private float[] mMatrix;

    private static final boolean mSanityCheck = false;

    public Transform3D(){
        mRotation = new Matrix3f();
        mScale = new Vector3f(1.0f, 1.0f, 1.0f);
        mUniformScale = true;
        mTranslation = new Vector3f();
        setIdentity();
    }

    /**
     * Identity rotation and unit scale with the given translation; mIsIdentity ends false even for
     * (0,0,0).
     */
    public Transform3D(float x, float y, float z){
        mRotation = new Matrix3f();
        mScale = new Vector3f(1.0f, 1.0f, 1.0f);
        mUniformScale = true;
        mTranslation = new Vector3f();

        setIdentity();
        setTranslation(x, y, z);
    }

    /**
     * Rotation by angle about the axis (x,y,z), built through a quaternion; translation stays zero
     * and scale stays one.
     */
    public Transform3D(float angle, float x, float y, float z){
        mRotation = new Matrix3f();
        mScale = new Vector3f(1.0f, 1.0f, 1.0f);
        mUniformScale = true;
        mTranslation = new Vector3f();

        setIdentity();
        Quaternion q = new Quaternion();
        q.set(angle, x, y, z);
        mRotation.set(q);
        mIsIdentity = false;
    }

    /**
     * A null source yields the identity; otherwise the parts are copied into this object's own
     * vectors and matrix, so later changes to src do not reach it.
     */
    public Transform3D(Transform3D src) {
        mRotation = new Matrix3f();
        mScale = new Vector3f(1.0f, 1.0f, 1.0f);
        mUniformScale = true;
        mTranslation = new Vector3f();

        if (src == null) {
            setIdentity();
        } else {
            mRotation.set(src.mRotation);
            mScale.set(src.mScale);
            mTranslation.set(src.mTranslation);
            mIsIdentity = src.isIdentity();
            mHasScale = src.mHasScale;
            mUniformScale = src.mUniformScale;
        }
    }

    public Transform3D(Vector3f translation, Quaternion rotation, float scale){
        mRotation = new Matrix3f();
        mScale = new Vector3f(1.0f, 1.0f, 1.0f);
        mUniformScale = true;
        mTranslation = new Vector3f();

        setIdentity();
        if (translation != null)
            setTranslation(translation);
        if (rotation != null)
            setRotation(rotation);
        // A unit scale is skipped so mHasScale stays false and calculateMaxScale keeps returning
        // 1.
        if (scale != 1.0f)
            setScale(scale);
    }

    public Transform3D(Vector3f translation, Quaternion rotation){
        this(translation, rotation, 1.0f);
    }

    public void set(Transform3D src) {
        if (src == null) {
            setIdentity();
        } else {
            mIsIdentity = src.isIdentity();
            mRotation.set(src.mRotation);
            mTranslation.set(src.mTranslation);
            mScale.set(src.mScale);
            mHasScale = src.mHasScale;
            mUniformScale = src.mUniformScale;
        }
    }

    public void setIdentity() {
        mRotation.setIdentity();
        mScale.set(1.0f, 1.0f, 1.0f);
        mUniformScale = true;
        mTranslation.set(0.0f, 0.0f, 0.0f);
        mIsIdentity = true;
    }

    public void setTranslation(float x, float y, float z) {
        mTranslation.set(x, y, z);
        mIsIdentity = false;
    }

    public void setTranslation(Vector3f translation) {
        mTranslation.set(translation);
        mIsIdentity = false;
    }

    public Vector3f getTranslation(Vector3f result) {
        result.set(mTranslation);
        return result;
    }

    public void setRotation(Quaternion rotation) {
        mRotation.set(rotation);
        mIsIdentity = false;
    }

    public Quaternion getRotation(Quaternion result) {
        result.set(mRotation);
        return result;
    }

    public void setScale(Vector3f scale) {
        mScale.set(scale);
        mHasScale = true;
        mIsIdentity = false;
        // After the copy, mScale and the argument hold the same values, so this tests whether all
        // three components of the argument are equal.
        if (scale.mVec[0] == scale.mVec[1] && scale.mVec[0] == mScale.mVec[2]) {
            mUniformScale = true;
        } else {
            Log.e(TAG, "Non uniform scale set " + scale);
            mUniformScale = false;
        }
    }

    public void setScale(float x, float y, float z) {
        mScale.set(x, y, z);
        mHasScale = true;
        mIsIdentity = false;
        // Example: (2,2,2) counts as uniform, (2,2,3) does not.
        mUniformScale = x == y && x == z;
    }

    public void setScale(float uniformScale) {
        mScale.set(uniformScale, uniformScale, uniformScale);
        mHasScale = true;
        mUniformScale = true;
        mIsIdentity = false;
    }

    public float getScale(){
        // Only the x component is read; the assertion is the only check that y and z match it.
        assert(mUniformScale);
        return mScale.mVec[0];
    }

    // You should not change the values in the returned array !!
    public float[] getMatrix() {
        // Entries 0-2, 4-6 and 8-10 are rotation entries 0-2, 3-5 and 6-8 scaled by the x, y and z
        // scale. Entries 3, 7 and 11 are zero, 12-14 hold the translation and 15 is one. The same
        // array is overwritten on every call, so a result kept from an earlier call changes too.
        aMatrix[0] = mRotation.mMatrix[0] * mScale.mVec[0];
        aMatrix[1] = mRotation.mMatrix[1] * mScale.mVec[0];
        aMatrix[2] = mRotation.mMatrix[2] * mScale.mVec[0];
        aMatrix[3] = 0.0f;
        aMatrix[4] = mRotation.mMatrix[3] * mScale.mVec[1];
        aMatrix[5] = mRotation.mMatrix[4] * mScale.mVec[1];
        aMatrix[6] = mRotation.mMatrix[5] * mScale.mVec[1];
        aMatrix[7] = 0.0f;
        aMatrix[8] = mRotation.mMatrix[6] * mScale.mVec[2];
        aMatrix[9] = mRotation.mMatrix[7] * mScale.mVec[2];
        aMatrix[10] = mRotation.mMatrix[8] * mScale.mVec[2];
        aMatrix[11] = 0.0f;
        aMatrix[12] = mTranslation.mVec[0];
        aMatrix[13] = mTranslation.mVec[1];
        aMatrix[14] = mTranslation.mVec[2];
        aMatrix[15] = 1.0f;

        return aMatrix;
    }

    public boolean isIdentity() { return mIsIdentity; }

    @Override
    public String toString(){
        StringBuffer buf = new StringBuffer();

        buf.append("Translation " + mTranslation + "\n");
        buf.append("Rotation " + getRotation(new Quaternion()) + "\n");
        buf.append(mRotation);
        buf.append("Scale " + mScale);
        return buf.toString();
    }

    public String toString(String inset){
        StringBuffer buf = new StringBuffer();

        buf.append(inset + "Translation " + mTranslation + "\n");
        buf.append(inset + "Rotation " + getRotation(new Quaternion()) + "\n");
        buf.append(mRotation.toString(inset));
        buf.append(inset + "Scale " + mScale);
        return buf.toString();
    }

    private String toString(float[] m){
        StringBuffer buf = new StringBuffer();

        // Prints the 16 values tab-separated and starts a new line after every fourth.
        for(int i=0; i < 16; i++){
            buf.append("\t" + m[i]);

            if( (i+1) % 4 == 0){
                buf.append("\n");
            }
        }
        return buf.toString();
    }

    /**
     * Vector will be transform by TRS: scale, rotate and translate.
     * Returned vector is the same as a provided to the method.
     *
     * @param v
     * @return
     */
    public Vector3f transform(Vector3f v) {
        // A null vector is logged and null returned; otherwise v itself is changed and returned.
        if (v == null) {
            Log.e(TAG, "transform NULL vector pass to transform");
            return null;
        }

        // Example: with scale 2, identity rotation and translation (1,0,0), v=(1,1,1) becomes
        // (2,2,2) after scaling and then (3,2,2).
        v.multiplyLocal(mScale);
        mRotation.multiplyLocal(v);
        v.addLocal(mTranslation);

        return v;
    }

    public Vector3f transformNormal(Vector3f v) {
        if (v == null) {
            Log.e(TAG, "transformNormal NULL vector pass to transform");
            return null;
        }

        // Uses the same scale and rotation as transform but no translation, then rescales to unit
        // length; a zero-length result is left unchanged.
        v.multiplyLocal(mScale);
        mRotation.multiplyLocal(v);
        v.normalizeLocal();

        return v;
    }

    public Transform3D invertLocal() {
        mRotation.invertLocal();
        // The new translation is the old one rotated by the inverted rotation, divided by the
        // (uniform) scale and negated. The rotation must be inverted first.
        mRotation.multiplyLocal(mTranslation).multiplyLocal(-1.0f / mScale.mVec[0]);

        // Each scale component becomes its reciprocal, and a zero component gives an infinite
        // float rather than an exception. Example: scale 2, identity rotation and translation
        // (4,0,0) become scale 0.5 and translation (-2,0,0), since x' = 2x + 4 inverts to x =
        // 0.5x' - 2. The flags are left as they were.
        float sx = 1.0f / mScale.mVec[0];
        float sy = 1.0f / mScale.mVec[1];
        float sz = 1.0f / mScale.mVec[2];

        mScale.set(sx, sy, sz);
        return this;
    }

    public Transform3D invert(Transform3D result) {
        if (result == null)
            result = new Transform3D();

        result.mRotation.set(mRotation);
        mRotation.invert(result.mRotation);

        // The new translation follows the same rule as invertLocal: this translation rotated by
        // the inverted rotation and multiplied by minus the reciprocal of the x scale.
        result.mRotation.multiply(mTranslation, result.mTranslation).multiplyLocal(-1.0f / mScale.mVec[0]);
        // The three flags are copied unchanged from this transform.
        result.mIsIdentity = mIsIdentity;
        result.mHasScale = mHasScale;
        result.mUniformScale = mUniformScale;

        result.mScale.set(1.0f/mScale.mVec[0],
                                1.0f/mScale.mVec[1],
                                1.0f/mScale.mVec[2]);

        return result;
    }

    /**
     * result = this * t1
     * where t1 is the right-most (object). Neither this nor t1 is changed.
     *
     * @param t1
     * @param result
     * @return
     */
    public Transform3D mult(Transform3D t1, Transform3D result) {
        // Reusing this or t1 as result would overwrite an operand while it is still being read;
        // this check runs before a null result is replaced.
        if (result == this || result == t1)
            throw new RuntimeException("this, t1 and result must be different objects");

        if (result == null)
            result = new Transform3D();

        // Each identity shortcut copies the other operand, so no arithmetic is done when either
        // side is the identity.
        if (mIsIdentity) {
            result.set(t1);
        } else if (t1 == null || t1.mIsIdentity) {
            result.set(this);
        } else {
            // Scales multiply component-wise and rotations multiply as R times R1. The translation
            // is R applied to t1's translation, scaled by this scale and then shifted by this
            // translation. Example: scale 2, identity rotation and translation (1,0,0) composed
            // with a t1 translation of (1,1,1) give translation (3,2,2).
            mScale.multiply(t1.mScale, result.mScale);
            mRotation.multiply(t1.mRotation, result.mRotation);
            mRotation.multiply(t1.mTranslation, result.mTranslation);
            result.mTranslation.multiplyLocal(mScale).addLocal(mTranslation);
            result.mHasScale = t1.mHasScale | mHasScale;
        }

        result.mIsIdentity = false;

        return result;
    }

    // this = this * t1
    // where t1 is the right-most (object).
    // Any t1 does not change
    public Transform3D multLocal(Transform3D t1) {
        // Both operands must have uniform scale; a null t1 passes this check and is then treated
        // as the identity.
        if (!mUniformScale || (t1 != null && !t1.mUniformScale)) {
            throw new RuntimeException("Non Uniform scale not supported");
        }

        if (t1 == null || t1.mIsIdentity) {
            return this;
        }

        // When this is the identity, the result is simply a copy of t1.
        if (mIsIdentity) {
            set(t1);
        } else {
            mIsIdentity = false;
            // Old translation and scale are saved because mScale and mTranslation are overwritten
            // before the translation formula finishes reading them.
            origTranslation.set(mTranslation);
            origScale.set(mScale);

            mScale.multiplyLocal(t1.mScale);
            // The translation needs the old rotation, and multiply must not write its own operand.
            mRotation.multiply(t1.mTranslation, mTranslation).multiplyLocal(origScale).addLocal(origTranslation);
            // The product goes into origRotation first and is then copied back, so mRotation is
            // never both operand and destination.
            mRotation.set(mRotation.multiply(t1.mRotation, origRotation));

            // The result counts as scaled if either side was.
            mHasScale |= t1.mHasScale;
        }

        return this;
    }

    public float calculateMaxScale() {
        float result = 1.0f;

        // Without an explicit scale the answer is 1 regardless of mScale. Example: a non-uniform
        // scale of (1,3,2) returns 3.
        if (mHasScale) {
            if (mUniformScale) {
                result = mScale.mVec[0];
            } else {
                result = Math.max(mScale.mVec[0], mScale.mVec[1]);
                result = Math.max(result, mScale.mVec[2]);
            }
        }
        return result;
    }

    public void write(DataOutputStream out, IOManager ioManager) throws IOException {
        // Parts are written as translation, rotation, scale; read must consume them in the same
        // order.
        mTranslation.write(out, ioManager);
        mRotation.write(out, ioManager);
        mScale.write(out, ioManager);
    }

    public void read(DataInputStream in, IOManager ioManager) throws IOException {
        mTranslation.read(in, ioManager);
        mRotation.read(in, ioManager);
        mScale.read(in, ioManager);
        // Re-applying the scale recomputes mUniformScale, sets mHasScale and clears mIsIdentity,
        // which storing the raw values alone would not do.
        setScale(mScale.mVec[0], mScale.mVec[1], mScale.mVec[2]);
    }
}
