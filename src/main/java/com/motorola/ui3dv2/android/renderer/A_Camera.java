/*
 * Camera for the GL10 path that keeps the inverse of its world transform as the view matrix. Each
 * frame, preDraw loads that matrix onto the current matrix and then runs the render target's
 * preDraw. postDraw is forwarded to the same target. setRenderTarget must be called before either
 * draw hook, and the target must be an A_RenderTarget or the cast throws ClassCastException.
 */
package com.motorola.ui3dv2.android.renderer;

import android.opengl.Matrix;

import com.motorola.ui3dv2.Camera;
import com.motorola.ui3dv2.renderer.R_Camera;
import com.motorola.ui3dv2.renderer.R_RenderTarget;
import com.motorola.ui3dv2.vecmath.Vector3f;

import javax.microedition.khronos.opengles.GL10;

public class A_Camera implements R_Camera {
    /**
     * Starts as identity, so a camera that never gets a world transform views from the origin.
     */
    private float[] mInvertedWorldTransform = new float[16];
    private float[] mWorldTransform;
    private A_RenderTarget mRenderTarget;

    public A_Camera() {
        Matrix.setIdentityM(mInvertedWorldTransform, 0);
    }

    public void destroy() {
        throw new RuntimeException("Not Implemented");
    }

    public void setWorldTransform(float[] worldTransform) {
        mWorldTransform = worldTransform;
        // The inverse is computed into the owned array at call time, so later edits to the
        // caller's array take effect only after another call.
        Matrix.invertM(mInvertedWorldTransform, 0, mWorldTransform, 0);
    }

    public void setRenderTarget(R_RenderTarget renderTarget) {
        mRenderTarget = (A_RenderTarget) renderTarget;
    }

    public void preDraw(GL10 gl) {
        // Replaces the current matrix instead of multiplying onto it, so each frame starts from
        // the view alone; A_Shape3D then pushes and multiplies its world transform on top.
        gl.glLoadIdentity();
        gl.glMultMatrixf(mInvertedWorldTransform, 0);
        mRenderTarget.preDraw(gl);
    }

    public void postDraw(GL10 gl) {
        mRenderTarget.postDraw(gl);
    }

    public void setLive(boolean mode, GL10 gl) {
        System.err.println("TODO implement A_Camera.initialize()");
    }

    public int getPassMask() {
        throw new RuntimeException("Not Implemented");
    }

    public int getRegionForPoint(float x, float y, float z) {
        return -1;
    }

    public Camera getCamera() {
        throw new RuntimeException("Not Implemented");
        
    }

    public void setFrustum(float frontClip, float backClip, float fovDegrees) {
        throw new RuntimeException("Not Implemented");
        
    }

    public void setPickRegionSize(int rows, int cols) {
        
    }

	@Override
	public void project(Vector3f pointInWorld, Vector3f result) {
		
	}
}
