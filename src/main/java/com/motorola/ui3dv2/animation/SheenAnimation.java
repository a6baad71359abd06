/*
 * Animates a texture state's sheen offset along a straight line between two 2D points. animate()
 * stores the endpoints, sets the duration and starts the behavior. compute() interpolates mCurrent
 * at the normalized time, and commit() pushes its x and y to the target, re-arming for the next
 * frame while the animation has not ended.
 */
package com.motorola.ui3dv2.animation;

import com.motorola.ui3dv2.ArmingCondition;
import com.motorola.ui3dv2.BehaviorManager;
import com.motorola.ui3dv2.Texture2DState;
import com.motorola.ui3dv2.vecmath.Vector3f;

public class SheenAnimation extends AnimationBehavior {
    private Texture2DState mTarget;
    private Vector3f mStart = new Vector3f();
    private Vector3f mGoal = new Vector3f();
    private Vector3f mCurrent = new Vector3f();

    /**
     * Create a sheen animation
     *
     */
    public SheenAnimation(Texture2DState target) {
        mTarget = target;
    }

    public void setTarget(Texture2DState target) {
        mTarget = target;
    }

    /**
     * Start animating the sheen offset from the start point to the goal point.
     */
    public void animate(float startX, float startY, float goalX, float goalY, long millis) {
        // z is fixed at 0 because only x and y ever reach the texture offset.
        mStart.set(startX, startY, 0f);
        mGoal.set(goalX, goalY, 0f);

        setDuration(millis);
        startNow();
    }

    @Override
    public void commit(ArmingCondition overrideCondition) {
        mTarget.sheenOffset(mCurrent.getX(), mCurrent.getY());
        
        if (!hasEnded()) {
            setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
        }
    }

    @Override
    protected void compute(float normalizedTime) {
        // Linear interpolation in place: start (0,0), goal (10,4) at time 0.5 gives (5,2).
        mCurrent.lerp(mStart, mGoal, normalizedTime);
    }
}
