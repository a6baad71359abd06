package com.motorola.ui3dv2.renderer;

import com.motorola.ui3dv2.World3D;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer side of a State. Unlike R_Node, setLive also takes the world.
 */
public interface R_State {
    void setLive(boolean isLive, GL10 gl, World3D world);
    void destroy();
}
