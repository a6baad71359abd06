/*
 * Wraps a renderer shader state built from a vertex shader file path and reports itself as
 * SHADER_STATE; write and read are empty, so it adds nothing to a stream and keeps no copy of the
 * path.
 */
package com.motorola.ui3dv2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ShaderState extends State {
	/**
	 * Creates a new instance of {@link ShaderState}.
	 * 
	 * @param vertexShaderFilePath shader code path 
	 */
	public ShaderState(String vertexShaderFilePath) {
		mRenderObject = World3D.getRenderNodeFactory().createRendererShaderState( this, vertexShaderFilePath );
	}
	
	@Override
	RenderStates getRenderState() {
		return RenderStates.SHADER_STATE;
	}

	@Override
	public void write(DataOutputStream stream, IOManager ioManager) throws IOException {
	}

	@Override
	public void read(DataInputStream stream, IOManager ioManager) throws IOException {
	}

}
