package com.motorola.ui3dv2;

import com.motorola.ui3dv2.renderer.R_LightState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Defines the state of one or more lights in a world. This state will make these
 * lights the active lights for this shape when it is used.
 */
public class LightState extends State {
    /**
     * Each light here also holds a back-reference to this state (added in addLight, removed in
     * destroy), so the two must stay in step.
     */
    private LinkedList<Light> lights = new LinkedList<Light>();

    /**
     * Constructor
     */
    public LightState() {
        mRenderObject = World3D.getRenderNodeFactory().createRendererState(this);
    }

    public LightState(Light light) {
        this();
        addLight(light);
    }

    // Add a light to this state
    private void addLight(Light light) {
        lights.add(light);
        light.addLightState(this);
    }

    /**
     * Follows the light's own liveness, not this state's: a live light is added to the renderer
     * state and a non-live one is removed.
     */
    void lightLivenessChanged(Light light) {
        if (light.isLive()) {
            ((R_LightState)mRenderObject).addLight(light.mRenderObject);
        } else {
            ((R_LightState)mRenderObject).removeLight(light.mRenderObject);
        }
    }

    @Override
    public boolean setLive(boolean isLive, GL10 gl, World3D world) {
        // Syncs every light's current liveness into the renderer state before the base class
        // applies the new live flag for this state.
        for (Light l: lights) {
            lightLivenessChanged(l);
        }
        return super.setLive(isLive, gl, world);
    }
    
    @Override
    State.RenderStates getRenderState() {
        return RenderStates.LIGHT_STATE;
    }

    @Override
    public void write(DataOutputStream dos, IOManager ioManager) throws IOException {
        // Unimplemented
    }

    @Override
    public void read(DataInputStream dis, IOManager ioManager) throws IOException {
        // Unimplemented
    }

    //OVERRIDED METHODS FOR SHARED NODE FUNCTIONALITY
    @Override
    void removeReferringShape3D(Shape3D shape) {
        super.removeReferringShape3D(shape);        
        
        // Shared state: once no Shape3D refers to it anymore it destroys itself.
        if(getRefCount() == 0) {
            destroy();
        }
    }
    
    @Override
    void destroy() {
        // Drop the back-references first so no light keeps pointing at a destroyed state.
        for (Light l: lights) {
            l.removeLightState(this);
        }
        
        super.destroy();
    }
    //END OVERRIDEN METHODS
}
