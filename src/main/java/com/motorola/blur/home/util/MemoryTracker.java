/*
 * Keeps a running byte total of the bitmaps added and removed under a module name.
 */
package com.motorola.blur.home.util;

import android.graphics.Bitmap;

public class MemoryTracker {

    public static final boolean DEBUG = false;

    private String mModule;
    private int mUsage = 0;

    public MemoryTracker(String module) {
        mModule = module;
    }

    public void add(Bitmap bm) {
        // Row bytes times height; for example, 400 bytes per row by 50 rows is 20000.
        int nBytes = bm.getRowBytes() * bm.getHeight();
        mUsage += nBytes;
    }

    public void remove(Bitmap bm) {
        int nBytes = bm.getRowBytes() * bm.getHeight();
        mUsage -= nBytes;
    }

}
