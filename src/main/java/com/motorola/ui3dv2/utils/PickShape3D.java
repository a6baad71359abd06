package com.motorola.ui3dv2.utils;

import com.motorola.ui3dv2.RenderManager;
import com.motorola.ui3dv2.Shape3D;

/**
 * An invisible quad that only takes part in picking (the PICK_ONLY pass).
 */
public class PickShape3D extends Shape3D {
    public PickShape3D(float width, float height) {
        setGeometryBuffers(new QuadGeometry(width, height), RenderManager.PICK_ONLY_MASK);
    }
}
