package com.motorola.ui3dv2.animation;

import com.motorola.ui3dv2.ArmingCondition;
import com.motorola.ui3dv2.BehaviorManager;
import com.motorola.ui3dv2.RenderTarget;

/**
 * Animates the background color of a RenderTarget
 * 
 */
public class BackgroundColorAnimation extends AnimationBehavior {

    private RenderTarget mTarget;
    protected float mStartRed, mStartGreen, mStartBlue, mStartAlpha;
    protected float mEndRed, mEndGreen, mEndBlue, mEndAlpha;
    private float mInterpolatedTime;
    
    /**
     * Creates new BackgroundColorAnimation.
     * 
     * @param target RenderTarget to animate.
     * @param startRed Red value of starting color (0.0-1.0)
     * @param startGreen Green value of starting color (0.0-1.0)
     * @param startBlue Blue value of starting color (0.0-1.0)
     * @param startAlpha Alpha value of starting color (0.0-1.0)
     * @param endRed
     * @param endGreen
     * @param endBlue
     * @param endAlpha
     */
    public BackgroundColorAnimation(RenderTarget target, 
            float startRed, float startGreen, float startBlue, float startAlpha, 
            float endRed, float endGreen, float endBlue, float endAlpha) {
        mTarget = target;
        
        mStartRed = startRed;
        mStartGreen = startGreen;
        mStartBlue = startBlue;
        mStartAlpha = startAlpha;
        
        mEndRed = endRed;
        mEndGreen = endGreen;
        mEndBlue = endBlue;
        mEndAlpha = endAlpha;
    }
    
    /**
     * Set a new end color dynamically.
     * 
     * @param endRed
     * @param endGreen
     * @param endBlue
     * @param endAlpha
     * @param durationMillis
     */
    public synchronized void animateTo(float endRed, float endGreen, float endBlue, float endAlpha, long durationMillis) {
        // Rebases the start on the color currently shown, so the new animation continues from
        // there. For example, start 0, end 1 and time 0.25 give a new start of 0.25.
        mStartRed += (mEndRed - mStartRed) * mInterpolatedTime;
        mStartGreen += (mEndGreen - mStartGreen) * mInterpolatedTime;
        mStartBlue += (mEndBlue - mStartBlue) * mInterpolatedTime;
        mStartAlpha += (mEndAlpha - mStartAlpha) * mInterpolatedTime;
        mEndRed = endRed;
        mEndGreen = endGreen;
        mEndBlue = endBlue;
        mEndAlpha = endAlpha;
        setDuration(durationMillis);
        
        // Restarts the clock, which resets the interpolated time and arms a new frame.
        startNow();
    }
    
    @Override
    public void commit(ArmingCondition reason) {
        // Each channel is start + (end - start) * t. For example, 0.2 to 0.6 at t=0.5 gives 0.4.
        mTarget.setBackgroundColor(
                mStartRed + (mEndRed - mStartRed) * mInterpolatedTime,
                mStartGreen + (mEndGreen - mStartGreen) * mInterpolatedTime,
                mStartBlue + (mEndBlue - mStartBlue) * mInterpolatedTime,
                mStartAlpha + (mEndAlpha - mStartAlpha) * mInterpolatedTime);
        // Re-arms every frame until the animation has ended, so the last commit applies the end
        // color.
        if (!hasEnded())
            setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
    }

    @Override
    public void compute(float interpolatedTime) {
        // Only stored here; the color is applied in commit.
        mInterpolatedTime = interpolatedTime;
    }
}
