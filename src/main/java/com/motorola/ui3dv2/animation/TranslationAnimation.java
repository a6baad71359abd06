/*
 * Moves a node in a straight line between two 3D positions by setting only the translation of the
 * inherited working transform.
 */
package com.motorola.ui3dv2.animation;

import com.motorola.ui3dv2.BehaviorManager;
import com.motorola.ui3dv2.Node;

public class TranslationAnimation extends TransformAnimation {
    private float mStartX, mEndX;
    private float mStartY, mEndY;
    private float mStartZ, mEndZ;

    public TranslationAnimation(Node target,
            float startX, float startY, float startZ,
            float endX, float endY, float endZ) {
        super(target);
        
        mStartX = startX;
        mStartY = startY;
        mStartZ = startZ;
        mEndX = endX;
        mEndY = endY;
        mEndZ = endZ;
        // Armed for the next frame from construction, without waiting for a start call.
        setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
    }

    @Override
    protected void compute(float normalizedTime) {
        // Each axis is interpolated separately: startX 2, endX 6 and normalizedTime 0.25 give x =
        // 2 + 4 * 0.25 = 3.
        mTransform.setTranslation(
                mStartX + (mEndX - mStartX) * normalizedTime,
                mStartY + (mEndY - mStartY) * normalizedTime,
                mStartZ + (mEndZ - mStartZ) * normalizedTime);
    }
}
