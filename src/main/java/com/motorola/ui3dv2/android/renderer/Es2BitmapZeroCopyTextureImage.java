/*
 * Backs a texture image with native memory that callers draw into directly. lockBitmap returns a
 * bitmap over that memory, unlockBitmap releases it and marks the image dirty, and post calls
 * bindImage to hand the memory to the texture. A caller-supplied ReentrantLock serialises the
 * writer with rendering: lockBitmap holds it until unlockBitmap, and renderStart, renderEnd and
 * swapEnd bracket each frame. recycle frees the native memory and makes later lock or bind calls
 * throw IllegalStateException.
 */
package com.motorola.ui3dv2.android.renderer;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.util.Log;

import com.motorola.ui3dv2.TextureImage;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.renderer.nativees2.Es2TextureImage;
import com.motorola.ui3dv2.utils.TextureTracker;

import java.util.concurrent.locks.ReentrantLock;

public class Es2BitmapZeroCopyTextureImage extends Es2TextureImage implements TextureImage {

    private Bitmap mBitmap;
    private int mWidth;
    private int mHeight;
    private int mFormat;    
    /**
     * Handle to the native texture memory; set to zero after recycle or finalize, so deinitNative
     * never runs twice on it.
     */
    private long textureMemNativePtr = 0;
    /**
     * True from a bind of dirty contents until the swapEnd or recycle that releases the lock held
     * for it.
     */
    private boolean bindStarted = false;
    final private ReentrantLock mLock ;
    /**
     * Without double buffering, the render thread holds the lock from renderStart to swapEnd.
     */
    private boolean mUseDoubleBuffer = false;
    private boolean mRecycled = false;
    private boolean mDirty = false;
    /**
     * Static and shared by all instances: a bind on any image makes the next renderEnd with a bind
     * in progress wait on a fence, and that call clears the flag for all of them.
     */
    private static boolean waitForFence = false;
    static {
        System.loadLibrary("native_renderer");
    }
    
    private native long initNative(int width, int height, boolean singleBuffer);
    private native void deinitNative(long nativePtr); 

    private native long initNativeTextureImage();

    private native Bitmap lockBitmapImpl(long nativePtr, int left, int top, int right, int bottom);
    private native void unlockBitmapImpl(long nativePtr, Bitmap bitmap);
    
    private native void bindImageImpl(long nativePtr, long nativeImageTexutePtr);
    private native void addFence(long nativePtr); 
    private native void waitForFence(long nativePtr);
         
    public Es2BitmapZeroCopyTextureImage(int width, int height, ReentrantLock lock) {
        this(width, height, lock, true);
    }
    
    public Es2BitmapZeroCopyTextureImage(int width, int height, ReentrantLock lock, boolean useDoubleBuffer) {
        mWidth = width;
        mHeight = height;
        mFormat = GLES20.GL_RGBA;
        mLock = lock;
        mUseDoubleBuffer = useDoubleBuffer;
        // Native memory is allocated first, then the texture image peer that bindImage uploads
        // into.
        textureMemNativePtr = initNative(width, height, mUseDoubleBuffer);
        mNativePtr = initNativeTextureImage();
    }
    
    public Bitmap lockBitmap(){
        return lockBitmap(new Rect(0, 0, mWidth, mHeight));
    }
    
