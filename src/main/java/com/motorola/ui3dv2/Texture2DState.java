package com.motorola.ui3dv2;

import com.motorola.ui3dv2.renderer.R_FboRenderTarget;
import com.motorola.ui3dv2.renderer.R_Texture2DState;
import com.motorola.ui3dv2.vecmath.Transform3D;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The Texture2DState encompasses information for 2D texturing
 * This class is applied to Shapes in the scene graph which encompasses the texture's rendering attributes
 */
public class Texture2DState extends TextureState {
	
    protected TextureFilter mMinFilter;
    protected TextureFilter mMagFilter;
    
    /**
     * Enumeration for specifying texture wrapping methods
     */
    public enum TextureWrap {

        /**  repeat the texture; no clamping to the edge*/
        GL_REPEAT(10497),
        
        /** clamp the texture to the edge*/
        GL_CLAMP_TO_EDGE(33071);

        /**
         * actual value of either GL_REPEAT or GL_CLAMP_TO_EDGE
         */
        public int glValue;

        TextureWrap(int glValue) {
            this.glValue = glValue;
        }
    }

    /**
     * Enumeration for specifying texture filtering methods
     */
    public enum TextureFilter {
        /** implements OpenGL ES linear filtering */
        GL_LINEAR(9729),
        
        /** implements OpenGL ES nearest filtering*/
        GL_NEAREST(9728);

        /**
         *  OpenGL ES values either GL_LINEAR, GL_NEAREST
         */
        public int glValue;

        TextureFilter(int glValue) {
            this.glValue = glValue;
        }
    }

    /**
     * Constructs a Texture2DState without a defined image
     */
    public Texture2DState() {
        mMinFilter = TextureFilter.GL_LINEAR;
        mMagFilter = TextureFilter.GL_LINEAR;
        // The render object is created before any setter, because every setter below casts and
        // forwards to it.
        mRenderObject = World3D.getRenderNodeFactory().createRendererState(this);
    }

    /**
     * Constructs a Texture2DState with the supplied textureImage
     */
    public Texture2DState(TextureImage textureImage) {
        // Both filters start linear, matching the no-image constructor, so the getters have a
        // value before any setter runs.
        mMinFilter = TextureFilter.GL_LINEAR;
        mMagFilter = TextureFilter.GL_LINEAR;

        mRenderObject = World3D.getRenderNodeFactory().createRendererState(this);
        // A framebuffer render target is bound through its render target, and any other image is
        // passed as-is to the renderer.
        if (textureImage instanceof FboRenderTarget) {
            ((R_Texture2DState) (mRenderObject)).setFbo((R_FboRenderTarget) ((FboRenderTarget) textureImage).mRenderTarget);
        } else {
            ((R_Texture2DState) mRenderObject).setTextureImage(textureImage);
        }
    }

    /**
     * Sets the minification filter function to the supplied filter
     * 
     * @param minFilter
     * @see TextureFilter
     */
    public void setMinificationFilter(TextureFilter minFilter) {
        // The Java copy is kept so the getter answers without asking the renderer. Writing only
        // the render object would leave the getter stale.
        this.mMinFilter = minFilter;
        ((R_Texture2DState) mRenderObject).setMinificationFilter(minFilter);
    }

    /**
     * Gets the minification filter function
     * @return the textureFilter object
     * @see TextureFilter
     */
    public TextureFilter getMinificationFilter() {
    	
    	return mMinFilter;
    }
    
    /**
     * Sets the magnification filter function to the supplied filter
     * 
     * @param magFilter
     * @see TextureFilter
     */
    public void setMagnificationFilter(TextureFilter magFilter) {
        // Kept in step with the render object for the same reason as the minification filter.
        this.mMagFilter = magFilter;
        ((R_Texture2DState) mRenderObject).setMagnificationFilter(magFilter);
    }

    /**
     * Gets the magnification filter function
     * @return the textureFilter object
     * @see TextureFilter
     */
    public TextureFilter getMagnificationFilter() {
    	
    	return mMagFilter;
    }

    /**
     * Sets the wrap functions in the s and t directions (u, v) to the supplied mode
     * 
     * @param sWrap
     * @param tWrap
     * @see {@link TextureWrap}
     */
    public void setWrap(TextureWrap sWrap, TextureWrap tWrap) {
        ((R_Texture2DState) mRenderObject).setWrap(sWrap, tWrap);
    }

    /**
     * Forwarded to the renderer only. No copy is kept here, so there is no getter for it.
     */
    public void setUvTransform(Transform3D transform) {
        ((R_Texture2DState) mRenderObject).setUvTransform(transform);
    }

    
    /**
     * Procedurally tiles a texture image
     * @param tilex : uniform tile scale along the x-plane
     * @param tiley : uniform tile scale along the y-plane
     */
    public void setTileFactor(float tilex, float tiley) {
        ((R_Texture2DState) mRenderObject).setTileFactor(tilex, tiley);
    }
    
    /**
     * Used for shadowing effect
     * @param offx
     * @param offy
     */
    public void shadowOffset(float offx, float offy) {
        ((R_Texture2DState) mRenderObject).shadowOffset(offx, offy);
    }

    /**
     * Used for sheen effect
     * @param offx
     * @param offy
     */
    public void sheenOffset(float offx, float offy) {
        ((R_Texture2DState) mRenderObject).sheenOffset(offx, offy);
    }

    /** {@hide} */
    @Override
    public void write(DataOutputStream dos, IOManager ioManager) throws IOException {
        // Adds nothing beyond TextureState's data, so read() must also add nothing to keep the
        // stream aligned.
        super.write(dos, ioManager);
    }

    /** {@hide} */
    @Override
    public void read(DataInputStream dis, IOManager ioManager) throws IOException {
        super.read(dis, ioManager);
    }

}
