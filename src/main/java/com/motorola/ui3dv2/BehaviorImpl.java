/*
 * Default Behavior that passes arming requests to the current ArmingControl and keeps one request
 * while none is attached. Subclasses supply commit and may override compute.
 */
package com.motorola.ui3dv2;

/**
 * Base behavior. An arming condition set before initialize is kept and applied once the manager
 * is known; after initialize(null) it is kept again.
 */
public abstract class BehaviorImpl implements Behavior {
    protected ArmingControl mBehaviorManager;
    private ArmingCondition mPendingCondition = null;

    @Override
    public void initialize(ArmingControl behaviorManager) {
        mBehaviorManager = behaviorManager;
        // Only the latest condition set while detached is kept; e.g. two calls before initialize
        // arm only the second. The slot is cleared before the call, so the request goes to the
        // manager instead of being stored again.
        if (mBehaviorManager != null && mPendingCondition != null) {
            ArmingCondition condition = mPendingCondition;
            mPendingCondition = null;
            setArmingCondition(condition);
        }
    }

    @Override
    public void setArmingCondition(ArmingCondition condition) {
        if (mBehaviorManager != null) {
            mBehaviorManager.setArmingCondition(this, condition);
        } else {
            mPendingCondition = condition;
        }
    }

    /**
     * Nothing to compute by default; most behaviors only commit.
     */
    @Override
    public void compute(ArmingCondition reason) {
    }

    @Override
    public abstract void commit(ArmingCondition reason);
}
