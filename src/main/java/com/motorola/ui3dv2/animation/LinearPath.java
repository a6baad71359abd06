/*
 * Moves a transform along a sequence of key frames, linearly interpolating position and slerping
 * rotation between the two frames that bracket the clamped time.
 */
package com.motorola.ui3dv2.animation;

import com.motorola.ui3dv2.vecmath.Quaternion;
import com.motorola.ui3dv2.vecmath.Transform3D;
import com.motorola.ui3dv2.vecmath.Vector3f;

public class LinearPath implements Path {
	private KeyFrame[] mKeyFrames;
	private Vector3f currentPos = new Vector3f();
	private Quaternion currentRot = new Quaternion();
	
	/**
	 * The array is copied, but the KeyFrame objects inside it are shared. Biases must start at 0,
	 * end at 1 and strictly increase, so a single frame or a repeated bias throws.
	 */
	public LinearPath(KeyFrame[] keyFrames){
		mKeyFrames = keyFrames.clone();
		if(mKeyFrames[0].mBias!=0f || mKeyFrames[mKeyFrames.length-1].mBias!=1f) {
			throw new RuntimeException("Invalid KeyFrame sequence, first bias must be 0 and last must be 1");
		}
		for(int i=0; i<mKeyFrames.length-1; i++){
			if(mKeyFrames[i].mBias>=mKeyFrames[i+1].mBias)
				throw new RuntimeException("Invalid KeyFrame sequence, bias must increase");
		}
	}
	
	@Override
	public void apply(Transform3D transform, float interpolatedTime) {
		if(interpolatedTime<0)
			interpolatedTime = 0;
		else if(interpolatedTime>1)
			interpolatedTime = 1;
		
		int index = getIndexByBias(interpolatedTime);
		KeyFrame kf0 = mKeyFrames[index];
		KeyFrame kf1 = mKeyFrames[index+1];
		
		float progress = (interpolatedTime - kf0.mBias) / (kf1.mBias - kf0.mBias);
		currentPos.lerp(kf0.mPosition, kf1.mPosition, progress);
		transform.setTranslation(currentPos);
		currentRot.slerp(kf0.mRotation, kf1.mRotation, progress);
		transform.setRotation(currentRot);
	}
	
	/**
	 * Returns the frame just before the first bias greater than the time. With biases 0, 0.5 and
	 * 1, time 0.75 gives index 1 and progress 0.5, while time 1 matches no bias and falls through
	 * to the last pair.
	 */
	private int getIndexByBias(float interpolatedTime) {
		//TODO optimize this search
		for(int i=0; i<mKeyFrames.length; i++){
			if(mKeyFrames[i].mBias>interpolatedTime)
				return i-1;
		}
		return mKeyFrames.length-2;
	}

}
