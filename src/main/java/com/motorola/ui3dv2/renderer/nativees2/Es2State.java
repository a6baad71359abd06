/*
 * Base for the Java wrappers of native render states. It owns the native pointer and frees the
 * native object through destroy, which finalize also reaches. Liveness changes are forwarded to
 * native code only when the live flag actually changes.
 */
package com.motorola.ui3dv2.renderer.nativees2;

import android.util.Log;

import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.renderer.R_State;

import javax.microedition.khronos.opengles.GL10;

public class Es2State implements R_State {
    private static final String TAG = "Es2State";
    // Set to true to enable the local logging for this class.
    private static boolean LOCAL_LOGD = false;

    // Track whether or not this object is live:
    protected boolean mIsLive = false;

    // The native object that this instance wraps:
    long mNativePtr = 0;

    /*=================================
     * Interface R_State
     *===============================*/

    @Override
    public synchronized void destroy() {
        // destroy is synchronized and zeroes the pointer afterwards. A second call, including one
        // from finalize after an explicit destroy, therefore skips the native free.
        if (mNativePtr != 0) {
            if (LOCAL_LOGD)
                Log.d(TAG, "Destroy " + mNativePtr + " " + this.getClass().getName());
            destroyImpl(mNativePtr);
        }
        mNativePtr = 0;
    }

    @Override
    public void finalize() {
        destroy();
    }

    @Override
    public void setLive(boolean live, GL10 gl, World3D universe) {
        // A repeated call with the same value returns at once. When enabled, the startup timing
        // splits surround only the native call.
        if (mIsLive != live) {
            mIsLive = live;
            if (mNativePtr == 0) throw new RuntimeException("State has been destroyed");
            if (World3D.ENABLE_STARTUP_COUNTERS_LOG)
                World3D.getStartupTimingLogger().addSplit("ES2State setLive Enter");
            setLiveImpl(mNativePtr, live);
            if (World3D.ENABLE_STARTUP_COUNTERS_LOG)
                World3D.getStartupTimingLogger().addSplit("ES2State setLive Exit");
        }
    }

    private native void destroyImpl(long ptr);
    private native void setLiveImpl(long ptr, boolean isLive);

}
