/*
 * Base for native-backed renderer nodes. Subclasses set mNativePtr when constructed and supply
 * destroyImpl. destroy() frees the handle once and zeroes it, and finalize() also calls it when
 * the object is collected.
 */
package com.motorola.ui3dv2.renderer.nativees2;

import com.motorola.ui3dv2.renderer.R_Node;

public abstract class Es2Node implements R_Node {
    private static final boolean LOCAL_LOGD = false;
    private static final String TAG = "Es2Node";

    /**
     * Package-private so sibling classes such as Es2LightState can pass a node's handle to native
     * calls; 0 means unallocated or destroyed.
     */
    long mNativePtr = 0;

    @Override
    public void finalize() {
        destroy();
    }

    @Override
    public synchronized void destroy() {
        if(mNativePtr != 0)
            destroyImpl(mNativePtr);
            
        mNativePtr = 0;
    }

    protected abstract void destroyImpl(long nativePtr);
}
