/*
 * Fades a material's color as a behavior. setGoal records the color now shown as the start, along
 * with the new end color. compute stores the interpolated time for each step, and commit blends
 * start to end by that time and writes the result into the MaterialState. While the animation has
 * not ended, commit re-arms itself for the next frame through the arming control passed to
 * initialize; once it ends, the final color becomes the new start. setGoal and commit lock the
 * same object, so a retarget never sees a half-updated color.
 */
package com.motorola.blur.home.ui3dv2;

import com.motorola.blur.home.util.Logger;
import com.motorola.ui3dv2.ArmingCondition;
import com.motorola.ui3dv2.ArmingControl;
import com.motorola.ui3dv2.BehaviorManager;
import com.motorola.ui3dv2.MaterialState;
import com.motorola.ui3dv2.animation.AnimationBehavior;

/**
 * Animates the color of a MaterialState from its current color to a goal color.
 */
public class MaterialStateToAnimation extends AnimationBehavior {
    /**
     * This is an instance flag, not a constant; when it is true, every step logs through Logger.
     */
    public boolean DEBUG = false;

    private MaterialState mTarget;

    protected float mInterpolatedTime;

    protected float mCurrentRed;
    protected float mCurrentGreen;
    protected float mCurrentBlue;
    protected float mCurrentAlpha;

    protected float mStartRed;
    protected float mStartGreen;
    protected float mStartBlue;
    protected float mStartAlpha;

    protected float mEndRed;
    protected float mEndGreen;
    protected float mEndBlue;
    protected float mEndAlpha;

    /**
     * Creates a new animation for the given material, starting at the given color.
     *
     * @throws IllegalArgumentException if target is null
     */
    public MaterialStateToAnimation(MaterialState target, float startRed, float startGreen, float startBlue,
            float startAlpha) {
        if (target == null) {
            throw new IllegalArgumentException();
        }

        mTarget = target;

        // Because end, start and current are equal, any interpolated time yields this color until
        // setGoal changes the end.
        mEndRed = mStartRed = mCurrentRed = startRed;
        mEndGreen = mStartGreen = mCurrentGreen = startGreen;
        mEndBlue = mStartBlue = mCurrentBlue = startBlue;
        mEndAlpha = mStartAlpha = mCurrentAlpha = startAlpha;
    }

    public MaterialStateToAnimation(MaterialState target) {
        this(target, 1.0f, 1.0f, 1.0f, 1.0f);
    }

    @Override
    public void setArmingCondition(ArmingCondition when) {
        if (DEBUG) Logger.d("MaterialStateToAnimation", "setArmingCondition");
        // A request made before initialize has supplied an arming control is dropped, so commit
        // cannot re-arm the animation until then.
        if (mBehaviorManager != null) {
            mBehaviorManager.setArmingCondition(this, when);
        }
    }

    @Override
    public void initialize(ArmingControl when) {
        if (DEBUG) Logger.d("MaterialStateToAnimation", "initialize " + when);
        mBehaviorManager = when;
    }

    public void animateTo(float endRed, float endGreen, float endBlue,
            float endAlpha, long duration) {
        animateTo(endRed, endGreen, endBlue, endAlpha, 0, duration);
    }

    public void animateTo(float endRed, float endGreen, float endBlue,
            float endAlpha, long startOffset, long duration) {
        // The goal and timing are set before startNow, so the run begins with the new values.
        setGoal(endRed, endGreen, endBlue, endAlpha, startOffset, duration);
        startNow();
    }

    public void setGoal(float endRed, float endGreen, float endBlue,
            float endAlpha, long startOffset, long duration) {
        if (DEBUG) Logger.d("MaterialStateToAnimation", "setGoal r=" + endRed + " g=" + endGreen + " b=" + endBlue +
                " a=" + endAlpha + " s=" + startOffset + " d=" + duration);

        // Starting from the current color rather than the old start lets a retarget in mid-fade
        // continue from what is shown, without a jump.
        synchronized(this) {
            mStartRed = mCurrentRed;
            mStartGreen = mCurrentGreen;
            mStartBlue = mCurrentBlue;
            mStartAlpha = mCurrentAlpha;

            mEndRed = endRed;
            mEndGreen = endGreen;
            mEndBlue = endBlue;
            mEndAlpha = endAlpha;
        }

        setStartOffset(startOffset);
        setDuration(duration);
    }

    @Override
    protected void compute(float interpolatedTime) {
        if (DEBUG) Logger.d("MaterialStateToAnimation", "compute " + interpolatedTime);
        mInterpolatedTime = interpolatedTime;
    }

    @Override
    public synchronized void commit(ArmingCondition condiction) {
        // Each channel is blended linearly; for example, alpha going from 1.0 to 0.0 at time 0.25
        // gives 0.75.
        mCurrentRed = mStartRed + ((mEndRed - mStartRed) * mInterpolatedTime);
        mCurrentGreen = mStartGreen + ((mEndGreen - mStartGreen) * mInterpolatedTime);
        mCurrentBlue = mStartBlue + ((mEndBlue - mStartBlue) * mInterpolatedTime);
        mCurrentAlpha = mStartAlpha + ((mEndAlpha - mStartAlpha) * mInterpolatedTime);

        if (DEBUG) Logger.d("MaterialStateToAnimation", "commit t=" + mInterpolatedTime +
                " r=" + mCurrentRed + " g=" + mCurrentGreen + " b=" + mCurrentBlue + " a=" + mCurrentAlpha);

        mTarget.setMaterialColor(mCurrentRed, mCurrentGreen, mCurrentBlue, mCurrentAlpha);

        // Re-arming on each new frame keeps commit running until the animation ends.
        if (!hasEnded()) {
            setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
        } else {
            if (DEBUG) Logger.d("MaterialStateToAnimation", "ended");
            // The final color becomes the start, keeping start equal to what is shown.
            mStartRed = mCurrentRed;
            mStartGreen = mCurrentGreen;
            mStartBlue = mCurrentBlue;
            mStartAlpha = mCurrentAlpha;
        }
    }

    @Override
    public boolean willChangeTransformationMatrix() {
        return false;
    }
}
