/*
 * Animates a Node's local translation, rotation and uniform scale from a start pose to a goal,
 * writing each frame into the inherited mTransform. initialize seeds the start and current values
 * from the target's local transform. setGoal, called directly or through the animateTo helpers,
 * chooses which channels move and rebases each moving channel's start on its current value.
 * compute interpolates the active channels, and commit rebases the starts once the animation has
 * ended. These methods share the start, goal, current and flag fields, and most of the accesses to
 * them sit inside synchronized(this).
 */
package com.motorola.ui3dv2.animation;

import android.util.Log;

import com.motorola.ui3dv2.ArmingCondition;
import com.motorola.ui3dv2.ArmingControl;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.vecmath.Quaternion;
import com.motorola.ui3dv2.vecmath.Vector3f;

public class GotoAnimation extends TransformAnimation {

	private static final String TAG = "GotoAnimation";
	private static final boolean LOCAL_LOGD = false;
	
	protected Vector3f mStartTranslation;
	protected float mStartScale;
	protected Quaternion mStartRotation;
	
	protected Vector3f mGoalTranslation;
	protected float mGoalScale;
	protected Quaternion mGoalRotation;
	
	/**
	 * Last interpolated values. compute updates them, and setGoal copies them into the start
	 * fields, so retargeting mid-animation continues from the displayed pose. Scale is -1 until
	 * initialize reads the target.
	 */
	protected Vector3f mCurrentTranslation;
	protected float mCurrentScale;
	protected Quaternion mCurrentRotation;
	
	/**
	 * Per-channel switches read by compute; a channel whose flag is false is left untouched in
	 * mTransform.
	 */
	protected boolean mTranslating;
	protected boolean mRotating;
	protected boolean mScaling;
	
	public boolean DEBUG = false;
	public boolean DEBUG_SCALE = false;
	public String DEBUG_STRING = "";

	public GotoAnimation(Node target) {
		super(target);
		mStartTranslation = new Vector3f();
		mStartScale = 1.0f;
		mStartRotation = new Quaternion();
		
		mGoalTranslation = new Vector3f();
		mGoalScale = 1.0f;
		mGoalRotation = new Quaternion();
		
		mCurrentTranslation = new Vector3f();
		mCurrentScale = -1.0f;
		mCurrentRotation = new Quaternion();
		
		mTranslating = false;
		mRotating = false;
		mScaling = false;
	}

	/**
	 * Captures the target's current local pose as both start and current before the superclass
	 * initialize runs, so the first computed frame begins where the node actually is.
	 */
	@Override
	public void initialize(ArmingControl behaviorManager){
		// Set the start properties.
		synchronized(this){
			mTarget.getLocalTranslation(mCurrentTranslation);
			mStartTranslation.set(mCurrentTranslation);
			mTarget.getLocalRotation(mCurrentRotation);
			mStartRotation.set(mCurrentRotation);
			mCurrentScale = mTarget.getLocalScale();
			mStartScale = mCurrentScale;
			if (DEBUG) {
				Log.d(TAG,"GotoAnimation.initialize " + DEBUG_STRING + " translation " + mStartTranslation.toString());
			}
			if (DEBUG_SCALE) {
				Log.d(TAG,"GotoAnimation.initialize " + DEBUG_STRING + " scale =" + mStartScale);
			}
		}
		super.initialize(behaviorManager);
	}
	
	public void animateTo(Vector3f translation, Quaternion rotation, float scale, long duration){
		animateTo(translation, rotation, scale, 0, duration);
	}
	
	/**
	 * The goal is applied before the delay and duration, so the start values are rebased on the
	 * pose current at call time.
	 */
	public void animateTo(Vector3f translation, Quaternion rotation, float scale, long startOffset, long duration){
		setGoal(translation, rotation, scale);
		setStartOffset(startOffset);
		setDuration(duration);
		startNow();
	}
	
	/**
	 * Passing mCurrentScale makes setGoal see no scale change, so only rotation animates and
	 * translation is switched off.
	 */
	public void animateRotationTo(Quaternion rotation, long duration){
		setGoal(null, rotation, mCurrentScale);
		setDuration(duration);
		startNow();
	}
	
	/**
	 * Null translation and rotation switch both of those channels off, leaving only scale.
	 */
	public void animateScaleTo(float scale, long duration){
		setGoal(null, null, scale);
		setDuration(duration);
		startNow();
	}
	
