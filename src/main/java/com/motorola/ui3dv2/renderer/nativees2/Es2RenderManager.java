/*
 * Connects the native ES2 renderer to RenderManager. Building an instance creates a native
 * manager, and the desktop render targets registered with it are kept in a map keyed by their
 * native pointer. The static drawRequest and canvasResized entry points act on the single
 * registered instance, so addDesktopRenderTarget must run before either of them.
 */
package com.motorola.ui3dv2.renderer.nativees2;

import com.motorola.ui3dv2.RenderManager;
import com.motorola.ui3dv2.State;
import com.motorola.ui3dv2.World3D;

import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class Es2RenderManager extends RenderManager {
    static final int OPAQUE_INDEX      = maskToIndex(OPAQUE_MASK);
    static final int TRANSPARENT_INDEX = maskToIndex(TRANSPARENT_MASK);

    private static Es2RenderManager mRenderManager = null;
    private HashMap<Long, Es2RenderTarget> renderTargetMap = null;
    /**
     * This runs as a field initializer, so it executes after the RenderManager constructor
     * returns. RENDER_MASK_BITS is passed as the pass count.
     */
    private long mNativePtr = initNative(State.STATE_COUNT, RENDER_MASK_BITS);

    static public void drawRequest() {
        mRenderManager.renderFrame(null, null);
    }

    static public void canvasResized(int width, int height, long native_renderTarget) {
        assert(native_renderTarget != 0);
        mRenderManager.canvasResizedImpl(width, height, native_renderTarget);
    }

    public Es2RenderManager(World3D world) {
        super(world);
    }

    private void canvasResizedImpl(int width, int height, long native_renderTarget) {
        assert(native_renderTarget != 0);
        // If the native pointer was never registered, get returns null and this call throws
        // NullPointerException.
        renderTargetMap.get(native_renderTarget)
                .setSize(null, width, height);
    }

    @Override
    public void init(GL10 gl) {
        super.init(gl);
        initImpl(mNativePtr);
    }

    public void addDesktopRenderTarget(Es2RenderTarget renderTarget) {
        if (renderTargetMap == null) {
            // The static instance and the map are both created on the first registration, and
            // later registrations only add entries.
            mRenderManager = this;
            renderTargetMap = new HashMap<Long, Es2RenderTarget>();
        }
        assert(renderTarget.mNativePtr != 0);
        renderTargetMap.put(
                renderTarget.mNativePtr,
                renderTarget);
    }

    private native long initNative(int stateCount, int passCount);
    private native void initImpl(long ptr);
}
