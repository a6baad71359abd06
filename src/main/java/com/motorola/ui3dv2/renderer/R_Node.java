/*
 * Base contract for renderer nodes: toggling liveness, destruction and world-matrix updates.
 */
package com.motorola.ui3dv2.renderer;

import javax.microedition.khronos.opengles.GL10;

public interface R_Node {
    void setLive(boolean isLive, GL10 gl);
    void destroy();
    void setWorldTransform(float[] matrix);
}
