/*
 * Callback contract for receiving the new pixel size of a render target.
 */
package com.motorola.ui3dv2;

/**
 * Told when a RenderTarget changes size. Called on the rendering thread.
 */
public interface RenderTargetListener {
    void resized(int width, int height);
}
