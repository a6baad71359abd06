/*
 * Renderer-side blend state, set from a pair of blend function arguments.
 */
package com.motorola.ui3dv2.renderer;

public interface R_BlendState extends R_State {
    void setBlendFunc(int s, int d);
}
