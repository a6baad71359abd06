/*
 * Renderer-side camera contract. It binds a render target, wraps drawing in preDraw/postDraw and
 * sets the projection frustum. It also answers pass-mask, pick-region and point-projection
 * queries.
 */
package com.motorola.ui3dv2.renderer;

import com.motorola.ui3dv2.Camera;
import com.motorola.ui3dv2.vecmath.Vector3f;

import javax.microedition.khronos.opengles.GL10;

public interface R_Camera extends R_Node {
    void setRenderTarget(R_RenderTarget renderTarget);
    Camera getCamera();
    void preDraw(GL10 gl);
    void postDraw(GL10 gl);
    void setFrustum(float near, float far, float fov);
    int getPassMask();
    void setPickRegionSize(int rows, int columns);
    int getRegionForPoint(float x, float y, float z);
    void project(Vector3f point, Vector3f result);
}
