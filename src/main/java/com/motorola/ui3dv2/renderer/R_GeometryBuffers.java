/*
 * Renderer-side geometry storage that can be made live with a GL context and later destroyed.
 */
package com.motorola.ui3dv2.renderer;

import javax.microedition.khronos.opengles.GL10;

public interface R_GeometryBuffers {
    void setLive(boolean isLive, GL10 gl);
    void destroy();
}
