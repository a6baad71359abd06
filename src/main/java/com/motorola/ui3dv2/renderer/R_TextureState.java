package com.motorola.ui3dv2.renderer;

/**
 * Base of the renderer texture states.
 */
public interface R_TextureState extends R_State {
}
