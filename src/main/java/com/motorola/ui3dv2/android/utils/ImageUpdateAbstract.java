package com.motorola.ui3dv2.android.utils;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.motorola.ui3dv2.ArmingCondition;
import com.motorola.ui3dv2.BehaviorImpl;
import com.motorola.ui3dv2.BehaviorManager;
import com.motorola.ui3dv2.RenderListener;
import com.motorola.ui3dv2.Texture2DState;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.android.renderer.Es2BitmapTextureImage;
import com.motorola.ui3dv2.android.renderer.Es2BitmapZeroCopyTextureImage;
import com.motorola.ui3dv2.renderer.nativees2.Es2TextureImage;
import com.motorola.ui3dv2.utils.GraphUtils;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Behavior that owns a texture image sized to a view and pushes bitmap, size and texture changes
 * to the renderer. The mSet* flags record pending changes; commit applies and clears them while
 * holding drawLock.
 */
public abstract class ImageUpdateAbstract extends BehaviorImpl implements RenderListener {
    private static final boolean LOCAL_LOGD = false;

    private static final String TAG = "ImageUpdateAbstract";

    protected int mViewWidth;
    protected int mViewHeight;
    protected float mS, mT, mU, mV;

    protected Texture2DState mTextureState;

    /**
     * Handed to every zero-copy image created below, so view drawing and texture upload exclude
     * each other. Because it is reentrant, a method holding it may call others that lock it again,
     * as handleSetLive does.
     */
    private final ReentrantLock drawLock = new ReentrantLock();

    protected Bitmap mBitmap;

    protected boolean mSetBitmap = false;
    protected boolean mSetSize = false;

    protected boolean mSetTexture = false;

    private boolean mCanOnlyRenderOnce = false;

    /**
     * Texture image the bitmap is drawn into
     */
    private Es2TextureImage mImage = null;
    private Bitmap mBm = null;

    private boolean mCanDraw = true;

    // note that we need to recycle old images that may still be referenced by JNI: since bitmaps are equal to
    // GL textures in memory size, the application could double/triple memory usage if we don't recycle it.
    // Does not apply to ByCopy copies.
    private ArrayList<Es2BitmapZeroCopyTextureImage> mImagesToBeRecycled = new ArrayList<Es2BitmapZeroCopyTextureImage>();

    /**
     * Every call must be paired with releaseDrawLock on the same thread.
     */
    public void getDrawLock() {
        drawLock.lock();
    }

    public void releaseDrawLock() {
        drawLock.unlock();
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        mSetBitmap = true;
        mBitmap = bitmap;

        // Pairs with lockBitmap in isOkToDraw; the bitmap stays locked between the two calls.
        if (World3D.ENABLE_ZERO_COPY_IMAGE) {
            // release the bitmap locked in isOkToDraw
            ((Es2BitmapZeroCopyTextureImage) mImage).unlockBitmap(mBitmap);
        }


        // A texture state is made once per image; handleSetLive and createImage set it to null so
        // the next setBitmap wraps the current image.
        if (mTextureState == null) {
            if (World3D.ENABLE_ZERO_COPY_IMAGE) {
                mTextureState = new Texture2DState((Es2BitmapZeroCopyTextureImage) mImage);
            } else {
                mTextureState = new Texture2DState((Es2BitmapTextureImage) mImage);
            }

            mTextureState.setMagnificationFilter(Texture2DState.TextureFilter.GL_LINEAR);
            mTextureState.setMinificationFilter(Texture2DState.TextureFilter.GL_LINEAR);
            applySetTexture(mTextureState);
        }

        // Arming the next frame makes commit run and post the bitmap.
        setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
    }


    /**
     * Proper place to set the Bitmap
     *
     * @param bm
     * @param img
     */
    private void setBitmapData(Bitmap bm, Es2TextureImage img) {
        mBm = bm;
        mImage = img;
    }

