/*
 * Draws a rowCount by colCount line grid from GridGeometry in a fixed colour with the untextured
 * shader. The grid is attached to the camera: each world-transform update copies the camera's
 * inverse world transform into the shape's own transform first.
 */
package com.motorola.ui3dv2.utils;

import com.motorola.ui3dv2.Camera;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.vecmath.Transform3D;

import javax.microedition.khronos.opengles.GL10;

public class PickRegionShape3D extends Shape3D {
    private static final int sLineColor = 0xFF0000FF;
    Camera mCamera = null;
    GridGeometry mGridGeometry = null;
    Transform3D mCameraTransform = new Transform3D();
    int mRowCount;
    int mColCount;

    /**
     * Creates a grid of rowCount x colCount regions that follows the camera.
     */
    public PickRegionShape3D(Camera camera, int rowCount, int colCount) {
        mCamera = camera;
        mRowCount = rowCount;
        mColCount = colCount;
        mGridGeometry = new GridGeometry(mCamera, mRowCount, mColCount, sLineColor);
        setGeometryBuffers(mGridGeometry);
        setShader(Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.NO_TEXTURE, 
						   mCurrentWorld));
    }

    protected void addDebugBounds() {
    }

    protected void removeDebugBounds() {
    }

    /**
     * Sets the transform before super computes the world transform, so the grid moves with the
     * camera.
     */
    protected void computeWorldTransform() {
        if (mCamera != null) {
            mCameraTransform.set(mCamera.getInverseWorldTransform());
            setTransform(mCameraTransform);
        }
        super.computeWorldTransform();
    }

    protected void setLive(boolean live, GL10 gl, World3D world) {
        if (mCamera != null) {
            // When a camera is set, going live rebuilds the grid if a previous un-live call
            // dropped it. With no camera, super.setLive is never called.
            if (live) {
                if (mGridGeometry == null) {
                    mGridGeometry = new GridGeometry(mCamera, mRowCount, mColCount, sLineColor);
                    setGeometryBuffers(mGridGeometry);
                }
            } else {
                mGridGeometry = null;
            }
            super.setLive(live, gl, world);
        }
    }
}
