/*
 * Animates a DirectionalLight's direct and ambient colors from start values to goal values over a
 * set duration. animateLight stores the endpoints and starts the behavior. On each step, compute
 * interpolates both current colors, and commit writes them to the target light and re-arms for the
 * next frame until the animation has ended.
 */
package com.motorola.blur.home.util;

import com.motorola.ui3dv2.ArmingCondition;
import com.motorola.ui3dv2.BehaviorManager;
import com.motorola.ui3dv2.DirectionalLight;
import com.motorola.ui3dv2.animation.AnimationBehavior;
import com.motorola.ui3dv2.vecmath.Vector3f;

public class LightAnimation extends AnimationBehavior {
	// colors of the direct light
	
	private final Vector3f mStartColor = new Vector3f();
	private final Vector3f mGoalColor = new Vector3f();
	private final Vector3f mCurrentColor = new Vector3f();
	
	// ambient color
	private final Vector3f mStartAmbientColor = new Vector3f();
	private final Vector3f mGoalAmbientColor = new Vector3f();
	private final Vector3f mCurrentAmbientColor = new Vector3f();
	
	
	/**
	 * Light that commit writes to; setTarget can swap it between runs.
	 */
	private DirectionalLight mTarget;
	
	public LightAnimation(DirectionalLight target) {
		mTarget = target;
	}
	
	public void setTarget(DirectionalLight target) {
		mTarget = target;
	}
	
		/**
		 * Overwrites the endpoints of any earlier run before setting the duration and starting.
		 */
		public void animateLight(Vector3f startcolor, 
			   				 	 Vector3f endcolor,
			   				 	 Vector3f startambient, 
			   				 	 Vector3f endambient, 
								 long durationMillis) {
		mStartColor.set(startcolor);
		mGoalColor.set(endcolor);
		
		mStartAmbientColor.set(startambient);
		mGoalAmbientColor.set(endambient);
		
		setDuration(durationMillis);
		startNow();
	}

	@Override
	public void commit(ArmingCondition reason) {
		mTarget.setColor(mCurrentColor.getX(), mCurrentColor.getY(), mCurrentColor.getZ());
		mTarget.setAmbientColor(mCurrentAmbientColor.getX(), mCurrentAmbientColor.getY(), mCurrentAmbientColor.getZ());
		
		// Re-arming on each new frame keeps commit running every frame until the duration elapses.
		if (!hasEnded())
			setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
	}

	@Override
	protected void compute(float interpolatedTime) {
		// Both colors use the same interpolated time; for example, 0.5 between (1,0,0) and (0,0,1)
		// gives (0.5,0,0.5).
		mCurrentColor.lerp(mStartColor, mGoalColor, interpolatedTime);
		mCurrentAmbientColor.lerp(mStartAmbientColor, mGoalAmbientColor, interpolatedTime);
	}
	
	/**
	 * Returns the field itself, not a copy, so its values follow the running animation.
	 */
	public Vector3f getCurrentColorValue() {
		return mCurrentColor;
	}
	
	public Vector3f getCurrentAmbientColorValue() {
		return mCurrentAmbientColor;
	}
}
