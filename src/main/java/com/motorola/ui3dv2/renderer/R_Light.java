/*
 * Renderer-side light node with a direction, a color, an ambient color and a specular coefficient.
 */
package com.motorola.ui3dv2.renderer;

import com.motorola.ui3dv2.vecmath.Vector3f;

public interface R_Light extends R_Node {
    void setDirection(Vector3f direction);
    void setColor(float r, float g, float b);
    void setAmbientColor(float red, float green, float blue);
    void setSpecCoef(float specCoeff);
}
