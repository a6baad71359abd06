package com.motorola.ui3dv2.utils;

import com.motorola.ui3dv2.NinePatchGeometryBuffers;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.Texture2DState;

/**
 * A nine-patch shape of the given size, optionally textured, showing the whole texture.
 */
public class NinePatchShape extends Shape3D {
    public NinePatchShape(float marginX, float marginY, float texWidth, float texHeight,
            float width, float height, Texture2DState texture, int passMask) {
        NinePatchGeometryBuffers geometry = new NinePatchGeometryBuffers(marginX, marginY, texWidth, texHeight);
        geometry.setSize(width, height, 0.0f, 0.0f, 1.0f, 1.0f);
        setGeometryBuffers(geometry, passMask);
        if (texture != null) {
            setTexture(texture, passMask);
        }
    }
}
