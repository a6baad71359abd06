/*
 * Java side of a native drawable shape. It converts Java renderer objects to native pointers and
 * forwards geometry, per-pass states, the world transform, liveness, drawing, frustum and picking
 * calls. It keeps the pass mask given with the geometry and a mask derived from the states, and
 * getPassMask chooses between them. While mNativePtr is zero, the guarded methods throw
 * RuntimeException instead of calling native code.
 */
package com.motorola.ui3dv2.renderer.nativees2;

import com.motorola.ui3dv2.RenderManager;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.State;
import com.motorola.ui3dv2.renderer.R_Camera;
import com.motorola.ui3dv2.renderer.R_GeometryBuffers;
import com.motorola.ui3dv2.renderer.R_Shape3D;
import com.motorola.ui3dv2.renderer.R_State;
import com.motorola.ui3dv2.vecmath.Vector3f;
import com.motorola.ui3dv2.vecmath.Vector4f;

import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class Es2Shape3D extends Es2Node implements R_Shape3D {

    private List<Es2Texture2DState> textureStates = new LinkedList<Es2Texture2DState>();

    private Shape3D mShape;

    /**
     * This is the pass mask supplied with the geometry. AUTO_MASK means the mask computed from the
     * states is used instead.
     */
    private int mGeometryMask = 0;
    /**
     * This is set by setStates from whether the opaque pass holds a blend state, and stays 0 until
     * setStates runs with a non-empty array.
     */
    private int mComputedMask = 0;

    public Es2Shape3D(Shape3D shape) {
        mShape = shape;
        mNativePtr = initNative();
    }

    private native long initNative();
    @Override
    protected native void destroyImpl(long ptr);
    private native void drawImpl(long ptr, int passIndex, long cameraPtr);
    private native void setGeometryBuffersImpl(long ptr, long geometryPtr);
    private native void setLiveImpl(long ptr, boolean isLive);
    private native void setWorldTransformImpl(long ptr, float[] worldTransform);
    private native long getFrustumStateImpl(long ptr, long cameraPtr);
    private native long getRegionMaskImpl(long ptr);

    private native boolean hitTestImpl(long ptr, long cameraPtr, float[] position, float[] direction);
    private native boolean projectImpl(long ptr, long cameraPtr, float[] inPoint, float[] result);
    private native void setStatesImpl(long ptr, long[] statePtrs, int stateCount, int passIndex);
    private native void setStateImpl(long ptr, long statePtr, int stateIndex, int passIndex);
    private native boolean hitTestTriangleImpl(
            long ptr, long cameraPtr,
            float[] position, float[] direction,
            float[] uvt, float[] xyz);

    /*=================================
     * Interface R_Shape3D
     *===============================*/
    @Override
    public void setGeometryBuffers(R_GeometryBuffers geometryRenderer, int passMask) {
        if (mNativePtr == 0) throw new RuntimeException("Shape3D has been destroyed");
        // The mask is recorded even when the buffers are null. A null renderer sends pointer 0 to
        // native code, and a non-null renderer must be an Es2GeometryBuffers.
        mGeometryMask = passMask;
        if(geometryRenderer == null)
        {
            setGeometryBuffersImpl(mNativePtr, 0);
        }
        else
        {
            setGeometryBuffersImpl(mNativePtr, ((Es2GeometryBuffers)geometryRenderer).mNativePtr);
        }
    }

    @Override
    public void setStates(R_State[][] childStates) {
        if (mNativePtr == 0) throw new RuntimeException("Shape3D has been destroyed");
        // A null or empty array returns early and leaves mComputedMask unchanged.
        if(childStates == null || childStates.length == 0)
            return;
        // Each pass row becomes an array of native pointers, with a null state stored as 0. A null
        // row is never sent to native code, so that pass gets no update.
        long[][] statePtrs = new long[childStates.length][];
        for (int iPass = 0; iPass < childStates.length; ++iPass) {
            if (childStates[iPass] == null) {
                statePtrs[iPass] = null;
            }
            else {
                statePtrs[iPass] = new long[childStates[iPass].length];
                for (int iState = 0; iState < statePtrs[iPass].length; ++iState) {
                    // The cast needs every element to be an Es2State, which the Es2State-typed
                    // arrays from createStateArray enforce.
                    Es2State state = (Es2State) childStates[iPass][iState];
                    if (state == null) {
                        statePtrs[iPass][iState]  = 0;
                    }
                    else {
                        statePtrs[iPass][iState] = state.mNativePtr;
                    }
                }
            }
            if(statePtrs[iPass] != null)
            {
                setStatesImpl(mNativePtr, statePtrs[iPass],statePtrs[iPass].length,iPass);
            }
        }

        // Use the transparent pass (32) when the opaque pass has a blend state, otherwise the opaque pass (4).
        if (statePtrs[Es2RenderManager.OPAQUE_INDEX] != null &&
                statePtrs[Es2RenderManager.OPAQUE_INDEX][State.RenderStates.BLEND_STATE.ordinal()] != 0) {
            // This branch needs more than OPAQUE_INDEX rows, and an opaque row longer than
            // BLEND_STATE.ordinal(), or indexing throws. Passes other than the opaque one never
            // affect the result.
            mComputedMask = RenderManager.TRANSPARENT_MASK;
        }
        else {
            // This is also the choice when the opaque row is null or its blend slot holds 0.
            mComputedMask = RenderManager.OPAQUE_MASK;
        }
    }

    @Override
    public void setState(R_State state, int stateIndex, int pass) {
        if (mNativePtr == 0) throw new RuntimeException("Shape3D has been destroyed");
        if(state == null)
        {
            // A null state clears the slot by sending pointer 0 for that state index and pass.
            setStateImpl(mNativePtr, 0, stateIndex, pass);
        }
        else
        {
            setStateImpl(mNativePtr, ((Es2State)state).mNativePtr, stateIndex, pass);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // The parent destroy runs first, and the texture state list is emptied afterwards.
        textureStates.clear();
    }

    @Override
    public void setWorldTransform(float[] transform) {
        if (mNativePtr == 0) throw new RuntimeException("Shape3D has been destroyed");
        setWorldTransformImpl(mNativePtr, transform);
    }

    @Override
    public void draw(GL10 gl, int pass, R_State[] currentStates, R_Camera camera) {
        if (mNativePtr == 0) throw new RuntimeException("Shape3D has been destroyed");
        // The GL handle and currentStates are not used. Native draw gets only the pass and the
        // camera's native pointer, so camera must be an Es2Camera.
        drawImpl(mNativePtr, pass, ((Es2Camera)camera).mNativePtr);
    }

    @Override
    public void setLive(boolean live, GL10 gl) {
        if (mNativePtr == 0) throw new RuntimeException("Shape3D has been destroyed");
        setLiveImpl(mNativePtr, live);
    }

    @Override
    public int getGeometryPassMask() {
        return mGeometryMask;
    }

    @Override
    public int getPassMask() {
        // For example, when mGeometryMask is AUTO_MASK and the opaque pass has a blend state, the
        // result is TRANSPARENT_MASK. Any other geometry mask is returned unchanged.
        return (mGeometryMask == RenderManager.AUTO_MASK) ? mComputedMask : mGeometryMask;
    }

    @Override
    public Shape3D getShape3D() {
        return mShape;
    }

    @Override
    public int getFrustumState(R_Camera camera)
    {
        if (mNativePtr == 0) throw new RuntimeException("Shape3D has been destroyed");
        // The native result is a long narrowed to int, so only its low 32 bits are kept.
        return (int)getFrustumStateImpl(mNativePtr,((Es2Camera)camera).mNativePtr);
    }

    @Override
    public boolean hitTest(R_Camera camera, Vector4f position, Vector4f direction)
    {
        if (mNativePtr == 0) throw new RuntimeException("Shape3D has been destroyed");
        return hitTestImpl(
                mNativePtr,
                ((Es2Camera)camera).mNativePtr,
                position.getVectorAsArray(),
                direction.getVectorAsArray());
    }

    @Override
    public boolean hitTest(
            R_Camera camera,
            Vector4f rayPosition,
            Vector4f rayDirection,
            float[] uvt,
            float[] xyz) {
        if (mNativePtr == 0) throw new RuntimeException("Shape3D has been destroyed");
        // This works like the ray test above, but also passes the caller's uvt and xyz arrays to
        // the native triangle test.
        return hitTestTriangleImpl(
                mNativePtr,
                ((Es2Camera)camera).mNativePtr,
                rayPosition.getVectorAsArray(),
                rayDirection.getVectorAsArray(),
                uvt, xyz);
    }

    @Override
    public boolean project(R_Camera camera, Vector3f inPoint, Vector3f result) {
        return projectImpl(
                mNativePtr,
                ((Es2Camera) camera).mNativePtr,
                inPoint.getVectorAsArray(),
                result.getVectorAsArray());
    }
}