	/**
	 * Changes only the translation channel; the rotation and scale flags keep their previous
	 * values.
	 */
	public void setGoal(Vector3f translation){
		synchronized(this){
			if(translation==null){
				mTranslating = false;
			} else {
				mTranslating = true;
				mStartTranslation.set(mCurrentTranslation);
				mGoalTranslation.set(translation);
				if (DEBUG) {
					Log.d(TAG,"GotoAnimation.setGoal " + DEBUG_STRING + " translation x=" + mGoalTranslation.getX() + " y=" + mGoalTranslation.getY() + " z=" + mGoalTranslation.getZ());
				}
			}
		}
	}

	public void setGoal(Vector3f translation, Quaternion rotation){
		synchronized(this){
			if(translation==null){
				mTranslating = false;
			} else {
				mTranslating = true;
				mStartTranslation.set(mCurrentTranslation);
				mGoalTranslation.set(translation);
				if (DEBUG) {
					Log.d(TAG,"GotoAnimation.setGoal " + DEBUG_STRING + " translation x=" + mGoalTranslation.getX() + " y=" + mGoalTranslation.getY() + " z=" + mGoalTranslation.getZ());
				}
			}
			if(rotation==null){
				mRotating = false;
			} else {
				mRotating = true;
				mStartRotation.set(mCurrentRotation);
				mGoalRotation.set(rotation);
			}
		}
	}
	
	public void setGoal(Vector3f translation, Quaternion rotation, float scale){
		synchronized(this){
			if(translation==null){
				mTranslating = false;
			} else {
				mTranslating = true;
				mStartTranslation.set(mCurrentTranslation);
				mGoalTranslation.set(translation);
				if (DEBUG) {
					Log.d(TAG,"GotoAnimation.setGoal " + DEBUG_STRING + " translation " + mGoalTranslation.toString());
				}
			}
			if(rotation==null){
				mRotating = false;
			} else {
				mRotating = true;
				mStartRotation.set(mCurrentRotation);
				mGoalRotation.set(rotation);
			}
			// Exact float comparison: a goal equal to the current scale, for example 1.0 when the
			// node already sits at 1.0, disables scaling instead of running an interpolation that
			// changes nothing.
			if(scale==mCurrentScale){
				mScaling = false;
			} else {
				mScaling = true;
				mStartScale = mCurrentScale;
				mGoalScale = scale;
				if (DEBUG_SCALE) {
					Log.d(TAG,"GotoAnimation.setGoal " + DEBUG_STRING + " scale " + mGoalScale);
				}
			}
		}
	}

	/**
	 * After the superclass commit, if the animation has ended, each active channel's start moves
	 * to its last computed value, so a later run begins from the final pose instead of jumping
	 * back.
	 */
	@Override
	public void commit(ArmingCondition armingCondition) {
		super.commit(armingCondition);
		if(hasEnded()) {
			if(mTranslating)
				mStartTranslation.set(mCurrentTranslation);
			if(mRotating)
				mStartRotation.set(mCurrentRotation);
			if(mScaling)
				mStartScale = mCurrentScale;
		}
	}
	
	/**
	 * Sets the start values explicitly. A null argument, or a scale equal to the current scale,
	 * turns that channel off, and the goal fields keep their values.
	 */
	public void setStart(Vector3f translation, Quaternion rotation, float scale){
		synchronized(this){
			if(translation!=null){
				mTranslating = true;
				mStartTranslation.set(translation);
			} else {
				mTranslating = false;
			}
			if(rotation!=null){
				mRotating = true;
				mStartRotation.set(rotation);
			} else {
				mRotating = false;
			}
			if(scale!=mCurrentScale){
				mScaling = true;
				mStartScale = scale;
			} else {
				mScaling = false;
			}
		}
	}

	@Override
	protected void compute(float outTime) {
		synchronized(this){
			if(mTranslating) {
				mCurrentTranslation.lerp(mStartTranslation, mGoalTranslation, outTime);
				mTransform.setTranslation(mCurrentTranslation);
				if (DEBUG) {
					Log.d(TAG,"GotoAnimation.compute " + DEBUG_STRING + " i=" + outTime + " translation=" + mCurrentTranslation.toString());
				}
			}
			if(mRotating) {
				mCurrentRotation.slerp(mStartRotation, mGoalRotation, outTime);
				mTransform.setRotation(mCurrentRotation);
			}
			if(mScaling) {
				// Linear blend: start 1, goal 2 and outTime 0.25 give 1.25.
				mCurrentScale = mStartScale+(mGoalScale-mStartScale)*outTime;
				mTransform.setScale(mCurrentScale);
				if (DEBUG_SCALE) {
					Log.d(TAG,"GotoAnimation.compute " + DEBUG_STRING + " scale =" + mCurrentScale + " GoalScale=" + mGoalScale);
				}
			}
		}
	}

}
