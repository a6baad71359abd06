/*
 * Render-state node for the GL10 path, built on A_State. Its preDraw and postDraw hooks, which
 * A_Shape3D calls around a shape's geometry, change no GL state. The depth, culling and color-mask
 * setters throw a RuntimeException.
 */
package com.motorola.ui3dv2.android.renderer;

import com.motorola.ui3dv2.RenderState;
import com.motorola.ui3dv2.renderer.R_RenderState;

import javax.microedition.khronos.opengles.GL10;

public class A_RenderState extends A_State implements R_RenderState {

    public void postDraw(GL10 gl) {
        
    }

    public void preDraw(GL10 gl) {
        
    }

    public void setDepthTest(boolean enable, RenderState.DepthFunc func) {
        throw new RuntimeException("Not Implemented");
    }

    public void setCullFace(boolean enable, RenderState.CullMode mode) {
        throw new RuntimeException("Not Implemented");
    }

    public void setColorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        throw new RuntimeException("Not Implemented");
        
    }

}
