/*
 * Base for animations that drive a scene node's transform. The constructor reads the node's
 * current transform into mTransform, and subclasses change it in compute(). commit() writes it
 * back to the node and re-arms on each new frame until the animation ends.
 */
package com.motorola.ui3dv2.animation;

import com.motorola.ui3dv2.ArmingCondition;
import com.motorola.ui3dv2.BehaviorManager;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.vecmath.Transform3D;

public abstract class TransformAnimation extends AnimationBehavior {
    protected Node mTarget;
    protected Transform3D mOrigTransform;
    protected Transform3D mTransform;

    public TransformAnimation(Node target) {
        mTarget = target;
        mTransform = mTarget.getTransform(new Transform3D());
    }

    @Override
    public void commit(ArmingCondition overrideCondition) {
        mTarget.setTransform(mTransform);

        if (!hasEnded()) {
            setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
        }
    }

    protected Transform3D getTransform() {
        return mTransform;
    }

    @Override
    public boolean willChangeTransformationMatrix() {
        // True because every commit replaces the target node's transform.
        return true;
    }
    
    public Node getTarget() {
        return mTarget;
    }
}
