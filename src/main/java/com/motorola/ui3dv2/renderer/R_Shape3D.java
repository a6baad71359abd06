/*
 * Renderer-side drawable shape organized by passes. States sit in a pass-by-unit grid and geometry
 * is held per pass. draw() renders one pass for a camera, with optional override states. It also
 * projects points, ray-tests the shape (optionally returning texture coordinate and normal) and
 * reports pass masks and frustum state.
 */
package com.motorola.ui3dv2.renderer;

import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.vecmath.Vector3f;
import com.motorola.ui3dv2.vecmath.Vector4f;

import javax.microedition.khronos.opengles.GL10;

public interface R_Shape3D extends R_Node {
    void setStates(R_State[][] states);
    void setState(R_State state, int pass, int unit);
    void setGeometryBuffers(R_GeometryBuffers geometryBuffers, int pass);
    void draw(GL10 gl, int pass, R_State[] overrideStates, R_Camera camera);
    boolean project(R_Camera camera, Vector3f point, Vector3f result);
    boolean hitTest(R_Camera camera, Vector4f start, Vector4f end);
    boolean hitTest(R_Camera camera, Vector4f start, Vector4f end, float[] texCoord,
            float[] normal);
    int getPassMask();
    int getFrustumState(R_Camera camera);
    int getGeometryPassMask();
    
    Shape3D getShape3D();
}
