/*
 * Camera backed by a native object whose handle is created in the constructor and freed by the
 * inherited destroy(). Every method that reaches native code first checks that the handle is
 * nonzero and throws a RuntimeException once the node is destroyed. The GL10 arguments are not
 * used. It keeps the scene camera, the render target set last, and a pass mask read at
 * construction.
 */
package com.motorola.ui3dv2.renderer.nativees2;

import com.motorola.ui3dv2.Camera;
import com.motorola.ui3dv2.renderer.R_Camera;
import com.motorola.ui3dv2.renderer.R_RenderTarget;
import com.motorola.ui3dv2.vecmath.Vector3f;

import javax.microedition.khronos.opengles.GL10;

public class Es2Camera extends Es2Node implements R_Camera {
    private Camera mCamera;
    private Es2RenderTarget mRenderTarget;
    private int mPassMask;

    public Es2Camera(Camera camera) {
        // The native counterpart is allocated first; every later native call passes this handle.
        mNativePtr = nativeInit();
        mCamera = camera;
        // Read once here, so getPassMask() reports the camera's mask as it was at construction.
        mPassMask = camera.getPassMask();
    }

    @Override
    public void setRenderTarget(R_RenderTarget renderTarget) {
        if (mNativePtr == 0) {
            throw new RuntimeException("Node has been destroyed");
        }

        // The cast happens before the native call, so an implementation other than Es2RenderTarget
        // (for example Es2FboRenderTarget is accepted) throws ClassCastException before native
        // state changes. The Java reference is kept for getRenderTarget().
        mRenderTarget = (Es2RenderTarget) renderTarget;
        setRenderTargetImpl(mNativePtr, mRenderTarget.mNativePtr);
    }

    @Override
    public void setWorldTransform(float[] matrix) {
        if (mNativePtr == 0) {
            throw new RuntimeException("Node has been destroyed");
        }

        setWorldTransformImpl(mNativePtr, matrix);
    }

    @Override
    public void preDraw(GL10 gl) {
        if (mNativePtr == 0) {
            throw new RuntimeException("Node has been destroyed");
        }

        preDrawImpl(mNativePtr);
    }

    @Override
    public void postDraw(GL10 gl) {
        if (mNativePtr == 0) {
            throw new RuntimeException("Node has been destroyed");
        }

        postDrawImpl(mNativePtr);
    }

    @Override
    public void setLive(boolean isLive, GL10 gl) {
        if (mNativePtr == 0) {
            throw new RuntimeException("Node has been destroyed");
        }

        // Resolves to the private native overload that takes the handle, not to this method
        // recursively.
        setLive(mNativePtr, isLive);
    }
    @Override
    public Camera getCamera() {
        return mCamera;
    }
    /**
     * Package-private, for other classes in this backend that need the bound target.
     */
    Es2RenderTarget getRenderTarget() {
        return mRenderTarget;
    }
    @Override
    public int getPassMask() {
        return mPassMask;
    }

    private native long nativeInit();
    @Override
    protected native void destroyImpl(long nativePtr);

    private native void setWorldTransformImpl(long nativePtr, float[] matrix);
    private native void setRenderTargetImpl(long nativePtr,
            long nativeRenderTargetPtr);
    private native void setLive(long nativePtr, boolean isLive);
    private native void preDrawImpl(long nativePtr);
    private native void postDrawImpl(long nativePtr);
    private native void setFrustumImpl(long nativePtr, float near, float far, float fov);
    private native void setPickRegionSizeImpl(long nativePtr, int rows, int columns);
    private native int getRegionForPointImpl(long nativePtr, float x, float y,
            float radius);
    private native void projectImpl(long nativePtr,
            float[] point, float[] result);

    @Override
    public void setFrustum(float near, float far, float fov) {
        if (mNativePtr == 0) {
            throw new RuntimeException("Node has been destroyed");
        }

        // Callers give the field of view in degrees and native code receives radians: 60 becomes
        // about 1.047.
        setFrustumImpl(mNativePtr, near, far, (float) Math.toRadians(fov));
    }

    @Override
    public void setPickRegionSize(int rows, int columns) {
        // Checked only when assertions are enabled: 4 rows by 8 columns (32) passes, 5 by 7 (35)
        // fails.
        assert(rows*columns <= 32);

        if (mNativePtr == 0) {
            throw new RuntimeException("Node has been destroyed");
        }

        setPickRegionSizeImpl(mNativePtr, rows, columns);
    }


    @Override
    public int getRegionForPoint(float x, float y, float radius) {
        if (mNativePtr == 0) {
            throw new RuntimeException("Node has been destroyed");
        }

        return getRegionForPointImpl(mNativePtr, x, y, radius);
    }

    @Override
    public void project(Vector3f point, Vector3f result) {
        if (mNativePtr == 0) {
            throw new RuntimeException("Node has been destroyed");
        }

        projectImpl(mNativePtr, point.getVectorAsArray(), result.getVectorAsArray());
    }
}
