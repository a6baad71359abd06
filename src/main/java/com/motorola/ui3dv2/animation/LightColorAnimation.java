/*
 * Fades a DirectionalLight's RGB color from a start color to an end color. compute stores the
 * interpolated time, and commit blends each channel with it, applies the result to the light and
 * re-arms for the next frame until the animation ends. animateTo retargets from the last applied
 * color.
 */
package com.motorola.ui3dv2.animation;

import com.motorola.ui3dv2.ArmingCondition;
import com.motorola.ui3dv2.BehaviorManager;
import com.motorola.ui3dv2.DirectionalLight;

public class LightColorAnimation extends AnimationBehavior{

	protected float mStartRed;
	protected float mStartGreen;
	protected float mStartBlue;
	
	protected float mEndRed;
	protected float mEndGreen;
	protected float mEndBlue;
	
	/**
	 * Color last sent to the light; animateTo uses it as the new start, so a retarget mid-fade
	 * does not jump.
	 */
	protected float mCurrentRed;
	protected float mCurrentGreen;
	protected float mCurrentBlue;

	private DirectionalLight mTarget;

	private float mInterpolatedTime;
	
	public LightColorAnimation(DirectionalLight target, float startRed, float startGreen, float startBlue, float endRed, float endGreen, float endBlue) {
		super();
		mTarget = target;
		
		mStartRed = startRed;
		mCurrentRed = startRed;
		mStartGreen = startGreen;
		mCurrentGreen = startGreen;
		mStartBlue = startBlue;
		mCurrentBlue = startBlue;
		
		mEndRed = endRed;
		mEndGreen = endGreen;
		mEndBlue = endBlue;
	}

	public synchronized void animateTo(float endRed, float endGreen, float endBlue, long duration){
		mStartRed = mCurrentRed;
		mStartGreen = mCurrentGreen;
		mStartBlue = mCurrentBlue;
		
		mEndRed = endRed;
		mEndGreen = endGreen;
		mEndBlue = endBlue;

		setDuration(duration);
		startNow();
	}

	@Override
	public void compute(float outTime) {
		mInterpolatedTime = outTime;
	}

	@Override
	public void commit(ArmingCondition armingCondition) {
		// Per-channel blend: red going from 0 to 1 at time 0.3 gives 0.3.
		mCurrentRed = mStartRed+(mEndRed-mStartRed)*mInterpolatedTime;
		mCurrentGreen = mStartGreen+(mEndGreen-mStartGreen)*mInterpolatedTime;
		mCurrentBlue = mStartBlue+(mEndBlue-mStartBlue)*mInterpolatedTime;
		
		mTarget.setColor(mCurrentRed, mCurrentGreen, mCurrentBlue);
		
		if(!hasEnded()){
			setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
		}
	}

}
