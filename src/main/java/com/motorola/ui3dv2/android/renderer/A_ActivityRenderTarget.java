/*
 * Clears the screen before each frame and, on resize, sets the viewport and a perspective
 * projection for a GL10 context. The projection is sized so scene units match pixels at a fixed
 * depth. It leaves the matrix mode on modelview for the camera and shapes that draw next.
 */
package com.motorola.ui3dv2.android.renderer;

import android.util.Log;

import com.motorola.ui3dv2.renderer.R_RenderTarget;

import javax.microedition.khronos.opengles.GL10;

public class A_ActivityRenderTarget extends A_RenderTarget implements R_RenderTarget {

    @Override
    public void preDraw(GL10 gl) {
        gl.glClear(GL10.GL_DEPTH_BUFFER_BIT | GL10.GL_COLOR_BUFFER_BIT);
    }

    @Override
    public void postDraw(GL10 gl) {
    }

    @Override
    public void setSize(GL10 gl, int width, int height) {
        // A zero height is raised to 1, so the viewport and the frustum always get a nonzero
        // height.
        if (height == 0) {
            height = 1;
        }

        Log.d("A_ScreenRenderTarget", "Size " + width + " " + height);

        gl.glViewport(0, 0, width, height);

        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // Near plane sized so that one unit maps to one pixel at z = ppz
        float near = 100;
        float far = 1000;
        float ppz = -150;
        // For a width of 300, tanVal = 150 / 150 = 1, so width_m = 2 * 1 * 100 = 200 at the near
        // plane, which widens to 300 units at distance 150.
        double tanVal = (width / 2.0) / (-ppz);
        Log.d("Frustrum", "tan horizFOV " + tanVal);
        float width_m = (float) (2 * tanVal * near);
        tanVal = (height / 2.0) / (-ppz);
        Log.d("Frustrum", "tan vertFOV " + tanVal);
        float height_m = (float) (2 * tanVal * near);
        Log.d("Frustum", width_m + ", " + height_m);

        gl.glFrustumf(-width_m / 2, width_m / 2, -height_m / 2, height_m / 2,
                near, far);

        // Modelview is left current because A_Camera.preDraw loads identity and its view matrix
        // onto whatever matrix mode is active.
        gl.glMatrixMode(GL10.GL_MODELVIEW);
    }

    @Override
    public void setBackgroundColor(float r, float g, float b, float a) {
        throw new RuntimeException("Not Implemented");
        
    }

	@Override
	public void setLive(boolean live, GL10 gl) {
		
	}

}
