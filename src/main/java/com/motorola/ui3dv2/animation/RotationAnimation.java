/*
 * Rotates a Node between two fixed orientations by slerping from mFrom to mTo with the
 * interpolated time and writing the result into the inherited transform.
 */
package com.motorola.ui3dv2.animation;

import com.motorola.ui3dv2.BehaviorManager;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.vecmath.Quaternion;

public class RotationAnimation extends TransformAnimation {

	private Quaternion mFrom = new Quaternion();
	private Quaternion mTo = new Quaternion();
	private Quaternion mCurrent = new Quaternion();
		
	/**
	 * Both end orientations share the x, y, z arguments and differ only in their angle.
	 */
	public RotationAnimation(Node target, float fromDegAngle, float toDegAngle,
			int x, int y, int z) {
		super(target);
		
		mFrom.set(fromDegAngle, x, y, z);
		mTo.set(toDegAngle, x, y, z);
		
		setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
	}
	
	public RotationAnimation(Node target, Quaternion from, Quaternion to) {
		super(target);
		
		mFrom.set(from);
		mTo.set(to);
		
		setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
	}

	@Override
	protected void compute(float outTime) {
		mCurrent.slerp(mFrom, mTo, outTime);
		mTransform.setRotation(mCurrent);
	}

}