    public Bitmap lockBitmap(Rect rect) {
        acquireLock();
        if (mRecycled) {
            releaseLock();
        }
        checkRecycled("Can't lock a recycled image");
        
       try {
           // Only one bitmap may be outstanding; a second lock throws inside the try, so the catch
           // below releases the lock and rethrows wrapped.
           if (mBitmap != null){
               throw new RuntimeException("getNextBitmap called again before setBitmap");
           }
           mBitmap = lockBitmapImpl(textureMemNativePtr, rect.left, rect.top, rect.right, rect.bottom);
       } catch (Exception ex) {
           releaseLock();    
           throw new RuntimeException("Unexpected wakeup " + ex);
       } 
       
       return mBitmap;
    }
    
    
    public void unlockBitmap(Bitmap b) {
        if (mBitmap == null) {
            throw new RuntimeException("mBitmap is null!");
        } else if (mBitmap != b) {
            unlockBitmapImpl(textureMemNativePtr, mBitmap);
            mBitmap.recycle();     
            mBitmap = null;
            throw new IllegalArgumentException("setBitmap called with a different bitmap than getNextBitmap returned\n");
        } else {
            unlockBitmapImpl(textureMemNativePtr, mBitmap);
            mBitmap.recycle();    
            mBitmap = null;
            // Marks the contents for upload at the next bindImage, then ends the hold taken in
            // lockBitmap.
            mDirty = true;
            releaseLock();
        }
    }
    
    public void post() {
        bindImage(null);
    }
    
    public void recycle() {
        acquireLock();
        if (textureMemNativePtr != 0) {
            deinitNative(textureMemNativePtr);
            textureMemNativePtr = 0;
        }
        // Releases the extra hold left by an unfinished bind, on top of the one taken above.
        if (bindStarted) {
            bindStarted = false;
            releaseLock();
        }
        mRecycled = true;
        releaseLock();
    }
   
    @Override
    protected void finalize(){
        if (textureMemNativePtr != 0) {
            deinitNative(textureMemNativePtr);
            textureMemNativePtr = 0;
        }    
    }

    @Override
    protected void bindImage(World3D world) {
        try {
            acquireLock();
            if (mRecycled) {
                releaseLock();
            }
            checkRecycled("Cant bind a recycled image");

            if (mBitmap != null) {
                releaseLock();
                throw new RuntimeException("bindImage with mBitmap that isn't null");
            }
    
            // The lock stays held while a bind is in progress; swapEnd() releases it
            if (mDirty) {
                mDirty = false;
                bindStarted = true;
                waitForFence = true;
                bindImageImpl(textureMemNativePtr, mNativePtr);
            } else {
                releaseLock();
            }
            
            // Memory is reported on every call, even when nothing was uploaded; for 512x512 RGBA
            // that is 1048576 bytes.
            int bytesPerPixel = 0;
            switch( mFormat)
            {
            case GLES20.GL_RGB:
                bytesPerPixel = 2;
                break;
            case GLES20.GL_RGBA:
                bytesPerPixel = 4;
            }
            int memUsed = mWidth * mHeight * bytesPerPixel;
            TextureTracker.textureBound(mNativePtr, memUsed);
        } catch (IllegalArgumentException ex){
            Log.e("Es2BitmapTextureImage", "bindImage failed", ex);    
        } catch (Exception ex ){
            ex.printStackTrace();
        }
    }

    @Override
    protected native void setLiveImpl(long nativePtr, boolean live);

    public void renderStart() {
        // Single-buffer mode holds the lock for the whole frame, so lockBitmap on another thread
        // blocks until swapEnd.
        if (!mUseDoubleBuffer) {
            acquireLock();    
        }
    }

    public void renderEnd() {
        if (bindStarted)  {
            // Only the first renderEnd after a bind waits, because the flag is cleared here.
            if (waitForFence) {
                waitForFence = false;
                addFence(textureMemNativePtr);
                waitForFence(textureMemNativePtr);
            }
        }
    }

    public void swapEnd() {
        if (bindStarted) {
            bindStarted = false;
            releaseLock();    
        }
        // The isHeldByCurrentThread check avoids unlocking when this thread took no lock in
        // renderStart.
        if (!mUseDoubleBuffer && mLock.isHeldByCurrentThread()) {
            releaseLock();    
        }
    }

    private void acquireLock() {
        mLock.lock();
    }
    
    private void releaseLock() {
        mLock.unlock();
    }
    
    private void checkRecycled(String errorMessage) {
        if (mRecycled) {
            throw new IllegalStateException(errorMessage);
        }
    }
    
}
