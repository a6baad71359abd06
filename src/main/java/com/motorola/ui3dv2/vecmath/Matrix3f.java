/*
 * Stores a 3x3 float matrix in a nine-element array in column-major order (index = column*3 + row)
 * and keeps a cached flag that tells whether it holds exactly the identity. Every method that
 * changes the array also refreshes that flag, and the multiply methods use it to skip arithmetic.
 * The matrix can be built from a quaternion or copied from another matrix. Inversion is done by
 * native code; products with vectors and matrices are done in Java. The static initializer loads
 * the native libraries before any inversion can run.
 */
package com.motorola.ui3dv2.vecmath;

import com.motorola.ui3dv2.IOManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Matrix3f holds all of the standard operations for 3x3 matrices.
 * Note that these matrices should be oriented so that when they
 * are multiplied by a Vector3f the product result will also be a
 * Vector3f.
 */
public class Matrix3f {
    
    /**
     * Column-major storage: with the constants below, row 1 column 0 (R10) is index 1 and row 0
     * column 1 (R01) is index 3.
     */
    float[] mMatrix = new float[9];
    /**
     * Must match the array contents; anything that writes mMatrix directly has to call
     * checkIfIdentity afterwards, or the multiply shortcuts will give wrong results.
     */
    private boolean isIdentity = true;
    
    static final int R00 = 0;
    static final int R01 = 3;
    static final int R02 = 6;
    static final int R10 = 1;
    static final int R11 = 4;
    static final int R12 = 7;
    static final int R20 = 2;
    static final int R21 = 5;
    static final int R22 = 8;
    
    static {
        // Desktop mode is detected by whether the desktop render target class can be loaded; only
        // without it is texture_mem loaded, while native_renderer is loaded in both cases.
        boolean desktop = true;
        try {
            Class.forName("com.motorola.ui3dv2.desktop.DesktopRenderTarget");
        } catch (ClassNotFoundException e) {
            desktop = false;
        }
        //if not desktop version
        //load the native code
        if (!desktop) {
            System.loadLibrary("texture_mem");
        }
        //either way we load the renderer
        System.loadLibrary("native_renderer");
    }
    
    public Matrix3f() {
        setIdentity();
    }
    
    public void setIdentity() {
        // The loop covers indices 1 to 7, and the diagonal at 0, 4 and 8 is then overwritten with
        // 1, so indices 0 and 8 need no clearing.
        for (int i = 1; i < 8; i++) {
            mMatrix[i] = 0f;
        }
        mMatrix[0] = 1f;
        mMatrix[4] = 1f;
        mMatrix[8] = 1f;
        isIdentity = true;
    }
    
    private void checkIfIdentity() {
        // Uses exact float equality, so a product that comes out at 0.9999999 on the diagonal
        // counts as non-identity and takes the full multiply path.
        if (mMatrix[0] == 1f && mMatrix[1] == 0f && mMatrix[2] == 0f &&
            mMatrix[3] == 0f && mMatrix[4] == 1f && mMatrix[5] == 0f &&
            mMatrix[6] == 0f && mMatrix[7] == 0f && mMatrix[8] == 1f) {
            isIdentity = true;
        } else {
            isIdentity = false;
        }
    }
    
    /**
     * Determines this matrix based on the quaternion rotation.
     * This process is not guaranteed to be exact.
     * 
     * @param quat the rotation value
     */
    public void set(Quaternion quat) {
        // Dividing by the squared magnitude lets a non-unit quaternion still yield a rotation; a
        // zero quaternion gives an infinite scale and NaN entries.
        float s = 2.0f / quat.magnitudeSquared();
        
        float xs = s * quat.mX;
        float ys = s * quat.mY;
        float zs = s * quat.mZ;
        float wx = quat.mW * xs;
        float wy = quat.mW * ys;
        float wz = quat.mW * zs;
        float xx = quat.mX * xs;
        float xy = quat.mX * ys;
        float xz = quat.mX * zs;
        float yy = quat.mY * ys;
        float yz = quat.mY * zs;
        float zz = quat.mZ * zs;

        mMatrix[0] = 1.0f - (yy + zz);
        mMatrix[1] = xy - wz;
        mMatrix[2] = xz + wy;

        mMatrix[3] = xy + wz;
        mMatrix[4] = 1.0f - (xx + zz);
        mMatrix[5] = yz - wx;

        mMatrix[6] = xz - wy;
        mMatrix[7] = yz + wx;
        mMatrix[8] = 1.0f - (xx + yy);
        
        checkIfIdentity();
    }
    
    /**
     * Sets this Matrix from another's by copying its values.
     */
    public void set(Matrix3f mat) {
        System.arraycopy(mat.mMatrix, 0, mMatrix, 0, 9);
        checkIfIdentity();
    }
    
    /**
     * Transforms the supplied vector and returns the result.
     * This is done locally (not with native code).
     */
    public Vector3f multiplyLocal(Vector3f vec) {
        // The components are read into locals first because vec.set overwrites the same vector
        // that the later rows still need.
        float x = vec.getX();
        float y = vec.getY();
        float z = vec.getZ();

        vec.set(mMatrix[R00] * x + mMatrix[R01] * y + mMatrix[R02] * z,
                mMatrix[R10] * x + mMatrix[R11] * y + mMatrix[R12] * z,
                mMatrix[R20] * x + mMatrix[R21] * y + mMatrix[R22] * z);
        return vec;
    }
    
