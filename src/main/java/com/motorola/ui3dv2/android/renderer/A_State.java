/*
 * Base for fixed-function render states. mDirtyBits collects changed fields by OR, so several
 * setters between draws are applied together. setLive and destroy do nothing by default.
 */
package com.motorola.ui3dv2.android.renderer;

import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.renderer.R_State;

import javax.microedition.khronos.opengles.GL10;

/**
 * Fixed-function state applied around each draw. Setters mark dirty bits that preDraw reads and
 * clears.
 */
public abstract class A_State implements R_State {
    protected int mDirtyBits = 0;

    protected void markDirty(int bits) {
        mDirtyBits |= bits;
    }

    public abstract void preDraw(GL10 gl);

    public abstract void postDraw(GL10 gl);

    public void setLive(boolean isLive, GL10 gl, World3D world) {
    }

    public void destroy() {
    }
}
