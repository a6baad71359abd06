package com.motorola.ui3dv2.renderer;

/**
 * Renderer side of a TextureImage.
 */
public interface R_TextureImage {
}
