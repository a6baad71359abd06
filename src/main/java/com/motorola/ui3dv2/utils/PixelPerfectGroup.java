package com.motorola.ui3dv2.utils;

import com.motorola.ui3dv2.Camera;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.vecmath.Transform3D;

/**
 * A Group at the camera's pixel perfect depth, where one unit is one pixel, so children can be
 * placed in pixels from the centre of the render target.
 */
public class PixelPerfectGroup extends Group {

    /**
     * For subclasses that place themselves.
     */
    public PixelPerfectGroup() {
        super();
    }

    /**
     * Uses the camera's depth at this time, so the camera's render target should have its size.
     */
    public PixelPerfectGroup(Camera camera) {
        super();
        setTransform(new Transform3D(0, 0, camera.getPixelPerfectZ()));
    }
}
