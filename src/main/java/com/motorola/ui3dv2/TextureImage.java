package com.motorola.ui3dv2;

/**
 * An image a Texture2DState can show: a bitmap texture image or an FboRenderTarget.
 */
public interface TextureImage {
}
