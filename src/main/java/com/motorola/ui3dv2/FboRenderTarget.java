package com.motorola.ui3dv2;

import com.motorola.ui3dv2.renderer.R_RenderTarget;

import javax.microedition.khronos.opengles.GL10;

/**
 * FboRenderTarget is an offscreen framebuffer render target. It implements
 * both RenderTarget and TextureImage so it can be used to render scenes to
 * offscreen buffers as well as to texture map them onto shape3ds.
 */
public class FboRenderTarget extends RenderTarget implements TextureImage {

    /**
     * Does nothing for this offscreen target.
     */
    public void requestRender() {}

    public FboRenderTarget(int width, int height) {
        mRenderTarget = World3D.getRenderNodeFactory().createRenderTarget(this);
        mRenderTarget.setSize(null, width, height);
    }
    
    /**
     * Looking up the ES2 class by name means it is needed only at run time. If it is absent, a
     * RuntimeException is thrown.
     */
    @Override
    public Class<? extends R_RenderTarget> getRendererClass() {
        
        Class<?> theClass = null;
        try {
            theClass = Class.forName("com.motorola.ui3dv2.renderer.nativees2.Es2FboRenderTarget");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException (
                "Failed to find class " + 
                "com.motorola.ui3dv2.renderer.nativees2.Es2FboRenderTarget");
        }
        // Unchecked cast; nothing here verifies that the class extends R_RenderTarget.
        return (Class<? extends R_RenderTarget>) theClass;
    }
    
    @Override
    protected void setLive(boolean live, GL10 gl) {
        mRenderTarget.setLive(live, gl);
    }
    
}
