/*
 * Lifecycle contract for scene behaviors: initialize attaches or detaches the manager,
 * setArmingCondition asks for the next trigger, and each trigger brings compute and then commit
 * with the condition that fired.
 */
package com.motorola.ui3dv2;

/**
 * Work run by the BehaviorManager on the commit thread. compute runs first, then commit, which is
 * the only place where live nodes may change.
 */
public interface Behavior {
    /**
     * Called with the manager when the behavior is added, and with null when it is removed.
     */
    void initialize(ArmingControl armingControl);

    void setArmingCondition(ArmingCondition condition);

    void compute(ArmingCondition reason);

    void commit(ArmingCondition reason);
}
