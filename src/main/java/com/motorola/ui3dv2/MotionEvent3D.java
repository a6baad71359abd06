/*
 * Mutable holder for one touch on a 3D shape: the action, the shape hit, the source MotionEvent,
 * the PickManager, and the hit point as xyz and as texture uv. Setters overwrite in place, and
 * getXYZ and getUV copy into arrays the caller supplies, so one instance can be filled again for
 * each event without allocation.
 */
package com.motorola.ui3dv2;

import android.view.MotionEvent;

/**
 * A touch event on a Shape3D: the Android event plus where the pick ray hit the shape. The
 * PickManager reuses one instance, so listeners must not keep it.
 */
public class MotionEvent3D {
    public enum ActionType {
        ACTION_DOWN,
        ACTION_MOVE,
        ACTION_UP,
        ACTION_CANCEL,
        ACTION_UNHANDLED
    }

    /**
     * ACTION_UNHANDLED until setAction is called.
     */
    private ActionType mAction = ActionType.ACTION_UNHANDLED;
    private Shape3D mHitShape;
    private MotionEvent mNativeEvent;
    private PickManager mPickManager;
    private final float[] mXYZ = new float[3];
    private final float[] mUV = new float[2];

    public ActionType getAction() {
        return mAction;
    }

    public void setAction(ActionType action) {
        mAction = action;
    }

    /**
     * The shape under the touch point, or null when a captured event no longer hits its target.
     */
    public Shape3D getHitShape() {
        return mHitShape;
    }

    public void setHitShape(Shape3D hitShape) {
        mHitShape = hitShape;
    }

    /**
     * The android.view.MotionEvent this event was made from.
     */
    public Object getNativeEvent() {
        // Typed as Object, so callers cast it back to MotionEvent.
        return mNativeEvent;
    }

    public void setNativeEvent(MotionEvent nativeEvent) {
        mNativeEvent = nativeEvent;
    }

    public PickManager getPickManager() {
        return mPickManager;
    }

    public void setPickManager(PickManager pickManager) {
        mPickManager = pickManager;
    }

    /**
     * The hit point.
     */
    public void setXYZ(float x, float y, float z) {
        mXYZ[0] = x;
        mXYZ[1] = y;
        mXYZ[2] = z;
    }

    public void getXYZ(float[] result) {
        // result must hold at least three floats; copying out keeps callers from changing the
        // stored point.
        System.arraycopy(mXYZ, 0, result, 0, 3);
    }

    /**
     * The texture coordinates of the hit point.
     */
    public void setUV(float u, float v) {
        mUV[0] = u;
        mUV[1] = v;
    }

    public void getUV(float[] result) {
        // result needs at least two floats; getU and getV read the same values without an array.
        System.arraycopy(mUV, 0, result, 0, 2);
    }

    public float getU() {
        return mUV[0];
    }

    public float getV() {
        return mUV[1];
    }
}
