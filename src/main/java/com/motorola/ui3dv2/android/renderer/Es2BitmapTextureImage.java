/*
 * Supplies a texture image to the ES 2.0 renderer from an Android bitmap. The bitmap can be one
 * passed in, a caller-owned bitmap used by reference, or a resource decoded on demand. bindImage
 * hands the bitmap to native code through bindImageImpl and reports an estimated memory size to
 * TextureTracker. Every constructor creates a native peer whose pointer is passed to each native
 * call.
 */
package com.motorola.ui3dv2.android.renderer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.motorola.ui3dv2.TextureImage;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.renderer.nativees2.Es2TextureImage;
import com.motorola.ui3dv2.utils.TextureTracker;

public class Es2BitmapTextureImage extends Es2TextureImage implements TextureImage {

    private Bitmap mBitmap;
    private boolean mBitmapChanged = false;
    /**
     * When true, bindImage decodes the resource on each call and discards the bitmap after the
     * upload.
     */
    private boolean mUseResourceId = false; 
    private int mResourceId;
    private BitmapFactory.Options mOptions;
    
    private int _clipX;
    private int _clipY;
    
    static {
        System.loadLibrary("native_renderer");
    }

    private native long initNative();

    private native void bindImageImpl(long nativePtr, Bitmap bitmap,
            int internalFormat, int format);

    public Es2BitmapTextureImage() {
        mNativePtr = initNative();
    }

    public Es2BitmapTextureImage(Bitmap bitmap) {
        this();
        setBitmap(bitmap);
    }

    public Es2BitmapTextureImage(int resource, BitmapFactory.Options options) {
        this();
        mUseResourceId = true;
        mResourceId = resource;
        mOptions = options;
        mBitmap = null;
    }

    private void setBitmap(Bitmap bitmap) {

        if (mBitmap != null) {
            // The previous bitmap is recycled before being replaced.
            mBitmap.recycle();
        }
        mUseResourceId = false;

        try {
            // If this throws OutOfMemoryError, mBitmap still refers to any previous, already
            // recycled bitmap, which bindImage skips with an error log.
            mBitmap = Bitmap.createBitmap(bitmap);
            _clipX = 0;
            _clipY = 0;
            mBitmapChanged = true;
        } catch (OutOfMemoryError ex){
            Log.v("Es2BitmapTextureImage", "setBitmap java.lang.OutOfMemoryError ");
        }
    }
    
    public void setBitmapByRef(Bitmap bitmap, Rect clipRect){
        mUseResourceId = false;
        // Kept by reference and never recycled here; it is bound at once below with a null world,
        // which works because the resource path was switched off first.
        mBitmap = bitmap;
        if(clipRect == null){
            _clipX = 0;
            _clipY = 0;
        } else {
            _clipX = clipRect.left;
            _clipY = clipRect.top;
        }
        mBitmapChanged = true;
        bindImage(null);
    }

    @Override
    protected void bindImage(World3D world) {
        if (mUseResourceId){
            // world is dereferenced only on this path, so a null world is accepted for
            // bitmap-backed images.
            mBitmap = BitmapFactory.decodeResource(world.getContext().getResources(), mResourceId, mOptions);
        }
        if (mBitmap != null) {
            if (mBitmap.isRecycled()) {
                Log.e("Es2BitmapTextureImage", "Bitmap has been recycled");
                return;
            }
            try{
                bindImageImpl(mNativePtr, mBitmap,
                GLUtils.getInternalFormat(mBitmap), GLUtils.getType(mBitmap));
                // The estimate is width times height times the per-format byte count, and formats
                // other than RGB and RGBA count as zero; a 256x256 RGBA bitmap reports 262144
                // bytes.
                int bytesPerPixel = 0;
                switch( GLUtils.getInternalFormat(mBitmap))
                {
                case GLES20.GL_RGB:
                    bytesPerPixel = 2;
                    break;
                case GLES20.GL_RGBA:
                    bytesPerPixel = 4;
                break;
                }
                int memUsed = mBitmap.getWidth() * mBitmap.getHeight() * bytesPerPixel;
                TextureTracker.textureBound(mNativePtr, memUsed);
            } catch (IllegalArgumentException ex){
                Log.e("Es2BitmapTextureImage", "bindImage failed");    
            }
            // Bitmaps decoded from resources are only kept for the upload
            if (mUseResourceId){
                mBitmap.recycle();
                mBitmap = null;
            }
        }
    }
    
    @Override
    protected native void setLiveImpl(long nativePtr, boolean live);

}
