/*
 * Activity render target for the native ES2 pipeline. It gives NativeRenderer to the GLSurfaceView
 * and names Es2ActivityRenderTarget as the class on the renderer side. NativeRenderer hands each
 * frame to the world's RenderManager and keeps that frame's EglHelper so that swap can present it.
 */
package com.motorola.ui3dv2.android;

import android.content.Context;

import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.android.renderer.Es2ActivityRenderTarget;
import com.motorola.ui3dv2.android.utils.GLSurfaceView;
import com.motorola.ui3dv2.renderer.R_RenderTarget;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The render target of an Activity on the ES2 (native) renderer, which World3D always builds:
 * its camera draws into an {@link Es2ActivityRenderTarget}, and its renderer makes no GL10 call,
 * so the GL10 it gets may be null.
 */
public class ActivityNativeRenderTarget extends ActivityRenderTarget {

    public ActivityNativeRenderTarget(Context context, World3D world, GLSurfaceView glSurface) {
        super(context, world, glSurface);
    }

    @Override
    protected GLSurfaceView.Renderer createRenderer() {
        return new NativeRenderer();
    }

    @Override
    public Class<? extends R_RenderTarget> getRendererClass() {
        return Es2ActivityRenderTarget.class;
    }

    class NativeRenderer extends Ui3dRenderer {
        @Override
        public boolean onDrawFrame(GL10 gl, GLSurfaceView.EglHelper eglHelper) {
            // Stored before rendering, so a swap reached through this renderer during the frame
            // uses the current helper.
            mEglHelper = eglHelper;
            return mWorld.getRenderManager().renderFrame(gl, this);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            mReady = true;
            // The render manager is set up again for each new context; GLSurfaceView calls this
            // once per context, also after a context is recreated.
            mWorld.getRenderManager().init(gl);
        }

        /** Without an EGL helper (no display) nothing is shown. */
        @Override
        public boolean swap() {
            return mEglHelper != null && mEglHelper.swap();
        }
    }
}
