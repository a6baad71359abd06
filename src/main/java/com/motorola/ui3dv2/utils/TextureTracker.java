package com.motorola.ui3dv2.utils;

import android.util.Log;

import com.motorola.ui3dv2.World3D;

import java.util.HashMap;

/**
 * Counts the texture memory bound through native code, keyed by the image's native pointer.
 */
public class TextureTracker {
    private static final String TAG = "TextureTracker";

    private static final HashMap<Long, Integer> sBound = new HashMap<Long, Integer>();
    private static long sTotalBytes = 0;

    /**
     * Binding the same image again replaces its earlier size.
     */
    public static synchronized void textureBound(long ptr, int bytes) {
        if (!World3D.ENABLE_TEXTURE_ALLOC_RECORDING)
            return;
        Integer old = sBound.put(ptr, bytes);
        sTotalBytes += bytes - (old == null ? 0 : old);
    }

    public static synchronized void textureUnbound(long ptr) {
        Integer old = sBound.remove(ptr);
        if (old != null) {
            sTotalBytes -= old;
        }
    }

    public static synchronized void report() {
        Log.d(TAG, sBound.size() + " textures bound, " + sTotalBytes + " bytes");
    }
}
