package com.motorola.widget3d;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.utils.GraphUtils;

import java.util.ArrayList;

/** 
 * Class @see BitmapPool manages the creation of Bitmaps.  
 *
 * Bitmaps returned to the pool are kept while the pool is below its minimum 
 * size and are reused for later requests with the same dimensions and config. 
 * New bitmaps are only created while the pool stays below its maximum size; 
 * pooled bitmaps are recycled to make room when needed. 
 * 
 * @hide 
 */
public class BitmapPool {

    private static final String TAG = "BitmapPool";
    private static final boolean LOCAL_LOGD = false;

    private ArrayList<Bitmap> mBitmapsList;
    /**
     * Total KB of every bitmap this pool has created and not yet recycled, including bitmaps
     * currently lent out through get().
     */
    private int mPoolSize;      // in KBytes
    private int mMinPoolSize;   // in KBytes
    private int mMaxPoolSize;   // in KBytes
    private int mBitmapsCreated;

    private Point mTmpPt;

    /**
     * Bitmap pool constructor. 
     * 
     * @param min Minimum size of the pool in KBytes.
     * @param max Maximum size of the pool in KBytes.  
     * Bitmap object requests are first searched in the pool
     * and not found are added otherwise.
     */
    public BitmapPool(int min, int max) {
        mPoolSize = 0;
        mMinPoolSize = min;
        mMaxPoolSize = max;
        mBitmapsCreated = 0;

        mBitmapsList = new ArrayList<Bitmap>();
        mTmpPt = new Point();
    }
    
    /**
     * Bitmap pool constructor, use the default value setup for the pool size.
     *  
     */
    public BitmapPool() {
        this(0, 1024);
    }

    /**
     * Modify pool size. 
     * 
     * @param min Minimum size of the pool in KBytes.
     * @param max Maximum size of the pool in KBytes.  
     * Bitmap object requests are first searched in the pool
     * and not found are added otherwise.
     */
    public void setSize(int min, int max) {
        mMinPoolSize = min;
        mMaxPoolSize = max;
        // Only the surplus above the new minimum is trimmed, and only idle bitmaps in the list are
        // touched.
        int sizetofree = mPoolSize - mMinPoolSize;
        if (sizetofree > 0) {
            freeupSpace(sizetofree);
        }
    }

    /**
     * Get a Bitmap object with requested bitmap attributes like dimension, bitmap config.
     * 
     * @param width Width of the Bitmap
     * @param height Height of the Bitmap
     * @param config Bitmap config
     * 
     *  @return BitmapData holding the requested bitmap or null if not available. 
     */
    public BitmapData get(int width, int height, Bitmap.Config config) {
        Bitmap bitmap = null;

        // search in the pool
        int len = mBitmapsList.size();
        for (int i = 0; i < len; i++) {
            Bitmap bmp = mBitmapsList.get(i);
            if (bmp.getWidth() == width &&
                    bmp.getHeight() == height &&
                    bmp.getConfig() == config) {
                bitmap = mBitmapsList.remove(i);
                // Clears the previous contents so a reused bitmap starts fully transparent, like a
                // newly created one.
                bitmap.eraseColor(0);
                break;
            }
        }

        if (bitmap == null) {
            int w = width;
            int h = height;

            // NPOT bitmap dimensions should be POT if npot support is absent on device 
            if (!World3D.npotTexturesSupported()) {
                // On such devices the created bitmap can be larger than the requested width and
                // height.
                w = GraphUtils.nearestPowerOf2(w);
                h = GraphUtils.nearestPowerOf2(h);
            }

            // Size comes from the possibly rounded dimensions and is truncated to whole KB. For
            // example, 100x100 ARGB_8888 is 40000 bytes, counted as 39 KB, and anything under 1 KB
            // counts as 0.
            int size = getBitmapSize(w, h, config);

            // create a bitmap of given size and config. 
            if ((mPoolSize + size) >= mMaxPoolSize) {
                freeupSpace(size);
            }

            // The comparison is strict, so a bitmap that would bring the pool exactly to its
            // maximum is refused.
            if ((mPoolSize + size) < mMaxPoolSize) {
                try {
                    bitmap = Bitmap.createBitmap(w, h, config);
                } catch (OutOfMemoryError e) {
                    Log.e(TAG, e.getMessage());
                    Log.e(TAG, "OutOfMemoryError: Bitmap pool size = " + mPoolSize + "K" + 
                            ", No.of bitmaps in pool = " + mBitmapsList.size() +
                            ", Total bitmaps created = " + mBitmapsCreated);
                }
                if (bitmap != null) {
                    mPoolSize += size;
                    mBitmapsCreated++;
                }
            }
        }

        BitmapData bmpData = null; 
        if (bitmap != null) {
            bmpData = new BitmapData();   
            bmpData.bitmap = bitmap;
            bmpData.left = 0;
            bmpData.top = 0; 
        }
        
        return bmpData;

    }

