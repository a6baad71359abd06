/*
 * Renderer-side material state holding one RGBA surface color.
 */
package com.motorola.ui3dv2.renderer;

public interface R_MaterialState extends R_State {
    void setSurfaceColor(float r, float g, float b, float a);
}
