/*
 * Base class for lights. It holds the renderer light object and a set of LightStates to notify
 * when liveness changes. While live, each dirty world transform is passed to the renderer
 * unchanged, not inverted as for a camera. All access to the set is synchronized on the set
 * itself.
 */
package com.motorola.ui3dv2;

import com.motorola.ui3dv2.renderer.R_Light;

import java.util.HashSet;

public abstract class Light extends Node {
    protected R_Light mRenderObject;

    protected HashSet<LightState> lightStates = new HashSet<LightState>();

    void addLightState(LightState state){
    	synchronized(lightStates){
    		lightStates.add(state);
    	}
    }
    
    void removeLightState(LightState state){
    	synchronized(lightStates){
    		lightStates.remove(state);
    	}
    }
    
    protected void notifyLightState(){
    	// The lock is held while the callbacks run, so a listener cannot be added or removed
    	// halfway through a notification.
    	synchronized(lightStates){
    		for(LightState l : lightStates){
    			l.lightLivenessChanged(this);
    		}
    	}
    }
    
    @Override
    void computeWorldTransform() {
        if (transformIsDirty) {
            super.computeWorldTransform();
            if( mRenderObject!=null && mIsLive){
                mRenderObject.setWorldTransform(mWorldTransform
                .getMatrix());
            }
        }
    }
}
