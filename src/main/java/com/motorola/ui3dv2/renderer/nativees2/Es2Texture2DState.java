/*
 * Native texture sampling state that also tracks the Es2TextureImage it samples, so the image's
 * live count follows this state's liveness. setLive records the world and passes liveness on to
 * the current image. setTextureImage and setFbo release the old image while live, and
 * setTextureImage acquires the new one. The filter, wrap, UV transform, tile and offset setters
 * turn their arguments into GL values or float arrays and forward them to native code.
 */
package com.motorola.ui3dv2.renderer.nativees2;

import com.motorola.ui3dv2.Texture2DState;
import com.motorola.ui3dv2.TextureImage;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.renderer.R_FboRenderTarget;
import com.motorola.ui3dv2.renderer.R_Texture2DState;
import com.motorola.ui3dv2.vecmath.Transform3D;

import javax.microedition.khronos.opengles.GL10;

public class Es2Texture2DState extends Es2State implements R_Texture2DState {

    private Es2TextureImage mImage = null;
    /**
     * setLive saves this world so that later image swaps can pass the same world to
     * Es2TextureImage.setLive.
     */
    private World3D mUniverse = null;

    private native long initNative();
    private native void setTextureImpl(long ptr, long imagePtr);
    private native void setMagFilterImpl(long ptr, int magFilter);
    private native void setMinFilterImpl(long ptr, int minFilter);
    private native void setUvTransformImpl(long ptr, float[] matrix);
    private native void setTileFactorImpl(long ptr, float xstart, float ystart);
    private native void setWrapImpl(long ptr, int wrapS, int wrapT);
    private native void shadowOffsetImpl(long ptr, float xstart, float ystart);
    private native void sheenOffsetImpl(long ptr, float xstart, float ystart);

    public Es2Texture2DState() {
        mNativePtr = initNative();
    }

    /*=================================
     * Interface R_Texture2DState
     *===============================*/

    @Override
    public void setMagnificationFilter(Texture2DState.TextureFilter magFilter) {
        if (mNativePtr == 0) throw new RuntimeException("Texture2DState has been destroyed");
        setMagFilterImpl(mNativePtr, magFilter.glValue);
    }

    @Override
    public void setMinificationFilter(Texture2DState.TextureFilter minFilter) {
        if (mNativePtr == 0) throw new RuntimeException("Texture2DState has been destroyed");
        setMinFilterImpl(mNativePtr, minFilter.glValue);
    }

    @Override
    public void setWrap(Texture2DState.TextureWrap wrapS, Texture2DState.TextureWrap wrapT) {
        if (mNativePtr == 0) throw new RuntimeException("Texture2DState has been destroyed");
        setWrapImpl(mNativePtr, wrapS.glValue, wrapT.glValue);
    }

    @Override
    public void setUvTransform(Transform3D uvTransform) {
        if (mNativePtr == 0) throw new RuntimeException("Texture2DState has been destroyed");
        setUvTransformImpl(mNativePtr, uvTransform.getMatrix());
    }

    @Override
    public void setTileFactor(float xFactor, float yFactor) {
        if (mNativePtr == 0) throw new RuntimeException("Texture2DState has been destroyed");
        setTileFactorImpl(mNativePtr, xFactor, yFactor);
    }

    @Override
    public void shadowOffset(float xOffset, float yOffset) {
        if (mNativePtr == 0) throw new RuntimeException("Texture2DState has been destroyed");
        shadowOffsetImpl(mNativePtr, xOffset, yOffset);
    }

    @Override
    public void sheenOffset(float xOffset, float yOffset)  {
        if (mNativePtr == 0) throw new RuntimeException("Texture2DState has been destroyed");
        sheenOffsetImpl(mNativePtr, xOffset, yOffset);
    }

    @Override
    public void setLive(boolean live, GL10 gl, World3D universe) {
        // This is checked before super.setLive, which makes the same test, so the image count
        // changes at most once for each liveness change of this state.
        if (mIsLive != live) {
            mUniverse = universe;
            super.setLive(live, gl, universe);
            if (mImage != null) mImage.setLive(live, universe);
        }
    }

    @Override
    public void setTextureImage(TextureImage image) {
        // Releasing the old image before the swap keeps its count balanced, because each live
        // state adds exactly one count to the image it holds.
        if (mIsLive && mImage != null) mImage.setLive(false, mUniverse);
        mImage = (Es2TextureImage)image;
        // image must be a non-null Es2TextureImage, because its native pointer is read here.
        setTextureImpl(mNativePtr, mImage.mNativePtr);
        // Only a live state acquires the new image now. A state that is not live acquires it later
        // through setLive(true).
        if (mIsLive) mImage.setLive(true, mUniverse);
    }

    @Override
    public void setFbo(R_FboRenderTarget fbo) {
        ((Es2FboRenderTarget)fbo).setTextureState(this);
        // The FBO now supplies the texture, so the image is released if live and then dropped, and
        // later setLive calls no longer touch it.
        if (mIsLive && mImage != null) mImage.setLive(false, mUniverse);
        mImage = null;
    }
}
