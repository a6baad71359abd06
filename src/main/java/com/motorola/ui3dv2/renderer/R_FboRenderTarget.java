package com.motorola.ui3dv2.renderer;

/**
 * An offscreen render target whose result a texture state can show.
 */
public interface R_FboRenderTarget extends R_RenderTarget {
}
