/*
 * A light with a direction, a diffuse colour, an ambient colour and a specular coefficient. These
 * are kept in fields and mirrored into the renderer light object. The setters update the fields at
 * any time, but forward to the renderer only while live, after the render manager's thread check.
 * A change of liveness pushes every stored value to the renderer at once and then notifies the
 * registered LightStates. write and read handle the same sequence of values after the base Light
 * data.
 */
package com.motorola.ui3dv2;

import com.motorola.ui3dv2.vecmath.Vector3f;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.khronos.opengles.GL10;

public class DirectionalLight extends Light {
    private Vector3f mDirection = new Vector3f();
	/**
	 * Diffuse colour components, sent to the renderer through setColor.
	 */
	private float mRed, mGreen, mBlue;
	/**
	 * Ambient colour components. They are 0 unless a constructor or setAmbientColor sets them.
	 */
	private float aRed, aGreen, aBlue;
	/**
	 * Specular coefficient. It defaults to 16 in the colour-only constructors.
	 */
	private float specCoef;
	
    public DirectionalLight() {
    	mRenderObject = World3D.getRenderNodeFactory().createLight(this);
    }

    public DirectionalLight(Vector3f direction, float r, float g, float b) {
        // Chains through the colour constructor to the no-arg one, which creates the render
        // object. The direction is then copied into the owned vector, not kept by reference.
        this(r , g , b);
        mDirection.set(direction);
    }
    
    public DirectionalLight(float r, float g, float b){
    	this();
        mRed=r;mGreen=g;mBlue=b;
        aRed=0; aGreen=0; aBlue=0;
        specCoef = 16.0f;
    }
    
	public DirectionalLight(float r, float g, float b, float ar, float ag, float ab, float speccoef){
		this();
		mRed=r;mGreen=g;mBlue=b;
		aRed=ar; aGreen=ag; aBlue=ab;
		this.specCoef = speccoef;
	}
	
	public void setColor(float r, float g, float b) {
		// The field is always updated. The renderer receives the value now only when live;
		// otherwise setLive sends it later.
		if (mIsLive) {
			mCurrentWorld.getRenderManager().commitThreadCheck();
		}
		this.mRed=r;
		this.mGreen=g;
		this.mBlue=b;
		if (mIsLive) {
			mRenderObject.setColor(mRed,mGreen,mBlue);
		}
	}
	
	public void setAmbientColor(float r, float g, float b){
		if (mIsLive) {
			mCurrentWorld.getRenderManager().commitThreadCheck();
		}
		this.aRed = r;
		this.aGreen = g;
		this.aBlue = b;
		if (mIsLive) {
			mRenderObject.setAmbientColor(aRed,aGreen,aBlue);
		}
	}
	
	public void setSpecCoef(float s){
		if (mIsLive) {
			mCurrentWorld.getRenderManager().commitThreadCheck();
		}
		this.specCoef = s;
		if (mIsLive) {
			mRenderObject.setSpecCoef(specCoef);
		}
	}
	
	@Override
    protected void setLive(boolean live, GL10 gl, World3D world) {
	    if (mIsLive != live) {
    		super.setLive(live, gl, world);
    		// A render object missing when going live is created here, so the pushes below have a
    		// target.
    		if(live && mRenderObject==null){mRenderObject = World3D.getRenderNodeFactory().createLight(this);}
    		// All stored values are pushed on every liveness change, going dead included, and
    		// listeners are told only afterwards.
    		mRenderObject.setDirection(mDirection);
    		mRenderObject.setColor(mRed, mGreen, mBlue);
    		mRenderObject.setAmbientColor(aRed, aGreen, aBlue);
    		mRenderObject.setSpecCoef(specCoef);
    		notifyLightState();
        }
	}
	
	/**
	 * The diffuse colour, direction, ambient colour and specular coefficient follow the base data
	 * in the stream. read must consume the same floats in the same order.
	 */
	@Override
	public void write(DataOutputStream out, IOManager world) throws IOException {
	    super.write(out, world);
	    out.writeFloat(mRed);
	    out.writeFloat(mGreen);
	    out.writeFloat(mBlue);
	    mDirection.write(out, world);
	    out.writeFloat(aRed);
	    out.writeFloat(aGreen);
	    out.writeFloat(aBlue);
	    out.writeFloat(specCoef);
	}
	
	@Override
	public void read(DataInputStream in, IOManager world) throws IOException {
	    super.read(in, world);
	    mRed = in.readFloat();
	    mGreen = in.readFloat();
	    mBlue = in.readFloat();
	    // The direction sits between the diffuse and ambient floats, matching write.
	    mDirection.read(in, world);
	    aRed = in.readFloat();
	    aGreen = in.readFloat();
	    aBlue = in.readFloat();
	    specCoef = in.readFloat();
	}
	
	@Override
    public Class<DirectionalLight> getWriteClass() {
        return DirectionalLight.class;
    }
}
