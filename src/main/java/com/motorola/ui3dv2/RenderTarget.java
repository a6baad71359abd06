package com.motorola.ui3dv2;

import com.motorola.ui3dv2.renderer.R_RenderTarget;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.opengles.GL10;

public abstract class RenderTarget {

    protected Camera mCamera;
    protected R_RenderTarget mRenderTarget;
    private List<RenderTargetListener> mRenderTargetListeners = null;
    protected int mWidth = 0;
    protected int mHeight = 0;

    /**
     * Invoked to report that the size of the RenderTarget has changed. If you
     * redefine this method, please call it from the subclass. Not calling it
     * will prevent your camera from working properly.
     * 
     * @param gl
     *            - the GL10 interface
     * @param width
     *            - the new screen width
     * @param height
     *            - the new screen height
     */
    public void setSize(GL10 gl, int width, int height) {
        // The size is stored before the renderer and camera are told, so getWidth() and
        // getHeight() already return the new values during those calls.
        mWidth = width;
        mHeight = height;

        mRenderTarget.setSize( gl, width, height );

        if (null != mCamera) {
            mCamera.frustumChanged();
        }
    }

    /**
     * Sets the main camera for the render target. The camera to be rendered in
     * this scene.
     * 
     * @param camera
     *            - the {@link Camera} used to render the scene.
     */
    public void setCamera(Camera camera) {
        mCamera = camera;

        // A size of 0 by 0 means setSize() has not run yet, so the frustum is left alone until a
        // real size arrives. A size with only one zero side still triggers an update.
        if (null != mCamera && (mWidth != 0 || mHeight != 0)) {
            mCamera.frustumChanged();
        }
    }

    /**
     * Returns the current scene's camera.
     * 
     * @return the {@link Camera} used in this scene.
     */
    public Camera getCamera() {
        return mCamera;
    }

    /**
     * Change the background color that will be used to clear the scene buffer.
     * 
     * @param r
     *            - the red value of the color (between 0 and 1)
     * @param g
     *            - the green value of color (between 0 and 1)
     * @param b
     *            - the blue value of color (between 0 and 1)
     * @param a
     *            - the alpha channel of color (between 0 and 1)
     */
    public void setBackgroundColor(float r, float g, float b, float a) {
        mRenderTarget.setBackgroundColor( r, g, b, a );
    }

    /**
     * Returns the scene's screen width, in pixels. If you redefine this method,
     * please return the correct value.
     * 
     * @return - current screen width
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * Returns the scene's screen height, in pixels. If you redefine this
     * method, please return the correct value.
     * 
     * @return - current screen height
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * Add the listener so application can get events from RenderTarget. The
     * main event is when current RenderTarget is resized.
     */
    public void addRenderTargetListener(RenderTargetListener renderTargetListener) {
        if (null == mRenderTargetListeners) {
            // The list is created on the first add, and stays null until then. Copy-on-write lets
            // a listener add or remove listeners from inside resized() without a
            // ConcurrentModificationException. The loop then runs over a snapshot.
            mRenderTargetListeners = new CopyOnWriteArrayList<RenderTargetListener>();
        }

        // Duplicates are not checked, so a listener added twice is notified twice per resize.
        mRenderTargetListeners.add( renderTargetListener );
    }

    /**
     * Removes all registered render target listeners.
     */
    public void destroy() {
        if (null != mRenderTargetListeners) {
            // The list is emptied but kept, so listeners can be added again after destroy().
            mRenderTargetListeners.clear();
        }
    }

    protected void notifyResize(GL10 gl, int width, int height) {
        if (null != mRenderTargetListeners) {
            for (RenderTargetListener listener : mRenderTargetListeners) {
                listener.resized( width, height );
            }
        }
    }

    /**
     * Return the class of the renderer's version
     * 
     * @return the renderer class for this render target
     */
    public abstract Class<? extends R_RenderTarget> getRendererClass();

    /**
     * Tells the renderer that it needs to render a frame of graphics.
     */
    public abstract void requestRender();

    /**
     * The base class always allows rendering. Subclasses can override this to refuse it.
     */
    public boolean canRender() {
        return true;
    }

    protected abstract void setLive(boolean live, GL10 gl10);

}
