package com.motorola.ui3dv2.utils;

import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.vecmath.Transform3D;

import javax.microedition.khronos.opengles.GL10;

/**
 * This class represents a Shape3D that is the bounding sphere of another Shape3D.
 * It copies the transform of the bounded shape.
 *
 */
public class BoundingSphereShape3D extends Shape3D {
    
    /** The shape that is being bounded */
    Shape3D mBoundedShape = null;
    
    /** The radius of the bounding sphere */
    float mRadius = 1.0f;
    
    /** The color of the bounding sphere */
    int mColor = 0xFFFFFFFF;
    
    /** The geometry that represents the sphere */
    SphereGeometry mSphereGeometry = null;
    
    /** Copy of the bounded shape's transform */
    Transform3D mBoundedTransform = new Transform3D();
    
    /**
     * Construct a new BoundingSphereShape3D of the given shape. 
     * @param bounded   The Shape3D that is being bounded.
     * @param radius    The radius of the bounding sphere.
     * @param color     The color to be applied to the bounding sphere.
     */
    public BoundingSphereShape3D(Shape3D bounded, float radius, int color) {
        mBoundedShape = bounded;
        mRadius = radius;
        mColor = color;
        setShader(Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.NO_TEXTURE, mCurrentWorld));
    }
    /**
     * Construct a new BoundingSphereShape3D of the given shape. 
     * @param bounded   The Shape3D that is being bounded.
     * @param radius    The radius of the bounding sphere.
     */
    public BoundingSphereShape3D(Shape3D bounded, float radius) {
        // The default color has every channel set to 0xFF.
        this(bounded, radius, 0xFFFFFFFF);
    }

    /**
     * The bounded shape's transform is copied onto this shape before the world transform is
     * derived, so the sphere follows the bounded shape on every recompute. With no bounded shape,
     * this shape keeps its own transform.
     */
    @Override
    protected void computeWorldTransform() {
        if (mBoundedShape != null) {
            mBoundedShape.getTransform(mBoundedTransform);
            setTransform(mBoundedTransform);           
        }
        super.computeWorldTransform();
    }
    
    @Override
    protected void setLive(boolean live, GL10 gl, World3D world) {
        // With no bounded shape the whole call is dropped, including the super call, so this shape
        // never becomes live.
        if (mBoundedShape != null) {
            if (live == true) {
                // Geometry is built once per live period. Going non-live drops it, and the next
                // live call rebuilds it with the same radius and color.
                if (mSphereGeometry == null) {
                    mSphereGeometry = new SphereGeometry(mRadius, mColor);
                    setGeometryBuffers(mSphereGeometry);
                }
            } else {
                mSphereGeometry = null;
            }
            super.setLive(live, gl, world);
        }
    }
    
    /**
     * Do not allow this shape to have debug bounds.
     */
    @Override
    protected void addDebugBounds() {

    }

    /**
     * Do not allow this shape to have debug bounds.
     */
    @Override
    protected void removeDebugBounds() {

    }
    
}
