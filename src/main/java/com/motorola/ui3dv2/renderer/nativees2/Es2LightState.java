/*
 * Light-list state backed by a native object. addLight and removeLight share one native call and
 * differ only in the boolean flag.
 */
package com.motorola.ui3dv2.renderer.nativees2;

import com.motorola.ui3dv2.renderer.R_Light;
import com.motorola.ui3dv2.renderer.R_LightState;

public class Es2LightState extends Es2State implements R_LightState {

    public Es2LightState() {
        mNativePtr = initNative();
    }

    private native long initNative();

    @Override
    public void addLight(R_Light light) {
        assert(mNativePtr != 0);
        
        // A null light is ignored. Any other light must be an Es2Node subclass such as Es2Light,
        // or the cast throws ClassCastException.
        if (light != null) {
            addOrRemoveLight(mNativePtr, ((Es2Node)light).mNativePtr, true);
        }
    }

    @Override
    public void removeLight(R_Light light) {
        assert(mNativePtr != 0);
        
        if (light != null) {
            addOrRemoveLight(mNativePtr, ((Es2Node)light).mNativePtr, false);
        }
    }
    
    private native void addOrRemoveLight(long nativePtr, long nativeLightPtr,
            boolean isAdd);
}