    /**
     * Returns if bitmap can be drawn and fetches the bitmap to draw into if so. Should be locking around a draw
     * @param r
     *            clip rect; set to the whole view if the image can only be rendered once
     * @return true if bitmap can be drawn
     */
    public boolean isOkToDraw(Rect r) {
        // While drawing is disabled, mBitmap keeps its old value and the image is not locked.
        if (mCanDraw) {
            // Rendering only once requires drawing the whole view
            if (mCanOnlyRenderOnce) {
                // This also widens the caller's rect, so the caller clips to the whole view.
                r.set(0, 0, mViewWidth, mViewHeight);
            }

            if (World3D.ENABLE_ZERO_COPY_IMAGE) {
                mBitmap = ((Es2BitmapZeroCopyTextureImage) mImage).lockBitmap(r);
            } else {
                mBitmap = mBm;
            }
        }

        // Throws rather than returning true with no bitmap to draw into.
        if (mCanDraw && mBitmap == null) {
            throw new RuntimeException("Null bitmap from image " + mImage.getClass().getName());
        }

        return mCanDraw;
    }

    public void setAllowedToDraw(boolean val) {
        // Taking the lock waits for any commit or draw in progress before the flag changes.
        getDrawLock();
        // deactivate while in OpenGL code (would crash the app if the Bitmap is used)
        mCanDraw = val;
        releaseDrawLock();
    }

    public void handleSetLive(boolean isLive) {
        getDrawLock();
        // deactivate while in OpenGL code (would crash the app if the Bitmap is used)
        setAllowedToDraw(isLive);

        // Going live rebuilds the image at the last known view size; createImage does nothing if
        // that size has a zero side.
        if (isLive) {
            // re-create image
            createImage(mViewWidth, mViewHeight);
        } else {
            // texture resources will be destroyed. Reset status to avoid fetching the null texture again
            mSetBitmap = false;
            // Clearing these stops the next commit from pushing state into textures that are being
            // destroyed.
            mSetTexture = false;
            mSetSize = false;
            mTextureState = null;

            // only one image can be destroyed at this point. Others will be destroyed on the next 'commit' method
            if (mImage != null) {
                if (World3D.ENABLE_ZERO_COPY_IMAGE) {
                    ((Es2BitmapZeroCopyTextureImage) mImage).recycle();
                }
                mImage = null;
            }
        }
        releaseDrawLock();
    }

    /**
     * Creates an image keeping the current render-once setting
     * @param w
     * @param h
     */
    public void createImage(int w, int h) {
        createImage(w, h, mCanOnlyRenderOnce, false);
    }

    /**
     * Creates an image
     *
     * @param w
     *            Image width (will possibly be modified to respect pow2 requirements)
     * @param h
     *            Image height (will possibly be modified to respect pow2 requirements)
     * @param canOnlyRenderOnce
     *            Can be true if you want the copy to happen only once, even if the texture is used again. Should be true for static stuff
     * @param force
     *            Recreates the image even if width and height are unchanged
     */
    public void createImage(int w, int h, boolean canOnlyRenderOnce, boolean force) {
        getDrawLock();

        mCanOnlyRenderOnce = canOnlyRenderOnce;

        // A zero side keeps the previous image; only the render-once setting is stored.
        if ((w == 0) || (h == 0)) {
            releaseDrawLock();
            return;
        }

        // Only recreate the image when forced, resized or missing
        if (force || (mViewWidth != w) || (mViewHeight != h) || (mImage == null)) {
            float s, t, u, v;

            mViewWidth = w;
            mViewHeight = h;

            int wImage = mViewWidth;
            int hImage = mViewHeight;

            // Without NPOT support the image is resized to powers of two, and only part of it maps
            // to the view.
            if (!World3D.npotTexturesSupported()) {
                wImage = GraphUtils.nearestPowerOf2(wImage);
                hImage = GraphUtils.nearestPowerOf2(hImage);
            }

            // always recycle anything - when recreating below we'll assign mImage, which is not necessarily the old image!
            if (World3D.ENABLE_ZERO_COPY_IMAGE) {
                if (mImage != null) {
                    // old zero copy images are recycled on the next commit
                    mImagesToBeRecycled.add((Es2BitmapZeroCopyTextureImage) mImage);
                }

                mImage = new Es2BitmapZeroCopyTextureImage(wImage, hImage, drawLock, !canOnlyRenderOnce);
            } else {
            	if ( mBm != null )
            		mBm.recycle();

            	mBm = Bitmap.createBitmap(wImage, hImage, Bitmap.Config.ARGB_8888);
                mImage = new Es2BitmapTextureImage();
            }

            // In zero-copy mode mBm is not replaced, so it keeps whatever it held before.
            setBitmapData(mBm, mImage);

            // Forces setBitmap to build a new texture state for the new image.
            mTextureState = null;
			s = 0;
            t = 0;
            // Fraction of the image the view covers, e.g. a 300 by 200 view in a 512 by 256 image
            // gives u = 0.586 and v = 0.781.
            u = (float) mViewWidth / (float) wImage;
            v = (float) mViewHeight / (float) hImage;

            applySetSize(w, h, s, t, u, v);
            // Stays null until the first image is created, so getOrigTexCoords can return null.
            mOrigTexCoords = new float[] { s, v, u, v, s, t, u, t };
        }

        releaseDrawLock();
    }

