/*
 * Custom GL surface. The UI thread only sets flags under mLock: pause, surface, size, render
 * requests, events and new context. A daemon GLThread waits on that lock and acts on them, each
 * pass either running one queued event or drawing one frame. First it releases the EGL surface and
 * context when a pause, a lost surface, a new-context request or a lost context calls for it.
 * EglHelper creates the display, config, context and window surface on the render thread.
 */
package com.motorola.ui3dv2.android.utils;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * The engine's GL surface: a SurfaceView whose render thread sets up EGL for GLES 2 and calls
 * its {@link Renderer}. The thread never swaps by itself: the renderer swaps through the
 * {@link EglHelper} it gets in onDrawFrame. Without a surface (paused, or never shown) the thread
 * only runs queued events and otherwise waits.
 */
public class GLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "GLSurfaceView";

    public static final int RENDERMODE_WHEN_DIRTY = 0;
    public static final int RENDERMODE_CONTINUOUSLY = 1;

    /**
     * Not defined in EGL10, so it is declared here; createContext pairs it with 2.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    /**
     * Bit for EGL_RENDERABLE_TYPE that limits chooseConfig to configs usable with GLES 2.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);
        void onSurfaceChanged(GL10 gl, int width, int height);
        /** Draws a frame; the renderer swaps through eglHelper. */
        boolean onDrawFrame(GL10 gl, EglHelper eglHelper);
    }

    public interface GLWrapper {
        GL wrap(GL gl);
    }

    /** Sizes of the EGL config the thread asks for; GL2JNIView sets them. */
    protected int mRedSize = 5, mGreenSize = 6, mBlueSize = 5, mAlphaSize = 0;
    protected int mDepthSize = 16, mStencilSize = 0;

    private final Object mLock = new Object();
    private Renderer mRenderer;
    private GLWrapper mGLWrapper;
    private GLThread mThread;
    private boolean mPreserveEGLContextOnPause;
    // Guarded by mLock
    private final ArrayList<Runnable> mEvents = new ArrayList<Runnable>();
    /**
     * mRequestRender starts true, so the first frame is drawn even when dirty-only rendering is
     * set. mEglSurfaceLive says whether the render thread holds a window surface; surfaceDestroyed
     * waits on it.
     */
    private boolean mPaused, mHasSurface, mEglSurfaceLive, mRequestRender = true, mSizeChanged;
    /**
     * Set by requestNewContext; the loop tears down the surface and the context and then clears
     * it.
     */
    private boolean mNewContext;
    private int mWidth, mHeight;
    private int mRenderMode = RENDERMODE_CONTINUOUSLY;

    public GLSurfaceView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    /** Sets the renderer and starts the render thread; call once. */
    public void setRenderer(Renderer renderer) {
        // A second call throws instead of starting a second thread on the same surface.
        if (mRenderer != null) {
            throw new IllegalStateException("setRenderer has already been called");
        }
        mRenderer = renderer;
        startThread();
    }

    public void setGLWrapper(GLWrapper wrapper) {
        mGLWrapper = wrapper;
    }

    public void setPreserveEGLContextOnPause(boolean preserve) {
        mPreserveEGLContextOnPause = preserve;
    }

    public boolean getPreserveEGLContextOnPause() {
        return mPreserveEGLContextOnPause;
    }

    public void setRenderMode(int mode) {
        synchronized (mLock) {
            mRenderMode = mode;
            // notifyAll wakes the render thread, so a switch to continuous mode starts drawing at
            // once.
            mLock.notifyAll();
        }
    }

    public void requestRender() {
        synchronized (mLock) {
            mRequestRender = true;
            mLock.notifyAll();
        }
    }

    /** Runs r on the render thread, before the next frame. */
    public void queueEvent(Runnable r) {
        synchronized (mLock) {
            mEvents.add(r);
            // Events wait only for the lock: the loop runs them even while paused or without a
            // surface.
            mLock.notifyAll();
        }
    }

    public void onPause() {
        synchronized (mLock) {
            // A pause lets the loop drop the EGL surface, and the context too unless
            // setPreserveEGLContextOnPause(true) was called.
            mPaused = true;
            mLock.notifyAll();
        }
    }

    public void onResume() {
        synchronized (mLock) {
            mPaused = false;
            // The render request makes the first frame after resume draw even when dirty-only
            // rendering is set.
            mRequestRender = true;
            mLock.notifyAll();
        }
    }

    /** The next frame starts with a new EGL context (and onSurfaceCreated), e.g. after a format change. */
    protected void requestNewContext() {
        synchronized (mLock) {
            mNewContext = true;
            mLock.notifyAll();
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (mLock) {
            mHasSurface = true;
            mLock.notifyAll();
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        synchronized (mLock) {
            mWidth = w;
            mHeight = h;
            // Both flags make the loop call onSurfaceChanged with the new size before the next
            // draw.
            mSizeChanged = true;
            mRequestRender = true;
            mLock.notifyAll();
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (mLock) {
            mHasSurface = false;
            mLock.notifyAll();
            // The window surface goes away when this returns, so the EGL surface must be released first.
            while (mEglSurfaceLive && mThread != null && mThread.isAlive()) {
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // On interrupt the flag is restored and the callback returns without waiting
                    // any longer.
                    return;
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the thread after a detach and a new attach, but only once a renderer has been
        // set.
        if (mRenderer != null && mThread == null) {
            startThread();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        synchronized (mLock) {
            if (mThread != null) {
                // The loop reads mExit under mLock, and queued events still run before it stops.
                // Dropping mThread means surfaceDestroyed no longer waits on the old thread, and
                // onAttachedToWindow will start a new one.
                mThread.mExit = true;
                mThread = null;
                mLock.notifyAll();
            }
        }
        super.onDetachedFromWindow();
    }

    private void startThread() {
        mThread = new GLThread();
        mThread.start();
    }

    /** Picks a GLES 2 config with the requested sizes (exact colour, at least the depth and stencil). */
    protected EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] attribs = { EGL10.EGL_RED_SIZE, mRedSize, EGL10.EGL_GREEN_SIZE, mGreenSize,
                EGL10.EGL_BLUE_SIZE, mBlueSize, EGL10.EGL_ALPHA_SIZE, mAlphaSize,
                EGL10.EGL_DEPTH_SIZE, mDepthSize, EGL10.EGL_STENCIL_SIZE, mStencilSize,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE };
        int[] count = new int[1];
        // The first call only counts the matches; the second fills an array of that size.
        egl.eglChooseConfig(display, attribs, null, 0, count);
        if (count[0] <= 0) {
            throw new IllegalArgumentException("No EGL config matches");
        }
        EGLConfig[] configs = new EGLConfig[count[0]];
        egl.eglChooseConfig(display, attribs, configs, count[0], count);
        int[] v = new int[1];
        for (EGLConfig c : configs) {
            // eglChooseConfig may return configs larger than asked, so an exact colour match is
            // sought; e.g. asking for 5/6/5/0 skips an 8/8/8/8 config listed earlier. Depth and
            // stencil are not compared.
            if (attrib(egl, display, c, EGL10.EGL_RED_SIZE, v) == mRedSize
                    && attrib(egl, display, c, EGL10.EGL_GREEN_SIZE, v) == mGreenSize
                    && attrib(egl, display, c, EGL10.EGL_BLUE_SIZE, v) == mBlueSize
                    && attrib(egl, display, c, EGL10.EGL_ALPHA_SIZE, v) == mAlphaSize) {
                return c;
            }
        }
        // With no exact colour match, the first config EGL listed is used.
        return configs[0];
    }

    private static int attrib(EGL10 egl, EGLDisplay display, EGLConfig config, int name, int[] v) {
        // Gives -1 when the query fails, which never equals a requested size.
        return egl.eglGetConfigAttrib(display, config, name, v) ? v[0] : -1;
    }

    protected EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
        int[] attribs = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
        return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attribs);
    }

    /** EGL display, context and window surface of the render thread. */
    public class EglHelper {
        private EGL10 mEgl;
        private EGLDisplay mDisplay;
        private EGLConfig mConfig;
        private EGLContext mContext;
        private EGLSurface mSurface;
        private GL10 mGl;
        private boolean mLost;

        void start() {
            mEgl = (EGL10) EGLContext.getEGL();
            mDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            // Runs on every start, also after finish has terminated the display.
            mEgl.eglInitialize(mDisplay, new int[2]);
            mConfig = chooseConfig(mEgl, mDisplay);
            mContext = createContext(mEgl, mDisplay, mConfig);
            // A failure here is fatal to the render thread: the exception leaves loop, and the
            // finally in run releases EGL.
            if (mContext == null || mContext == EGL10.EGL_NO_CONTEXT) {
                throw new RuntimeException("eglCreateContext failed: " + mEgl.eglGetError());
            }
            // A fresh context clears any loss that swap recorded.
            mLost = false;
        }

        boolean createSurface(SurfaceHolder holder) {
            mSurface = mEgl.eglCreateWindowSurface(mDisplay, mConfig, holder, null);
            // Making the new surface current is part of success; after either failure the surface
            // is released and false is returned.
            if (mSurface == null || mSurface == EGL10.EGL_NO_SURFACE
                    || !mEgl.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext)) {
                Log.e(TAG, "EGL window surface failed: " + mEgl.eglGetError());
                destroySurface();
                return false;
            }
            GL gl = mContext.getGL();
            // mGl is the context's GL, wrapped when a GLWrapper is set; the renderer callbacks
            // receive it.
            mGl = (GL10) (mGLWrapper != null ? mGLWrapper.wrap(gl) : gl);
            return true;
        }

        /** Shows the frame drawn; false (and the context is renewed) if it was lost. */
        public boolean swap() {
            if (!mEgl.eglSwapBuffers(mDisplay, mSurface)) {
                // Only EGL_CONTEXT_LOST marks the helper lost, which makes the loop drop the
                // surface and the context; other swap errors just return false.
                mLost = mEgl.eglGetError() == EGL11.EGL_CONTEXT_LOST;
                return false;
            }
            return true;
        }

        void destroySurface() {
            if (mSurface != null && mSurface != EGL10.EGL_NO_SURFACE) {
                // The surface is made non-current before it is destroyed.
                mEgl.eglMakeCurrent(mDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                        EGL10.EGL_NO_CONTEXT);
                mEgl.eglDestroySurface(mDisplay, mSurface);
            }
            mSurface = null;
        }

        void finish() {
            destroySurface();
            if (mContext != null) {
                mEgl.eglDestroyContext(mDisplay, mContext);
                // The display is terminated along with the context; start initialises it again.
                mEgl.eglTerminate(mDisplay);
                mContext = null;
            }
        }
    }

    private class GLThread extends Thread {
        boolean mExit; // guarded by mLock
        private final EglHelper mEgl = new EglHelper();

        GLThread() {
            super("GLThread");
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                loop();
            } catch (InterruptedException e) {
                // exit
            } finally {
                // Runs on every exit, normal or by exception; the notify releases a
                // surfaceDestroyed that waits on mEglSurfaceLive.
                mEgl.finish();
                synchronized (mLock) {
                    mEglSurfaceLive = false;
                    mLock.notifyAll();
                }
            }
        }

        private void loop() throws InterruptedException {
            // haveContext says whether mEgl holds a context; created says onSurfaceCreated is
            // still owed for the current one.
            boolean haveContext = false;
            boolean created = false;
            while (true) {
                Runnable event = null;
                boolean sizeChanged = false;
                int w = 0, h = 0;
                synchronized (mLock) {
                    while (true) {
                        // Queued events come first: one is removed per pass and run outside the
                        // lock, before the frame conditions are checked again.
                        if (!mEvents.isEmpty()) {
                            event = mEvents.remove(0);
                            break;
                        }
                        if (mExit) {
                            return;
                        }
                        // Drops the EGL surface once it can no longer be drawn to, and notifies so
                        // that a waiting surfaceDestroyed can return.
                        if (mEglSurfaceLive && (mPaused || !mHasSurface || mNewContext || mEgl.mLost)) {
                            mEgl.destroySurface();
                            mEglSurfaceLive = false;
                            mLock.notifyAll();
                        }
                        // The context outlives a pause only with the preserve flag; a new-context
                        // request or a lost context always destroys it, and finish also removes
                        // the surface.
                        if (haveContext && ((mPaused && !mPreserveEGLContextOnPause) || mNewContext || mEgl.mLost)) {
                            mEgl.finish();
                            haveContext = false;
                        }
                        // Cleared after both teardowns have seen it, so a request made while no
                        // context existed is simply used up.
                        mNewContext = false;
                        // A frame needs the view resumed, a surface with a positive size, and a
                        // request or continuous mode; e.g. a 0 by 0 size blocks drawing until
                        // surfaceChanged reports a real one.
                        if (!mPaused && mHasSurface && mWidth > 0 && mHeight > 0
                                && (mRequestRender || mRenderMode == RENDERMODE_CONTINUOUSLY)) {
                            mRequestRender = false;
                            sizeChanged = mSizeChanged;
                            mSizeChanged = false;
                            w = mWidth;
                            h = mHeight;
                            break;
                        }
                        mLock.wait();
                    }
                }
                if (event != null) {
                    event.run();
                    // Goes back to the checks, so all pending events run before the next frame.
                    continue;
                }
                // A missing context is created here on the render thread, and created marks that
                // onSurfaceCreated must follow.
                if (!haveContext) {
                    mEgl.start();
                    haveContext = true;
                    created = true;
                }
                if (!mEglSurfaceLive) {
                    // On failure nothing is drawn and the loop goes back to waiting.
                    if (!mEgl.createSurface(getHolder())) {
                        synchronized (mLock) {
                            mHasSurface = false; // wait for the next surfaceCreated
                        }
                        continue;
                    }
                    synchronized (mLock) {
                        mEglSurfaceLive = true;
                    }
                    // A new window surface always gets onSurfaceChanged, with the size read under
                    // the lock.
                    sizeChanged = true;
                }
                if (created) {
                    // Called once for each new context, after its first surface is current, so the
                    // renderer's GL setup has a context to use.
                    mRenderer.onSurfaceCreated(mEgl.mGl, mEgl.mConfig);
                    created = false;
                }
                if (sizeChanged) {
                    mRenderer.onSurfaceChanged(mEgl.mGl, w, h);
                }
                // Drawing runs with the lock released, so calls from the UI thread do not wait on
                // it; only surfaceDestroyed waits, for the surface to be released.
                mRenderer.onDrawFrame(mEgl.mGl, mEgl);
            }
        }
    }
}
