package com.motorola.ui3dv2.renderer.nativees2;

import com.motorola.ui3dv2.TextureImage;
import com.motorola.ui3dv2.World3D;

/**
 * Texture image of the desktop build, whose pixels the desktop host supplies. This side only
 * counts liveness; it has no native object and binds nothing.
 */
public class Es2DesktopTextureImage extends Es2TextureImage implements TextureImage {
    @Override
    protected void setLiveImpl(long ptr, boolean isLive) {
    }

    @Override
    protected void bindImage(World3D world) {
    }
}
