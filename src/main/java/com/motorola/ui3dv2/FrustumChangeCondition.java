/*
 * Arming condition tied to one Camera that always reports FRUSTUM_CHANGE; it also holds a pixel
 * perfect Z value written through setPpz.
 */
package com.motorola.ui3dv2;

/**
 * Fires when the camera's frustum changes, e.g. when its render target is resized. The camera
 * stores its new pixel perfect Z here before posting it.
 */
public class FrustumChangeCondition extends ArmingCondition {
    private final Camera mCamera;
    private float mPpz;

    public FrustumChangeCondition(Camera camera) {
        mCamera = camera;
    }

    @Override
    public Condition getCondition() {
        return Condition.FRUSTUM_CHANGE;
    }

    public Camera getCamera() {
        return mCamera;
    }

    public void setPpz(float ppz) {
        mPpz = ppz;
    }
}