    /**
     * Records a size for commitSize to apply and arms a commit; the lock is released before
     * arming.
     */
    public void applySetSize(int screenWidth, int screenHeight, float s, float t, float u, float v) {
        getDrawLock();

        mSetSize = true;
        mViewWidth = screenWidth;
        mViewHeight = screenHeight;
        mS = s;
        mT = t;
        mU = u;
        mV = v;

        releaseDrawLock();

        setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
    }

    /**
     * Set the texture used to compose the image
     *
     * @param tstate
     *            Texture to draw onto.
     */
    private void applySetTexture(Texture2DState tstate) {
        getDrawLock();

        mTextureState = tstate;
        mSetTexture = true;

        releaseDrawLock();

        setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
    }


    /**
     * Texture and size are committed before the bitmap is posted, and replaced images are recycled
     * last. Holding the draw lock keeps view drawing away from the bitmap meanwhile.
     */
    @Override
    public void commit(ArmingCondition reason) {
        getDrawLock();

        if (mSetTexture) {
            commitTexture();
            mSetTexture = false;
        }

        if (mSetSize) {
            commitSize();
            mSetSize = false;
        }

        if (mSetBitmap) {
            if (World3D.ENABLE_ZERO_COPY_IMAGE) {
                ((Es2BitmapZeroCopyTextureImage) mImage).post();
            } else {
                ((Es2BitmapTextureImage) mImage).setBitmapByRef(mBitmap, null);
            }

            mSetBitmap = false;
        }

        // Images replaced in createImage are freed here, one commit after replacement.
        for (Es2BitmapZeroCopyTextureImage img : mImagesToBeRecycled) {
            img.recycle();
        }
        mImagesToBeRecycled.clear();

        releaseDrawLock();
    }

    /**
     * Applies a pending texture change. Called from commit while holding the draw lock.
     */
    protected abstract void commitTexture();

    /**
     * Applies a pending size change. Called from commit while holding the draw lock.
     */
    protected abstract void commitSize();

    /*
     * (non-Javadoc)
     *
     * @see com.motorola.ui3dv2.RenderListener#renderStart()
     */
    @Override
    public void renderStart() {
        if (World3D.ENABLE_ZERO_COPY_IMAGE) {
            if (mImage != null) {
                ((Es2BitmapZeroCopyTextureImage) mImage).renderStart();
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.motorola.ui3dv2.RenderListener#renderEnd()
     */
    @Override
    public void renderEnd() {
        if (World3D.ENABLE_ZERO_COPY_IMAGE) {
            if (mImage != null) {
                ((Es2BitmapZeroCopyTextureImage) mImage).renderEnd();
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.motorola.ui3dv2.RenderListener#swapEnd()
     */
    @Override
    public void swapEnd() {
        if (World3D.ENABLE_ZERO_COPY_IMAGE) {
            if (mImage != null) {
                ((Es2BitmapZeroCopyTextureImage) mImage).swapEnd();
            }
        }
    }

    private float[] mOrigTexCoords;
    /**
     * Gets original tex coords of the bound image, which is a function of the texture POT size and view size
     * @return Order is (s, v), (u, v), (s, t), (u, t)
     */
    public float[] getOrigTexCoords() {
        return mOrigTexCoords;
    }

    /**
     * Recycles the bitmap of this image
     */
    public void destroy() {
        // Only the by-copy bitmap is recycled here; zero-copy images are recycled through commit
        // or handleSetLive.
        if (mBm != null) {
            mBm.recycle();
            mBm = null;
        }
    }

}
