/*
 * Renderer-side fixed-function state: face culling, depth testing with a compare function, and
 * per-channel color write masks.
 */
package com.motorola.ui3dv2.renderer;

import com.motorola.ui3dv2.RenderState;

public interface R_RenderState extends R_State {
    void setCullFace(boolean enable, RenderState.CullMode face);
    void setDepthTest(boolean enable, RenderState.DepthFunc function);
    void setColorMask(boolean r, boolean g, boolean b, boolean a);
}
