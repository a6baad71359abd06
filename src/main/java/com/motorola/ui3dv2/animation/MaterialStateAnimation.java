/*
 * Animates a MaterialState's RGBA color as one unit. compute stores the interpolated time, and
 * commit blends all four channels with it, applies them through setMaterialColor, then re-arms for
 * a new frame while the animation has not ended.
 */
package com.motorola.ui3dv2.animation;

import com.motorola.ui3dv2.ArmingCondition;
import com.motorola.ui3dv2.BehaviorManager;
import com.motorola.ui3dv2.MaterialState;

public class MaterialStateAnimation extends AnimationBehavior{

	protected float mStartRed;
	protected float mStartGreen;
	protected float mStartBlue;
	protected float mStartAlpha;
	
	protected float mEndRed;
	protected float mEndGreen;
	protected float mEndBlue;
	protected float mEndAlpha;

	private MaterialState mTarget;

	/**
	 * Written by compute and read by commit and animateTo.
	 */
	private float mInterpolatedTime;
	
	public MaterialStateAnimation(MaterialState target, float startRed, float startGreen, float startBlue, float startAlpha, float endRed, float endGreen, float endBlue, float endAlpha) {
		super();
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

	public synchronized void animateTo(float endRed, float endGreen, float endBlue, float endAlpha, long duration){
		// Starts the new segment from the color reached at the last stored time: alpha going from
		// 1 to 0 and interrupted at 0.25 restarts from 0.75. The time is 0 before any frame, so
		// the constructor's start values stand.
		mStartRed = mStartRed+(mEndRed-mStartRed)*mInterpolatedTime;
		mStartGreen = mStartGreen+(mEndGreen-mStartGreen)*mInterpolatedTime;
		mStartBlue = mStartBlue+(mEndBlue-mStartBlue)*mInterpolatedTime;
		mStartAlpha = mStartAlpha+(mEndAlpha-mStartAlpha)*mInterpolatedTime;
		
		mEndRed = endRed;
		mEndGreen = endGreen;
		mEndBlue = endBlue;
		mEndAlpha = endAlpha;

		setDuration(duration);
		startNow();
	}

	@Override
	public void compute(float outTime) {
		mInterpolatedTime = outTime;
	}

	@Override
	public void commit(ArmingCondition armingCondition) {
		mTarget.setMaterialColor(mStartRed+(mEndRed-mStartRed)*mInterpolatedTime,
				mStartGreen+(mEndGreen-mStartGreen)*mInterpolatedTime,
				mStartBlue+(mEndBlue-mStartBlue)*mInterpolatedTime,
				mStartAlpha+(mEndAlpha-mStartAlpha)*mInterpolatedTime);
		
		if(!hasEnded()){
			setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
		}
	}

}
