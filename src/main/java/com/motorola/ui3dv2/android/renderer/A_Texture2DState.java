/*
 * Manages one GL texture for a bitmap image on the GL10 path. preDraw enables 2D texturing. On
 * first use it generates the texture name, sets the filters and clamp-to-edge wrapping, and has
 * the image upload itself. On later frames it rebinds the texture, re-uploading when the image
 * reports a change or reapplying parameters when a setter marked them dirty. postDraw disables 2D
 * texturing, and the dirty bits, set through A_State's markDirty, are cleared at the end of every
 * preDraw.
 */
package com.motorola.ui3dv2.android.renderer;

import com.motorola.ui3dv2.Texture2DState;
import com.motorola.ui3dv2.TextureImage;
import com.motorola.ui3dv2.android.BitmapTextureImage;
import com.motorola.ui3dv2.renderer.R_FboRenderTarget;
import com.motorola.ui3dv2.renderer.R_Texture2DState;
import com.motorola.ui3dv2.vecmath.Transform3D;

import javax.microedition.khronos.opengles.GL10;

public class A_Texture2DState extends A_State implements R_Texture2DState {

    private BitmapTextureImage mTextureImage;
    /**
     * Holds the single generated texture name; stays null until the first preDraw that has an
     * image set.
     */
    private int[] mTextures = null;
    /**
     * Both filters default to nearest-neighbour sampling and take effect at the next preDraw.
     */
    protected int mMinFilter = Texture2DState.TextureFilter.GL_NEAREST.glValue;
    protected int mMagFilter = Texture2DState.TextureFilter.GL_NEAREST.glValue;

    /**
     * Separate bit flags ORed into mDirtyBits; preDraw only tests whether any bit is set, not
     * which one.
     */
    protected final static int MODE_DIRTY = 1;
    protected final static int MIN_FILTER_DIRTY = 1 << 8;
    protected final static int MAG_FILTER_DIRTY = 1 << 12;
    protected final static int WRAP_DIRTY = 1 << 4;

    public void setTextureImage(TextureImage textureImage) {
        mTextureImage = (BitmapTextureImage) textureImage;
    }

    public void setMinificationFilter(Texture2DState.TextureFilter minFilter) {
        mMinFilter = minFilter.glValue;
        markDirty(MIN_FILTER_DIRTY);
    }

    public void setMagnificationFilter(Texture2DState.TextureFilter magFilter) {
        mMagFilter = magFilter.glValue;
        markDirty(MAG_FILTER_DIRTY);
    }

    public void setWrap(Texture2DState.TextureWrap wrapS, Texture2DState.TextureWrap wrapT) {
        markDirty(WRAP_DIRTY);
        throw new RuntimeException("Not Implemented");
    }

    public void postDraw(GL10 gl) {
        gl.glDisable(GL10.GL_TEXTURE_2D);
    }

    @Override
    public void preDraw(GL10 gl) {
        gl.glEnable(GL10.GL_TEXTURE_2D);
        // The texture name is generated only once, on the first preDraw after an image is set;
        // mTextures stays non-null from then on.
        if (mTextures == null && mTextureImage != null) {
            mTextures = new int[1];
            gl.glGenTextures(1, mTextures, 0);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextures[0]);

            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, mMagFilter);
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, mMinFilter);

            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            // The image uploads its pixels into the texture bound just above, so the bind has to
            // come first.
            mTextureImage.draw(gl);
        } else if (mTextures == null) {
            // No image has been set yet, so there is no texture to bind.
        } else if(mTextureImage.hasChanged()){
            // A changed image is re-uploaded into the same texture name, with every parameter
            // applied again.
            gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextures[0]);
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, mMagFilter);
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, mMinFilter);

            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            mTextureImage.draw(gl);
        } else {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextures[0]);
            if (mDirtyBits != 0) {
                // Any dirty bit reapplies all texture parameters
                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, mMagFilter);
                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, mMinFilter);

                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

            }
        }
        // Cleared even when no texture exists yet, so filter changes made before an image is
        // attached are not flagged later; the stored filter values are still used when the texture
        // is created.
        mDirtyBits = 0;
    }

    public void setUvTransform(Transform3D transform) {
        throw new RuntimeException("Not Implemented");
    }

	@Override
	public void setTileFactor(float tilex, float tiley) {
		
	}

	@Override
	public void setFbo(R_FboRenderTarget image) {
		throw new RuntimeException("Not Implemented");
	}

	@Override
	public void shadowOffset(float offx, float offy) {
		
	}

	@Override
	public void sheenOffset(float offx, float offy) {
		
	}
}
