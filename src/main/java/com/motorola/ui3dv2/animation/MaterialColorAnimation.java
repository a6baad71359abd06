/*
 * Animates a MaterialState's RGB color. compute only stores the interpolated time, and commit
 * blends each channel, passes the three values to setMaterialColor and re-arms for the next frame
 * until the animation ends.
 */
package com.motorola.ui3dv2.animation;

import com.motorola.ui3dv2.ArmingCondition;
import com.motorola.ui3dv2.BehaviorManager;
import com.motorola.ui3dv2.MaterialState;

public class MaterialColorAnimation extends AnimationBehavior{

	protected float mStartRed;
	protected float mStartGreen;
	protected float mStartBlue;
	
	protected float mEndRed;
	protected float mEndGreen;
	protected float mEndBlue;

	private MaterialState mTarget;

	/**
	 * Last time passed to compute; it stays 0 until the first frame.
	 */
	private float mInterpolatedTime;
	
	public MaterialColorAnimation(MaterialState target, float startRed, float startGreen, float startBlue, float endRed, float endGreen, float endBlue) {
		super();
		mTarget = target;
		
		mStartRed = startRed;
		mStartGreen = startGreen;
		mStartBlue = startBlue;
		
		mEndRed = endRed;
		mEndGreen = endGreen;
		mEndBlue = endBlue;
	}

	public synchronized void animateTo(float endRed, float endGreen, float endBlue, long duration){
		// Recomputes the color reached at the last stored time and makes it the new start, so
		// retargeting mid-animation continues smoothly instead of snapping to the old start or
		// end.
		mStartRed = mStartRed+(mEndRed-mStartRed)*mInterpolatedTime;
		mStartGreen = mStartGreen+(mEndGreen-mStartGreen)*mInterpolatedTime;
		mStartBlue = mStartBlue+(mEndBlue-mStartBlue)*mInterpolatedTime;
		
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
		mTarget.setMaterialColor(mStartRed+(mEndRed-mStartRed)*mInterpolatedTime,
				mStartGreen+(mEndGreen-mStartGreen)*mInterpolatedTime,
				mStartBlue+(mEndBlue-mStartBlue)*mInterpolatedTime);
		
		if(!hasEnded()){
			setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
		}
	}

}
