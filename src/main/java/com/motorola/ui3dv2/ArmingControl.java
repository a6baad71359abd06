/*
 * Contract through which a behavior asks to be armed with a condition and reaches the Handler of
 * the manager's thread.
 */
package com.motorola.ui3dv2;

import android.os.Handler;

/**
 * Arms behaviors. BehaviorManager is the main one; AnimationSet3D acts as one for its children.
 */
public interface ArmingControl {
    void setArmingCondition(Behavior behavior, ArmingCondition condition);

    /**
     * The Handler of the thread that created the manager, for posting back to the UI.
     */
    Handler getHandler();
}
