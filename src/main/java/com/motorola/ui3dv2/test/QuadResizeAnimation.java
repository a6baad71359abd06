package com.motorola.ui3dv2.test;

import com.motorola.ui3dv2.ArmingCondition;
import com.motorola.ui3dv2.BehaviorManager;
import com.motorola.ui3dv2.animation.AnimationBehavior;
import com.motorola.ui3dv2.utils.QuadShape;

/**
 * Resizes a quad linearly from one size to another.
 */
public class QuadResizeAnimation extends AnimationBehavior {
    private final QuadShape mQuad;
    private final float mFromWidth, mFromHeight;
    private final float mToWidth, mToHeight;
    private float mWidth, mHeight;

    public QuadResizeAnimation(QuadShape quad, float fromWidth, float fromHeight, float toWidth, float toHeight) {
        mQuad = quad;
        mFromWidth = fromWidth;
        mFromHeight = fromHeight;
        mToWidth = toWidth;
        mToHeight = toHeight;
        mWidth = fromWidth;
        mHeight = fromHeight;
        setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
    }

    @Override
    protected void compute(float interpolatedTime) {
        mWidth = mFromWidth + (mToWidth - mFromWidth) * interpolatedTime;
        mHeight = mFromHeight + (mToHeight - mFromHeight) * interpolatedTime;
    }

    @Override
    public void commit(ArmingCondition reason) {
        mQuad.setSize(mWidth, mHeight);
        // Keep waking each frame until the animation has ended.
        if (!hasEnded()) {
            setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
        }
    }
}
