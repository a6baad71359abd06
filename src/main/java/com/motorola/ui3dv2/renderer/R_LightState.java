package com.motorola.ui3dv2.renderer;

public interface R_LightState extends R_State {
    void addLight(R_Light light);
    void removeLight(R_Light light);
}
