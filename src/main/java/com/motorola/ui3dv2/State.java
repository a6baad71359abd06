/*
 * Base class for render attributes that Shape3D stores per render pass. It keeps two counters: a
 * reference count of shape slots holding it, and a live count of setLive calls. The live count
 * makes the render object register with the world's render manager once, on the first live call.
 * It unregisters when the last live holder releases it. destroy frees the render object only when
 * no shape still refers to it.
 */
package com.motorola.ui3dv2;

import com.motorola.ui3dv2.renderer.R_State;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.khronos.opengles.GL10;

/**
 * State classes are not Nodes but are rendering attributes that are set on 
 * a Shape3D
 *
 */
public abstract class State {

    public static final int STATE_COUNT = RenderStates.values().length;
    protected R_State mRenderObject;

    private int mRefCount = 0;
    protected boolean mIsLive = false;
    protected World3D mWorld;

    private int mLiveCount = 0;

    /**
     * Each ordinal is the slot index in the renderer's per-pass state arrays, so reordering
     * constants moves states to different slots.
     */
    public enum RenderStates {
        TEXTURE2D_STATE0,
        TEXTURE2D_STATE1,
        TEXTURE2D_STATE2,
        TEXTURE2D_STATE3,
        TEXTURE2D_STATE4,
        BLEND_STATE,
        SHADER_STATE,
        LIGHT_STATE,
        MATERIAL_STATE,
        RENDER_STATE
    }

    /**
     * Example: two live shapes sharing this state give counts 1 (registers, true) then 2 (false);
     * releasing gives 1 (false) then 0 (unregisters, true).
     */
    public boolean setLive(boolean isLive, GL10 gl, World3D world) {
        boolean result;

        if ((isLive) || (mLiveCount != 0)) {

            mLiveCount += isLive ? 1 : -1;

            if (mIsLive == isLive) {
                return false;
            }

            if (!isLive && mLiveCount > 0) {
                result = false;
            } else {
                mIsLive = isLive;

                world.getRenderManager().setLive(mRenderObject, isLive, gl);
                mWorld = isLive ? world : null;
                result = true;
            }
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Called once per pass slot, so a state set on two passes counts twice.
     */
    void addReferringShape3D(Shape3D s) {
        ++mRefCount;
    }

    void removeReferringShape3D(Shape3D s) {
        --mRefCount;

    }

    int getRefCount() {
        return mRefCount;
    }

    abstract RenderStates getRenderState();

    public String toString() {
        return this.hashCode() + "  " + mIsLive;
    }

    public World3D getWorld3D() {
        return mWorld;
    }

    void destroy() {
        if (mRefCount == 0) {
            mRenderObject.destroy();
        }
    }

    public abstract void write(DataOutputStream dos, IOManager ioManager) throws IOException;

    public abstract void read(DataInputStream dis, IOManager ioManager) throws IOException;

}
