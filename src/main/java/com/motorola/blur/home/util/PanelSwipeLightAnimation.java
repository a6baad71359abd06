/*
 * Moves a DirectionalLight in a straight line from one position to another over a set duration.
 * compute interpolates the position, and commit applies it as the light's local translation each
 * frame until the animation ends.
 */
package com.motorola.blur.home.util;

import com.motorola.ui3dv2.ArmingCondition;
import com.motorola.ui3dv2.BehaviorManager;
import com.motorola.ui3dv2.DirectionalLight;
import com.motorola.ui3dv2.animation.AnimationBehavior;
import com.motorola.ui3dv2.vecmath.Vector3f;

/**
 * Panel Swipe light move animation.
 */
public class PanelSwipeLightAnimation extends AnimationBehavior {
    
	private final Vector3f mStartPos = new Vector3f();
	private final Vector3f mGoalPos = new Vector3f();
	private final Vector3f mCurrentPos = new Vector3f();
	
	private DirectionalLight mTarget;
	
	public PanelSwipeLightAnimation(DirectionalLight target) {
	    mTarget = target;
	}
	
	public void setTarget(DirectionalLight target) {
		mTarget = target;
	}
	
	public void animateLight(float fromX, float fromY, float fromZ, float toX, float toY, float toZ, long durationMillis) {
		mStartPos.set(fromX, fromY, fromZ);
		mGoalPos.set(toX, toY, toZ);
		
		setDuration(durationMillis);
		startNow();
	}
	
	@Override
	public void commit(ArmingCondition reason) {
		// Applies the position from the latest compute step; re-arming for a new frame repeats
		// this until hasEnded is true.
		mTarget.setLocalTranslation(mCurrentPos);
		if (!hasEnded())
			setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
	}
	
	@Override
	protected void compute(float interpolatedTime) {
		mCurrentPos.lerp(mStartPos, mGoalPos, interpolatedTime);
	}
}
