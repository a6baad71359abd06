/*
 * Arming condition with no data of its own that reports NEW_FRAME, the trigger for work done once
 * per frame.
 */
package com.motorola.ui3dv2;

/**
 * Fires on the next frame. BehaviorManager.NEW_FRAME_CONDITION is the shared instance.
 */
public class NewFrameCondition extends ArmingCondition {
    @Override
    public Condition getCondition() {
        return Condition.NEW_FRAME;
    }
}
