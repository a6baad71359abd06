package com.motorola.ui3dv2.animation;

import com.motorola.ui3dv2.vecmath.Quaternion;
import com.motorola.ui3dv2.vecmath.Vector3f;

/**
 * A pose on a path at a given bias (0..1 of the path's time). LinearPath reads the fields
 * directly.
 */
public class KeyFrame {
    final float mBias;
    final Vector3f mPosition;
    final Quaternion mRotation;

    /**
     * Rotation as roll, pitch and yaw in degrees.
     */
    public KeyFrame(float x, float y, float z, float roll, float pitch, float yaw, float bias) {
        mPosition = new Vector3f(x, y, z);
        mRotation = new Quaternion(roll, pitch, yaw);
        mBias = bias;
    }
}
