/*
 * Wraps a native shader state built from a program path, and forwards the program id given to
 * setShaderProgram to that native object.
 */
package com.motorola.ui3dv2.renderer.nativees2;

import com.motorola.ui3dv2.renderer.R_ShaderState;

public class Es2ShaderState extends Es2State implements R_ShaderState {

	public Es2ShaderState(String programPath) {
		mNativePtr = initNative(programPath);
	}

	private native long initNative(String programPath);

	private native void setShaderProgramImpl(long ptr, int programId);

	/*=================================
	 * Interface R_ShaderState
	 *===============================*/

	@Override
	public void setShaderProgram(int programId) {
		assert (mNativePtr != 0);
		setShaderProgramImpl(mNativePtr, programId);
	}
}
