/*
 * Light backed by a native object created in the constructor. Its setters unpack their arguments,
 * splitting the direction vector into three floats, and forward them with the handle. They check
 * the handle only with assertions. setLive does nothing, and the inherited destroy() frees the
 * handle.
 */
package com.motorola.ui3dv2.renderer.nativees2;

import com.motorola.ui3dv2.renderer.R_Light;
import com.motorola.ui3dv2.vecmath.Vector3f;

import javax.microedition.khronos.opengles.GL10;

public class Es2Light extends Es2Node implements R_Light {
    public Es2Light() {
        mNativePtr = initNative();
    }

    @Override
    public void setDirection(Vector3f direction) {
        assert(mNativePtr != 0);

        // The components go across separately, so native code never receives the Vector3f itself.
        setDirectionImpl(mNativePtr,
                direction.getX(), direction.getY(), direction.getZ());
    }

    @Override
    public void setColor(float r, float g, float b) {
        assert(mNativePtr != 0);

        setColorImpl(mNativePtr, r, g, b);
    }

    @Override
    public void setAmbientColor(float red, float green, float blue) {
        assert(mNativePtr != 0);

        setAmbientColorImpl(mNativePtr, red, green, blue);
    }

    @Override
    public void setSpecCoef(float value) {
        assert(mNativePtr != 0);

        setSpecCoefImpl(mNativePtr, value);

    }

    /**
     * Does nothing: unlike the camera, liveness changes for a light are not forwarded to native
     * code.
     */
    @Override
    public void setLive(boolean isLive, GL10 gl) {
    }

    @Override
    public void setWorldTransform(float[] matrix) {
        assert(mNativePtr != 0);
        
        setWorldTransformImpl(mNativePtr, matrix);
    }

    /**
     * Called by Es2Node.destroy() with the handle, before the handle is zeroed.
     */
    @Override
    protected native void destroyImpl(long nativePtr);

    private native void setDirectionImpl(long nativePtr, float x, float y,
            float z);
    private native void setColorImpl(long nativePtr, float r, float g, float b);
    private native void setAmbientColorImpl(
            long nativePtr, float red, float green, float blue);
    private native void setSpecCoefImpl(
            long nativePtr, float coeff);
    /**
     * Public, unlike the other native methods of this class.
     */
    public native long initNative();
    private native void setWorldTransformImpl(long nativePtr, float[] matrix);
}
