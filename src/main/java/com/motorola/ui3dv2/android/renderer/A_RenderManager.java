/*
 * GLES1 RenderManager whose parseExtensions fills the base class's texture unit count and
 * non-power-of-two flag from the current GL context.
 */
package com.motorola.ui3dv2.android.renderer;

import com.motorola.ui3dv2.RenderManager;
import com.motorola.ui3dv2.World3D;

import javax.microedition.khronos.opengles.GL10;

/**
 * Render manager of the fixed-function (GLES1) path.
 */
public class A_RenderManager extends RenderManager {
    public A_RenderManager(World3D world) {
        super(world);
    }

    /**
     * Reads the texture unit count and non-power-of-two support from the GL context.
     */
    public void parseExtensions(GL10 gl) {
        int[] units = new int[1];
        gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_UNITS, units, 0);
        mTextureUnits = units[0];
        String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
        // A null extension string counts as no non-power-of-two support.
        mNpotTextures = extensions != null && extensions.contains("GL_OES_texture_npot");
    }
}
