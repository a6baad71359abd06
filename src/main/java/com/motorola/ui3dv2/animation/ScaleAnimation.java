/*
 * Scales a Node by linearly interpolating each axis from its start value to its end value with the
 * interpolated time, then writing the result into the inherited transform.
 */
package com.motorola.ui3dv2.animation;

import com.motorola.ui3dv2.BehaviorManager;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.vecmath.Vector3f;

public class ScaleAnimation extends TransformAnimation {

	private float mCurrentX;
	private float mCurrentY;
	private float mCurrentZ;
	
	private float mFromX;
	private float mToX;
	private float mFromY;
	private float mToY;
	private float mFromZ;
	private float mToZ;
		
	public ScaleAnimation(Node target, float fromX, float fromY, float fromZ, float toX, float toY, float toZ) {
		super(target);
		
		mFromX = fromX;
		mToX = toX;
		mFromY = fromY;
		mToY = toY;
		mFromZ = fromZ;
		mToZ = toZ;
		
		setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
		
		// Only the end values are checked: the three target components must match or the
		// constructor throws, while the start values may differ per axis.
		if(mToX!=mToY || mToX!=mToZ)
			throw new RuntimeException("Non uniform scale");
	}
	
	public ScaleAnimation(Node target, Vector3f from, Vector3f to) {
		super(target);
		
		mFromX = from.getX();
		mFromY = from.getY();
		mFromZ = from.getZ();
		
		mToX = to.getX();
		mToY = to.getY();
		mToZ = to.getZ();
		
		setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);

		if(mToX!=mToY || mToX!=mToZ)
			throw new RuntimeException("Non uniform scale");
	}

	@Override
	protected void compute(float outTime) {
		// Per-axis blend: going from 1 to 3 at time 0.5 gives 2.
		mCurrentX = mFromX+((mToX-mFromX)*outTime);
		mCurrentY = mFromY+((mToY-mFromY)*outTime);
		mCurrentZ = mFromZ+((mToZ-mFromZ)*outTime);
		mTransform.setScale(mCurrentX, mCurrentY, mCurrentZ);
	}

}
