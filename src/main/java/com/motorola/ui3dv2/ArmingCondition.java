/*
 * Base type of behavior triggers; each subclass returns one fixed Condition constant that names
 * its kind.
 */
package com.motorola.ui3dv2;

/**
 * What a behavior waits for before it is computed and committed. BehaviorManager switches on
 * getCondition(); every arming fires once and must be renewed.
 */
public abstract class ArmingCondition {
    public enum Condition {
        NEW_FRAME,
        FRUSTUM_CHANGE,
        SHAPE_FRUSTUM_CHANGE
    }

    public abstract Condition getCondition();
}
