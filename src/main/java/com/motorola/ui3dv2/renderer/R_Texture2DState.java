/*
 * Renderer-side 2D texture state. It covers the image or FBO source, a UV transform, minification
 * and magnification filters, wrap modes, tiling, and the shadow and sheen offsets.
 */
package com.motorola.ui3dv2.renderer;

import com.motorola.ui3dv2.Texture2DState;
import com.motorola.ui3dv2.TextureImage;
import com.motorola.ui3dv2.vecmath.Transform3D;

public interface R_Texture2DState extends R_TextureState {
    void setTextureImage(TextureImage textureImage);
    void setUvTransform(Transform3D transform);
    void setFbo(R_FboRenderTarget fbo);
    void setMinificationFilter(Texture2DState.TextureFilter filter);
    void setMagnificationFilter(Texture2DState.TextureFilter filter);
    void setWrap(Texture2DState.TextureWrap wrapS, Texture2DState.TextureWrap wrapT);
    void setTileFactor(float s, float t);
    void shadowOffset(float s, float t);
    void sheenOffset(float s, float t);
}
