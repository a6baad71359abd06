/*
 * Animates a MaterialState's alpha: compute records the interpolated time, and commit applies the
 * blended alpha and re-arms each frame until the animation ends.
 */
package com.motorola.ui3dv2.animation;

import com.motorola.ui3dv2.ArmingCondition;
import com.motorola.ui3dv2.BehaviorManager;
import com.motorola.ui3dv2.MaterialState;

public class MaterialAlphaAnimation extends AnimationBehavior{

	protected float mStartAlpha;
	
	protected float mEndAlpha;

	private MaterialState mTarget;

	private float mInterpolatedTime;
	
	public MaterialAlphaAnimation(MaterialState target, float startAlpha, float endAlpha) {
		super();
		mTarget = target;
		
		mStartAlpha = startAlpha;
		
		mEndAlpha = endAlpha;
	}
	
	public synchronized void animateTo(float endAlpha, long duration){
		// Rebases the start on the alpha last reached: going from 0 to 1 and interrupted at time
		// 0.4, the animation restarts from 0.4. Before any frame the time is 0, so the
		// constructor's start is kept.
		mStartAlpha = mStartAlpha+(mEndAlpha-mStartAlpha)*mInterpolatedTime;
		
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
		mTarget.setMaterialColor(mStartAlpha+(mEndAlpha-mStartAlpha)*mInterpolatedTime);
		
		if(!hasEnded()){
			setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
		}
	}

}
