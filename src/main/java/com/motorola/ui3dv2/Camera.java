/*
 * A scene node that views the scene into a render target. The public constructor creates the
 * renderer-side camera, binds it to the target's renderer object, sets the pick-region grid and a
 * default frustum, then registers itself with the target. When its transform is dirty and the
 * camera is live, the world transform is inverted and passed to the renderer as the view matrix. A
 * change of liveness switches the render object and the target together and recomputes the
 * pixel-perfect depth, which is posted to the world's behavior manager as a
 * FrustumChangeCondition. setFrustum has to be called before the camera goes live.
 */
package com.motorola.ui3dv2;

import com.motorola.ui3dv2.renderer.R_Camera;
import com.motorola.ui3dv2.utils.PickRegionShape3D;
import com.motorola.ui3dv2.vecmath.Transform3D;
import com.motorola.ui3dv2.vecmath.Vector3f;

import javax.microedition.khronos.opengles.GL10;

public class Camera extends Node{
    
    /**
     * Size of the pick-region grid, 4 by 4. The constructor sends it to the renderer and addGrid
     * uses it for the debug shape, so both always agree.
     */
    private static int sPickRegionRowCount = 4;
    private static int sPickRegionColCount = 4;
    
    private RenderTarget mRenderTarget;
    private int mPassMask = 0;
    private float mFov;
    /**
     * Depth at which one world unit covers one pixel. It is negative and stays 0 until
     * frustumChanged runs.
     */
    private float mPpZ = 0;

    R_Camera mRenderObject;
    /**
     * Written only in computeWorldTransform while live. getInverseWorldTransform returns this same
     * instance, so callers see later updates.
     */
    Transform3D mInverseWorldTransform = new Transform3D();
    
    PickRegionShape3D mDebugRegionShape = null;
    
    /**
     * Created lazily by getFrustumChangeCondition and then reused for every posting.
     */
    private FrustumChangeCondition mFrustumChangeCondition = null;

    Camera() {
        // Leaves the camera without a render target or render object
    }
    
    /**
     * A cameras rendertarget sets whatever it is the Camera will be
     * rendering to, ie onto the screen, or onto an offscreen buffer.
     * The dimensions of the rendertarget provide the values needed
     * to project the scene into a perspective correct representation.
     * 
     * @param renderTarget
     * @param passMask
     */
    public Camera(RenderTarget renderTarget, int passMask) {
        assert(renderTarget != null);
        mPassMask = passMask;
        mRenderTarget = renderTarget;
        // The render object has to exist before setFrustum below, because setFrustum forwards the
        // values to it.
        mRenderObject = World3D.getRenderNodeFactory().createCamera(this);
        mRenderObject.setRenderTarget(mRenderTarget.mRenderTarget);
        mRenderObject.setPickRegionSize(
                sPickRegionRowCount, sPickRegionColCount);

        // Set some reasonable default frustum values.
        setFrustum(10, 1500, 56.18f);
        
        // Registration comes last, after the render object is fully set up.
        renderTarget.setCamera(this);
    }

    /**
     * The near and far planes are only forwarded to the renderer and are not kept here. mFov is
     * stored before the live check, so it changes even when the call throws. mPpZ is not updated
     * here; it is recomputed on the next setLive.
     */
    public void setFrustum(float front, float back, float FOV) {
        mFov = FOV;
        if (mIsLive) {
            // Changing the frustum of a live camera is not supported.
            throw new RuntimeException("setFrustum for live cameras is not implemented");
        } else {
            mRenderObject.setFrustum(front, back, FOV);
        }
    }

    @ShowInEditor
    public float getFieldOfView() {
        return mFov;
    }

    public RenderTarget getRenderTarget() {
        return mRenderTarget;
    }

    @Override
    void computeWorldTransform() {
        // Only recalculate worldtransform if current transform is dirty
        if (transformIsDirty) {
            // The view matrix sent to the renderer is the inverse of the camera's placement in the
            // world.
            super.computeWorldTransform();
            if (mRenderObject!=null && mIsLive) {
                 mInverseWorldTransform.set(mWorldTransform);
                 mInverseWorldTransform.invertLocal();
                mRenderObject.setWorldTransform(mInverseWorldTransform.getMatrix());
            }
        }
    }

    @Override
    protected void setLive(boolean live, GL10 gl, World3D world) {
        // Repeated calls with the same state do nothing. frustumChanged runs last because it reads
        // the target's size.
        if (mIsLive != live) {
            super.setLive(live, gl, world);
            world.getRenderManager().setLive(mRenderObject, live, gl);
            mRenderTarget.setLive(live, gl);
            frustumChanged();
        }
    }
    
    private void addGrid() {
        // Creates at most one debug grid. It needs mCurrentWorld, so it only works once the camera
        // is attached to a world.
        if (mDebugRegionShape == null) {
            Group debugRoot = new Group();
            mDebugRegionShape = new PickRegionShape3D(this, sPickRegionRowCount, sPickRegionColCount);
            debugRoot.addChild(mDebugRegionShape);

            mCurrentWorld.addGraph(debugRoot);
        }
    }

    void frustumChanged() {
        int w = mRenderTarget.getWidth();
        int h = mRenderTarget.getHeight();
        int maxDim = w > h ? w : h;
        double halfFOV = Math.toRadians(mFov/2);
        // The longer side of the target spans the field of view. For example, 480x800 at 56.18
        // degrees gives maxDim 800, tan(28.09 degrees) ≈ 0.5337, and mPpZ ≈ -400/0.5337 ≈ -749.5.
        mPpZ = -((maxDim/2.0f)/(float)Math.tan(halfFOV));
        // The condition is posted only when the camera belongs to a world.
        if (mCurrentWorld != null) {
            getFrustumChangeCondition().setPpz(mPpZ);
            mCurrentWorld.getBehaviorManager().postCondition(mFrustumChangeCondition);
        }
    }

    @ShowInEditor
    public int getPassMask() {
        return mPassMask;
    }
    
    public float getPixelPerfectZ() {
        return mPpZ;
    }

    public float getPixelPerfectScale(float z) {
        // The scale is 1 at z == mPpZ and 2 at twice that depth. It divides by zero before
        // frustumChanged has run.
        return z / mPpZ;
    }

    public Transform3D getInverseWorldTransform() {
        return mInverseWorldTransform;
    }

    public int getRegionForPoint(float screenX, float screenY, float zDepth) {
        // Returns -1 when there is no render object, as with the package-private constructor.
        int region = -1;
        if (mRenderObject != null) {
            region = mRenderObject.getRegionForPoint(screenX, screenY, zDepth);
        }
        return region;
    }

    @Override
    public Class<Camera> getWriteClass() {
        return Camera.class;
    }

    public void project(Vector3f pointInWorld, Vector3f result) {
        if (mIsLive) {
            // On a live camera, project must run on the render manager's allowed thread. Without a
            // render object, result is left unchanged.
            mCurrentWorld.getRenderManager().commitThreadCheck();
        }
        if (mRenderObject != null) {
            mRenderObject.project(pointInWorld, result);
        }
    }

    public FrustumChangeCondition getFrustumChangeCondition() {
        if (mFrustumChangeCondition == null) {
            mFrustumChangeCondition = new FrustumChangeCondition(this);
        }
        return mFrustumChangeCondition;
    }
}
