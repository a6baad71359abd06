package com.motorola.ui3dv2;

import com.motorola.ui3dv2.renderer.R_Camera;
import com.motorola.ui3dv2.renderer.R_Shape3D;

import javax.microedition.khronos.opengles.GL10;

/**
 * This class is used to divide shapes by into pass groups. This is where shapes will be sorted so they are 
 * rendered in the correct order. (Part of the draw walker chain).
 */
public abstract class RenderBin
{
	/// Mask that identifies what pass to render this bin class in
	protected int mPassMask;
	
	/**
	 * Constructor
	 * @param passMask Pass to render this bin in
	 */
	public RenderBin( int passMask )
	{
		// Only stored here. Nothing in this class compares it with the renderPass given to draw,
		// so that matching is up to subclasses or callers.
		mPassMask = passMask;
	}

	/**
	 * Add a shape to be rendered
	 * @param shape to render
	 */
	public abstract void addShape3D( R_Shape3D shape );
	
	/**
	 * Removes a shape3D from being rendered
	 * @param shape to remove
	 */
	public abstract void removeShape3D( R_Shape3D shape );
	
	/**
	 * Removes all shapes from the bin.
	 */
	public abstract void clear();
	/**
	 * Fills the stack with the shapes and draws the shapes in order. Also makes calls to render state to
	 * set the proper contexts for drawing.
	 * @param gl the GL10 context object
	 * @param renderPass ID for the current rendering pass
	 * @param camera the current active camera
	 */
	public abstract void draw( GL10 gl, int renderPass, R_Camera camera );

	/**
	 * @return total number of shapes in the bin
	 */
	public abstract int getTotalShapeCount();
	
	/**
	 * @return number of shapes rendered in this bin last pass 
	 */	
	public abstract int getRenderedShapeCount();	
}
