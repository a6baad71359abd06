package com.motorola.blur.home.ui3dv2;

import com.motorola.ui3dv2.BehaviorManager;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.animation.TransformAnimation;

/**
 * Animates the scale of a Node from its current scale to a
 * {@link #setGoal(float) goal} scale.
 * Optionally, the three-argument constructor and the
 * {@link #setGoal(float, float) setGoal} method may be used to animate from a
 * specific, non-current scale.
 */
public class ScaleToAnimation extends TransformAnimation {
    private float mCurrent;
    private float mFrom, mTo;

    protected Node mTarget = null;

    public ScaleToAnimation(Node targetSet, float from, float to) {
        super (targetSet);
        // mCurrent is read from the node only here. After that only compute changes it, so scale
        // changes made to the node by other code are not seen by setGoal(float).
        mCurrent = targetSet.getLocalScale();
        mFrom = from;
        mTo = to;
    }

    public ScaleToAnimation(Node targetSet) {
        this (targetSet, targetSet.getLocalScale(), targetSet.getLocalScale());
    }

    public void initialize(BehaviorManager behaviorManager) {
        mBehaviorManager = behaviorManager;
    }

    /**
     * Starts from an explicit scale. The node jumps to from on the first compute.
     */
    public void setGoal(float from, float toScale) {
        mFrom = from;
        mTo = toScale;
    }

    public void setGoal(float toScale) {
        // Continues from the last computed scale, so a goal changed mid-animation has no jump.
        mFrom = mCurrent;
        mTo = toScale;
    }

    /**
     * @param to the scale value to animate to, from the current scale.
     * @param durationMilliSecs how long the animation should last.
     */
    public void animateTo(float to, long durationMilliSecs) {
        animateTo(to, 0, durationMilliSecs);
    }

    /**
     * @param to the scale value to animate to, from the current scale.
     * @param startOffset the delay before the animation starts.
     * @param durationMilliSecs how long the animation should last.
     */
    public void animateTo(float to, long startOffset, long durationMilliSecs) {
        // Goal, offset and duration must all be set before startNow.
        setGoal(to);
        setStartOffset(startOffset);
        setDuration(durationMilliSecs);
        startNow();
    }

    @Override
    protected void compute(float interpolatedTime) {
        // Linear blend between the two scales; from 1 to 3 at interpolatedTime 0.5 gives 2.
        mCurrent = mFrom + (mTo - mFrom) * interpolatedTime;
        mTransform.setScale(mCurrent);
    }
}