    /*
     * Return Bitmap to Bitmap pool. 
     * The bitmap is recycled if the pool has reached its minimum size, 
     * otherwise it is kept in the pool for reuse. 
     * 
     * @param bmpData bitmap data to put back into the BitmapPool 
     */
    public void put(BitmapData bmpData) {
        // A returned bitmap is kept only while the tracked size, which still includes it, is below
        // the minimum. Otherwise it is recycled at once.
        if (mPoolSize >= mMinPoolSize) {
            freeBitmap(bmpData.bitmap);
        } else {
            mBitmapsList.add(bmpData.bitmap);
        }
    }

    /*
     * Search and recycle the requested amount of bitmaps. 
     *
     * @param size Boundary size of the bitmaps that should be recycled
     */
    private void freeupSpace(int size) {
        int freedSize = 0;

        int len = mBitmapsList.size();
        for (int i = 0; i < len && freedSize < size; i++) {
            // The oldest pooled bitmaps go first. The loop stops once at least size KB are freed
            // or the list is empty, so it may free more or less than asked.
            Bitmap bmp = mBitmapsList.remove(0);
            freedSize += freeBitmap(bmp);
        }
    }

    /*
     * Free a Bitmap object. 
     * @param bmp A Bitmap object to free. 
     * 
     * @return Freed Bitmap's size in kbytes.
     */
    private int freeBitmap(Bitmap bmp) {
        int bsize = getBitmapSize(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
        bmp.recycle();
        mBitmapsCreated--;

        mPoolSize -= bsize;

        return bsize;
    }

    /*
     * Helper method to get a Bitmap object size in kbytes. 
     *
     * @param width A bitmap width
     * @param height A bitmap height
     * @param config Bitmap config
     */
    private int getBitmapSize(int width, int height, Bitmap.Config config) {
        int size = 0;

        // we only support some canned configurations for the time being. 
        if (config == Bitmap.Config.ARGB_8888) {
            size = (width * height * 4) / 1024;
        } else if (config == Bitmap.Config.RGB_565 || config == Bitmap.Config.ARGB_4444) {
            size = (width * height * 2) / 1024;
        } else if (config == Bitmap.Config.ALPHA_8) {
            size = (width * height) / 1024;
        }

        return size;
    }

    /**
     * clear all the bitmaps in the BitmapPool.  
     */
    public void clear() {
        int len = mBitmapsList.size();
        for (int i = 0; i < len; i++) {
            Bitmap bmp = mBitmapsList.remove(0);
            freeBitmap(bmp);
        }
        // Bitmaps lent out through get() still count until put() frees them.
    }
    
    /**
     * BitmapData class is used to manage the bitmap and the dirty texture area in it. 
     */
    public static class BitmapData {
        public BitmapData() {
            bitmap = null;
            left = 0;
            top = 0;
        }
        public Bitmap bitmap;
        public int left;
        public int top;
    }
}