    /**
     * Returns the transformed vector (doesn't modify the input).
     * This is done locally (not with native code).
     */
    public Vector3f multiply(Vector3f rhs, Vector3f result) {
        // When rhs and result are the same vector, both branches still work because the components
        // are read before result is written.
        if (isIdentity) {
            result.set(rhs);
        } else {
            float x = rhs.mVec[0];
            float y = rhs.mVec[1];
            float z = rhs.mVec[2];
            
            result.set(mMatrix[R00] * x + mMatrix[R01] * y + mMatrix[R02] * z,
                    mMatrix[R10] * x + mMatrix[R11] * y + mMatrix[R12] * z,
                    mMatrix[R20] * x + mMatrix[R21] * y + mMatrix[R22] * z);
        }
        
        return result;
    }
    
    public Matrix3f invert(Matrix3f result) {
        assert (result != this);
        
        // The native routine fills result while reading this matrix, so the two arrays must be
        // different; the assert enforces that.
        invertM3(result.mMatrix, mMatrix);
        result.checkIfIdentity();
        return result;
    }
    private native void invertM3(float[] result, float[] lhs);
    
    public Matrix3f invertLocal() {
        // A temporary buffer is used because invertM3 cannot write into the array it is reading.
        float[] res = new float[9];
        invertM3(res, mMatrix);
        System.arraycopy(res, 0, mMatrix, 0, 9);
        checkIfIdentity();
        
        return this;
    }
    
    public Matrix3f multiply(Matrix3f rhs, Matrix3f result) {
        // Aliasing would corrupt the product, since result entries are written while this matrix
        // and rhs are still being read.
        assert((this != rhs) && (this != result) && (rhs != result));
        if (isIdentity) {
            result.set(rhs);
        } else if (rhs.isIdentity) {
            result.set(this);
        } else {
            // Computes this*rhs: entry (row r, column c) at index c*3+r is the sum over k of
            // this[k*3+r]*rhs[c*3+k], so index 3 (row 0, column 1) uses this[0], this[3], this[6]
            // with rhs[3], rhs[4], rhs[5].
            result.mMatrix[0] = mMatrix[0] * rhs.mMatrix[0] + mMatrix[3] * rhs.mMatrix[1] 
    			+ mMatrix[6] * rhs.mMatrix[2];
            result.mMatrix[1] = mMatrix[1] * rhs.mMatrix[0] + mMatrix[4] * rhs.mMatrix[1]
    			+ mMatrix[7] * rhs.mMatrix[2];
            result.mMatrix[2] = mMatrix[2] * rhs.mMatrix[0] + mMatrix[5] * rhs.mMatrix[1]
    			+ mMatrix[8] * rhs.mMatrix[2];
            
            result.mMatrix[3] = mMatrix[0] * rhs.mMatrix[3] + mMatrix[3] * rhs.mMatrix[4]
    			+ mMatrix[6] * rhs.mMatrix[5];
            result.mMatrix[4] = mMatrix[1] * rhs.mMatrix[3] + mMatrix[4] * rhs.mMatrix[4]
    			+ mMatrix[7] * rhs.mMatrix[5];
            result.mMatrix[5] = mMatrix[2] * rhs.mMatrix[3] + mMatrix[5] * rhs.mMatrix[4]
    			+ mMatrix[8] * rhs.mMatrix[5];
            
            result.mMatrix[6] = mMatrix[0] * rhs.mMatrix[6] + mMatrix[3] * rhs.mMatrix[7]
    			+ mMatrix[6] * rhs.mMatrix[8];
            result.mMatrix[7] = mMatrix[1] * rhs.mMatrix[6] + mMatrix[4] * rhs.mMatrix[7]
    			+ mMatrix[7] * rhs.mMatrix[8];
            result.mMatrix[8] = mMatrix[2] * rhs.mMatrix[6] + mMatrix[5] * rhs.mMatrix[7]
    			+ mMatrix[8] * rhs.mMatrix[8];
            result.checkIfIdentity();
            
        }
        
        return result;
    }

    private native void multiplyM3V3(float[] result, float[] matrix, float[] vec);

    private native void multiplyM3M3(float[] result, float[] lhs, float[] rhs);
    
    public String toString() {
        StringBuffer buf = new StringBuffer();
        // Prints values in storage order, three per line, so each printed line is one column of
        // the matrix.
        for (int i = 0; i < 9; i++) {
            buf.append("\t" + mMatrix[i]);
            if ((i + 1 )% 3 == 0) {
                buf.append("\n");
            }
        }
        return buf.toString();
    }
    
    /**
     * Returns a string representing this matrix with 
     * the specifed indentation on each line
     */
    public String toString(String inset) {
        StringBuffer buf = new StringBuffer();
        buf.append(inset);
        // The inset starts the first line and follows the newlines after indices 2 and 5; there is
        // no trailing newline.
        for (int i = 0; i < 9; i++) {
            buf.append("\t" + mMatrix[i]);
            if (i == 2 || i == 5) {
                buf.append("\n" + inset);
            }
        }
        return buf.toString();
    }
    
    /**
     * Writes a Matrix3f to a stream
     */
    public void write(DataOutputStream out, IOManager ioManager) throws IOException {
        // Writes nine floats in column-major storage order; read expects the same order.
        for (int i = 0; i < 9; i++) {
            out.writeFloat(mMatrix[i]);
        }
    }
    
    /**
     * Reads a Matrix3f from a stream
     */
    public void read(DataInputStream in, IOManager ioManager) throws IOException {
        for (int i = 0; i < 9; i++) {
            mMatrix[i] = in.readFloat();
        }
        // The flag is recomputed so that a matrix read from a stream keeps the identity shortcut
        // accurate.
        checkIfIdentity();
    }
}
