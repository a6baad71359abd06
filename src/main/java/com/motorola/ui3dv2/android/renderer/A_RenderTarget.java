/*
 * Base for fixed-function render targets; it requires the preDraw and postDraw hooks, each with
 * the GL10 it draws through.
 */
package com.motorola.ui3dv2.android.renderer;

import com.motorola.ui3dv2.renderer.R_RenderTarget;

import javax.microedition.khronos.opengles.GL10;

/**
 * Fixed-function render target; the camera calls preDraw and postDraw around its passes.
 */
public abstract class A_RenderTarget implements R_RenderTarget {
    public abstract void preDraw(GL10 gl);

    public abstract void postDraw(GL10 gl);
}
