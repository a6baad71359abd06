package com.motorola.ui3dv2.renderer;

/**
 * Renderer class representing a shader state.
 *
 */
public interface R_ShaderState extends R_State {
    /**
     * Selects the shader program by its integer handle.
     */
    void setShaderProgram(int shaderProgram);
}
