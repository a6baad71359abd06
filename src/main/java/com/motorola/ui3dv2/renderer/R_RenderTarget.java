/*
 * Renderer-side drawing surface that can be made live, resized with a GL context and given a
 * background color.
 */
package com.motorola.ui3dv2.renderer;

import javax.microedition.khronos.opengles.GL10;

public interface R_RenderTarget {
    void setLive(boolean isLive, GL10 gl);
    void setSize(GL10 gl, int width, int height);
    void setBackgroundColor(float r, float g, float b, float a);
}
