/*
 * Immutable arming condition that pairs a Shape3D with the frustum state, INSIDE or OUTSIDE, it
 * reports; its kind is always SHAPE_FRUSTUM_CHANGE.
 */
package com.motorola.ui3dv2;

/**
 * Fires when a shape enters or leaves a camera's frustum.
 */
public class ShapeFrustumChangeCondition extends ArmingCondition {
    public enum FrustumState {
        INSIDE,
        OUTSIDE
    }

    private final Shape3D mShape;
    private final FrustumState mFrustumState;

    public ShapeFrustumChangeCondition(Shape3D shape, FrustumState frustumState) {
        mShape = shape;
        mFrustumState = frustumState;
    }

    @Override
    public Condition getCondition() {
        return Condition.SHAPE_FRUSTUM_CHANGE;
    }

    public Shape3D getShape() {
        return mShape;
    }

    public FrustumState getFrustumState() {
        return mFrustumState;
    }
}
