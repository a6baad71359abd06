/*
 * Drives a Node's transform along a Path: each compute hands the interpolated time to the path,
 * which writes translation and rotation into mTransform.
 */
package com.motorola.ui3dv2.animation;

import com.motorola.ui3dv2.BehaviorManager;
import com.motorola.ui3dv2.Node;

public class PathAnimation extends TransformAnimation {

	private Path mPath;

	public PathAnimation(Node target, Path path) {
		super(target);
		mPath = path;
		
		setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
	}

	@Override
	protected void compute(float outTime) {
		mPath.apply(mTransform, outTime);
	}

}
