/*
 * Holds face culling, depth test and per-channel color write settings as a State, and mirrors each
 * change into a renderer object created in the constructor. Each setter updates its fields and
 * then sends the whole related group to the renderer, so the renderer gets the enable flag and the
 * mode together. write and read handle the same eight values in the same order, and read sends all
 * three groups to the renderer after loading.
 */
package com.motorola.ui3dv2;

import com.motorola.ui3dv2.renderer.R_RenderState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RenderState extends State {
	/**
	 * Defaults are culling on for back faces, depth test on with GL_LESS, and all four channels
	 * writable; the constructor does not send these to the renderer.
	 */
	private boolean mCullFaceEnabled = true;
	private CullMode mCullMode = CullMode.GL_BACK;
	
	private boolean mDepthTestEnabled = true;
	private DepthFunc mDepthTestMode = DepthFunc.GL_LESS;
	
	private boolean mRedColorMask = true;
	private boolean mGreenColorMask = true;
	private boolean mBlueColorMask = true;
	private boolean mAlphaColorMask = true;
	
	/**
	 * Streams store ordinal(), not glValue, for both enums, so reordering or inserting constants
	 * changes how existing streams are read.
	 */
	public enum CullMode{
		GL_FRONT(1028),
		GL_BACK(1029),
		GL_FRONT_AND_BACK( 1032);
		
		public int glValue;
		
		CullMode(int glValue){
			this.glValue = glValue;
		}
	}
	
	public enum DepthFunc{
		GL_NEVER( 0x0200 ),
		GL_LESS( 0x0201 ),
		GL_EQUAL( 0x0202 ),
		GL_LEQUAL( 0x0203 ),
		GL_GREATER( 0x0204 ),
		GL_NOTEQUAL( 0x0205 ),
		GL_GEQUAL( 0x0206 ),
		GL_ALWAYS( 0x0207 );

		public int glValue;
		
		DepthFunc(int glValue) {
			this.glValue = glValue;
		}
	}
	
	public RenderState() {
		// Every setter and read cast this object to R_RenderState.
		mRenderObject = World3D.getRenderNodeFactory().createRendererState( this );
	}
	
	public void setCullFace(CullMode aCullMode) {
		mCullMode = aCullMode;
		((R_RenderState) mRenderObject).setCullFace( mCullFaceEnabled, mCullMode );
	}

	/**
	 * The stored mode is sent with the flag, so turning culling off and back on keeps the earlier
	 * mode.
	 */
	public void setCullFaceEnabled(boolean aEnabled) {
		mCullFaceEnabled = aEnabled;
		((R_RenderState) mRenderObject).setCullFace( mCullFaceEnabled, mCullMode );
	}		
	
	public void setDepthFunc(DepthFunc aDepthFunc) {
		mDepthTestMode = aDepthFunc;
		((R_RenderState) mRenderObject).setDepthTest( mDepthTestEnabled, mDepthTestMode );
	}
	
	public void setDepthTestEnabled(boolean aEnabled) {
		mDepthTestEnabled = aEnabled;
		((R_RenderState) mRenderObject).setDepthTest( mDepthTestEnabled, mDepthTestMode );
	}
	
	public void setColorMask(boolean red, boolean green, boolean blue, boolean alpha) {
		mRedColorMask = red;
		mGreenColorMask = green;
		mBlueColorMask = blue;
		mAlphaColorMask = alpha;
		((R_RenderState) mRenderObject).setColorMask( mRedColorMask, mGreenColorMask, mBlueColorMask, mAlphaColorMask );
	}
	
	@Override
	RenderStates getRenderState() {
		return RenderStates.RENDER_STATE;
	}

	@Override
	public void write(DataOutputStream stream, IOManager ioManager) throws IOException {
		stream.writeInt(mCullMode.ordinal());
		stream.writeBoolean(mCullFaceEnabled);
		stream.writeInt(mDepthTestMode.ordinal());
		stream.writeBoolean(mDepthTestEnabled);
		stream.writeBoolean(mRedColorMask);
		stream.writeBoolean(mGreenColorMask);
		stream.writeBoolean(mBlueColorMask);
		stream.writeBoolean(mAlphaColorMask);
	}

	@Override
	public void read(DataInputStream stream, IOManager ioManager) throws IOException {
		// An int outside 0..2, or 0..7 for the depth function, throws
		// ArrayIndexOutOfBoundsException, and the order of reads here must match write.
		mCullMode = CullMode.values()[stream.readInt()];
		mCullFaceEnabled = stream.readBoolean();
		mDepthTestMode = DepthFunc.values()[stream.readInt()];
		mDepthTestEnabled = stream.readBoolean();
		mRedColorMask = stream.readBoolean();
		mGreenColorMask = stream.readBoolean();
		mBlueColorMask = stream.readBoolean();
		mAlphaColorMask = stream.readBoolean();
		((R_RenderState) mRenderObject).setCullFace( mCullFaceEnabled, mCullMode );
		((R_RenderState) mRenderObject).setDepthTest( mDepthTestEnabled, mDepthTestMode );
		((R_RenderState) mRenderObject).setColorMask( mRedColorMask, mGreenColorMask, mBlueColorMask, mAlphaColorMask );
	}

}
