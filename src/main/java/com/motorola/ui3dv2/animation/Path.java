package com.motorola.ui3dv2.animation;

import com.motorola.ui3dv2.vecmath.Transform3D;

/**
 * A motion over time, for PathAnimation.
 */
public interface Path {
    /**
     * Writes the pose at interpolatedTime (0..1) into transform.
     */
    void apply(Transform3D transform, float interpolatedTime);
}
