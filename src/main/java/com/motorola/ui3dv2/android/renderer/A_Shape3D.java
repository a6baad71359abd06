/*
 * Draws one shape in the GL10 renderer. For a given pass it runs each non-null state's preDraw,
 * draws the geometry under the shape's world transform, and then runs the same states' postDraw.
 * States are held in a pass-by-slot array and geometry as an A_GeometryBuffers, both cast from the
 * renderer interfaces, so other implementations fail with ClassCastException. After destroy clears
 * both, draw skips the state and geometry steps.
 */
package com.motorola.ui3dv2.android.renderer;

import android.util.Log;

import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.renderer.R_Camera;
import com.motorola.ui3dv2.renderer.R_GeometryBuffers;
import com.motorola.ui3dv2.renderer.R_Shape3D;
import com.motorola.ui3dv2.renderer.R_State;
import com.motorola.ui3dv2.vecmath.Vector3f;
import com.motorola.ui3dv2.vecmath.Vector4f;

import javax.microedition.khronos.opengles.GL10;

public class A_Shape3D implements R_Shape3D {
	private float[] mWorldTransform = null;
	/**
	 * Indexed as [pass][slot]; slots may be null and are skipped.
	 */
	private A_State[][] mStates; 
	private A_GeometryBuffers mGeomBuffers = null;
	private Shape3D mShape;
	public A_Shape3D(Shape3D castShape3D, R_GeometryBuffers geomBuffer,
			R_State[][] states) {
		mShape = castShape3D;
		mStates = (A_State[][])states;
		mGeomBuffers = (A_GeometryBuffers)geomBuffer;
	}

	public void setWorldTransform(float[] worldTransform) {
		Log.d("A_Shape3D", "setWT " + worldTransform);
		mWorldTransform = worldTransform;
	}

	public void destroy() {
		mGeomBuffers = null;
		mStates = null;
	}

	public void draw(GL10 gl, int pass, R_State[] currentStates,
			R_Camera currentCamera) {

		Log.d("A_Shape3D", "draw");
		if (mStates != null) {
			// pass must be a valid first index of mStates, or this array access throws.
			for (int i = 0; i < mStates[pass].length; i++) {
				A_State state = mStates[pass][i];

				if (state != null)
					state.preDraw(gl);
			}
		}

		if (mGeomBuffers != null) {
			// Push and pop restore the caller's matrix for the next shape. The world transform is
			// multiplied onto the view matrix loaded by the camera.
			gl.glPushMatrix();
			// setWorldTransform must have supplied a 16-float matrix before geometry is drawn.
			gl.glMultMatrixf(mWorldTransform, 0);
			mGeomBuffers.draw(gl);
			gl.glPopMatrix();

		}

		if (mStates != null) {
			// postDraw runs in the same forward order as preDraw, not in reverse.
			for (int i = 0; i < mStates[pass].length; i++) {
				A_State state = mStates[pass][i];

				if (state != null)
					state.postDraw(gl);
			}
		}
	}

	public void setGeometryBuffers(R_GeometryBuffers geometryBuffers, int passMask) {
		// passMask is ignored, so the same buffers are used for every pass.
		mGeomBuffers = (A_GeometryBuffers)geometryBuffers;
	}

	public void setStates(R_State[][] states) {
		mStates = (A_State[][])states;
	}

	public void setState(R_State state, int stateIndex, int passIndex) {
		// Requires mStates and the target slot to exist already; this only replaces an entry and
		// never grows the arrays.
		mStates[passIndex][stateIndex] = (A_State)state;
	}

	public void setLive(boolean mode, GL10 gl) {
		System.err.println("TODO A_Shape3D:setLive setup geomBuffer");
	}

	public int getFrustumState(R_Camera currentCamera) {
		return -1;
	}

	public int getGeometryPassMask() {
		throw new RuntimeException("Not Implemented");
	}

	public int getPassMask() {
		throw new RuntimeException("Not Implemented");
	}

    public Shape3D getShape3D() {
        return mShape;
    }

    @Override
    public boolean hitTest(R_Camera currentCamera, Vector4f pt1Head,
            Vector4f pt2Head) {
        return false;
    }

    @Override
    public boolean hitTest(R_Camera currentCamera, Vector4f pt1Head,
            Vector4f pt2Head, float[] assumeNullCollisionPoint,
            float[] assumeNullTrianglePoints) {
        return false;
    }

	@Override
	public boolean project(R_Camera currentCamera, Vector3f inPoint,
			Vector3f result) {
		return false;
	}

}
