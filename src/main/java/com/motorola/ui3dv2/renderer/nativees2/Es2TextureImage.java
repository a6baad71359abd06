/*
 * Reference-counts the liveness of a native texture image that several texture states may share.
 * Native code is told only when the count moves between zero and non-zero.
 */
package com.motorola.ui3dv2.renderer.nativees2;

import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.renderer.R_TextureImage;
import com.motorola.ui3dv2.utils.TextureTracker;

public abstract class Es2TextureImage implements R_TextureImage {
    // The ptr to the associated native implementation:
    protected long mNativePtr;
    protected boolean mIsLive = false;
    private int mLiveCount = 0;
    abstract protected void setLiveImpl(long ptr, boolean isLive);
    abstract protected void bindImage(World3D world);

    public void setLive(boolean live, World3D world) {
        // For example, two states going live give counts 1 and 2 with a single native call, and
        // only the later drop to 0 calls setLiveImpl(false) and textureUnbound. An unmatched false
        // gives -1, which counts as live.
        mLiveCount += live ? 1 : -1;
        boolean computedLive = mLiveCount != 0;
        if (mIsLive != computedLive) {
            mIsLive = computedLive;
            setLiveImpl(mNativePtr, computedLive);
            // bindImage runs after setLiveImpl(true) and receives the world passed to setLive.
            if (mIsLive) bindImage(world);
            if (!mIsLive) TextureTracker.textureUnbound(mNativePtr);
        }
    }

}
