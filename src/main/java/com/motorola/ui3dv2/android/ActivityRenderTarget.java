package com.motorola.ui3dv2.android;

import android.content.Context;
import android.opengl.GLDebugHelper;
import android.util.Log;

import com.motorola.ui3dv2.RenderManager;
import com.motorola.ui3dv2.RenderTarget;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.android.renderer.A_ActivityRenderTarget;
import com.motorola.ui3dv2.android.renderer.A_RenderManager;
import com.motorola.ui3dv2.android.utils.GLSurfaceView;
import com.motorola.ui3dv2.android.utils.LogWriter;
import com.motorola.ui3dv2.android.utils.Utils;
import com.motorola.ui3dv2.renderer.R_RenderTarget;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * <p>
 * Provides a platform specific Android implementation to render on to an Android
 * <code>Activity</code>. When the <code>ActivityRenderTarget</code> is added to a
 * <code>Canvas3D</code> object, it will listen to all relevant GL events from GLSurfaceView. This 
 * object will be ready to consume the rendering interface. 
 * <p>
 * Typically, this object expects an Activity instance to be injected. But this is not absolutely
 * necessary since this takes in only the ApplicatiionContext instance.
 * <p>
 * A typical application uses the following pattern to get started with the activity render target:
 * 
 * <p>
 * <code>
 * 	public class TestUi3dV2_6 extends Activity {
 * 
 *      String TAG = "TestUi3dV2_2";
 *      private ActivityRenderTarget mRenderTarget;
 *      private Canvas3D mCanvas3D;
 * 
 *      @Override
 *      public void onCreate(Bundle savedInstanceState) {
 *           super.onCreate(savedInstanceState);
 *           mRenderTarget = new ActivityRenderTarget(this, World3D.createWorld3D(getApplicationContext()));
 *           mCanvas3D = new Canvas3D(mRenderTarget);
 *           setContentView(mRenderTarget.getGLSurface());
 *           mRenderTarget.requestRender();
 *       }
 *      
 *       @Override
 *      public void onPause() {
 *           super.onPause();
 *           mRenderTarget.onPause();
 *      }
 * 
 *      @Override
 *      public void onResume() {
 *           super.onResume();
 *           mRenderTarget.onResume();
 *      }
 * 
 * }
 * </code>
 * <p>
 */
public class ActivityRenderTarget extends RenderTarget {

    protected World3D mWorld;
    private GLSurfaceView mGlSurface;
    protected GLSurfaceView.Renderer mRenderer;

    /**
     * In this mode, the SG Render Update is event driven. This can be used
     * when the view does not change often or only on demand
     */
    public static final int RENDERTARGET_MODE_ON_DEMAND = 0;
    /**
     * In this mode, the surface is re-rendered continuously.
     */
    public static final int RENDERTARGET_MODE_CONTINUOUSLY = 1;

    /**
     * Tested against 4 below and also passed to GLDebugHelper as its flags; 0 leaves the GL
     * unwrapped.
     */
    private static int GL_DEBUG = 0;

    
    /**
     * Default constructor 
     * 
     * It is necessary that after the render target is constructed, the Canvas3D object is associated 
     * with the underlying renderer. This is done at construction time. This is required since 
     * the World3D is necessary to be constructed before the canvas object can be constructed.
     * 
     * @param activity
     * @param mWorld
     */
    public ActivityRenderTarget(Context activity, World3D mWorld) {
    	
        // The static render node factory must already exist, so World3D.createWorld3D has to run
        // before this constructor.
        this.mWorld = mWorld;
        mRenderTarget = World3D.getRenderNodeFactory().createRenderTarget(this);
        // Makes this the world's primary target, replacing any earlier one; World3D.requestRender
        // and canRender then go through it.
        mWorld.setPrimaryRenderTarget(this);
        // Note a Layout returns a GLSurfaceView
    	if ( this instanceof ActivityNativeRenderTarget) {
            // ActivityNativeRenderTarget subclasses get their surface from Utils; all others get a
            // plain GLSurfaceView.
            mGlSurface = Utils.createGLSurfaceView(activity, false, 16, 0);
        } else {
            mGlSurface = new GLSurfaceView(activity);
        }
        // The debug wrapper is installed only by this constructor; an injected surface keeps
        // whatever wrapper it already has.
        if ((GL_DEBUG & 4) != 0) {
            mGlSurface.setGLWrapper(new GLSurfaceView.GLWrapper() {
                public GL wrap(GL gl) {
                    return GLDebugHelper
                            .wrap(gl, GL_DEBUG, new LogWriter("GL"));
                }
            });
        }
        
        // Instantiate an inner renderer that will be used to bridge between
        // the Android GL interface to the Native GL for rendering
        mRenderer = createRenderer();
        // This constructor leaves the surface's own preserve-context setting. That setting decides
        // what onPause and destroy queue.
        mGlSurface.setRenderer(mRenderer);
    }
    /** 
     * 
     * Constructor that allows client to inject an instance of the GLSurfaceView
     * that needs rendering. This could be a GLSurfaceView that was just created
     * or a GLSurfaceView that was previously detached from an existing GLLView.
     * 
     * A client should exercise caution when reusing the GLSurfaceView. 
     * The periodicity of the onRenderRequest() for RMCD must be standardized and 
     * should be relatively the same as the onDraw() periodicity. Otherwise, a 
     * low fps drawing GLSurfaceView can seriously degrade the performance of the 
     * GL rendering thread if it shares the GL rendering thread with another GLSurfaceView
     * that renders at a higher fps.
     * 
     * @param context
     * @param mWorld
     * @param myGlSurface
     */
    public ActivityRenderTarget(Context context, World3D mWorld, GLSurfaceView myGlSurface) {
        this.mWorld = mWorld;
        mRenderTarget = World3D.getRenderNodeFactory().createRenderTarget(this);
        mWorld.setPrimaryRenderTarget(this);
        // Note a Layout returns a GLSurfaceView
        mGlSurface = myGlSurface;
        // Instantiate an inner renderer that will be used to bridge between
        // the Android GL interface to the Native GL for rendering
        mRenderer = createRenderer();

	// onPause and destroy read this flag back to decide which of them queues doPause.
	mGlSurface.setPreserveEGLContextOnPause(World3D.PRESERVE_CONTEXT_ON_PAUSE);

	mGlSurface.setRenderer(mRenderer);
    }

    
    /**
     * Called from the constructors, so an override runs before the subclass's own fields are
     * initialized. canRender casts the result to Ui3dRenderer, so an override must return one.
     */
    protected GLSurfaceView.Renderer createRenderer() {
        return new Ui3dRenderer();
    }

    /**
     *  This is always invoked when the underlying GLSurfaceView controlling this 
     *  RMCD is ready for rendering. the onSurfaceChanged() callback will in turn
     *  setting up the projection and modelview and perform the initial layout
     */
    @Override
    public void setSize(GL10 gl, int width, int height) {
        // super.setSize runs first, so the base class holds the new size before notifyResize runs.
        super.setSize(gl, width, height);
        notifyResize(gl, width, height);
    }

    /**
     * This is used by the client to control the execution of renderFrame(). The expectation is that
     * The pause will call into SurfaceFlinger to stop further rendering callback and getting more
     * onSurfaceChanged() callback.
     */

    public void onPause() {
        Log.d("ActivityRenderTarget", "onPause");
        if (mGlSurface != null) {
	    // doPause is queued on the GL thread ahead of the surface pause, and only when the EGL
	    // context is not kept. With a preserved context, destroy queues it instead.
	    if (!mGlSurface.getPreserveEGLContextOnPause()) {
		mGlSurface.queueEvent(new Runnable() {
			public void run() {
			    mWorld.getRenderManager().doPause();
			}
		    });
	    }
            mGlSurface.onPause();
        }
    }

    /**
     * resume after a pause. This resumes the callback of renderFrame() by SurfaceFlinger.
     * However, even if this is not called, there may be need to run the rendererframe callback
     * to keep key loop (weather) alive. 
     * 
     */
    public void onResume() {
        Log.d("ActivitityRenderTarget", "onResume");
        if (mGlSurface != null) {
            mGlSurface.onResume();
        }
    }


    public void onResume(boolean changeFormat){
        if (mGlSurface != null) {
            // The surface is updated before onResume restarts it.
            Utils.updateGLSurfaceView(mGlSurface, changeFormat);
        }
        onResume();
    }

    /**
     * Client must delete the GL context by calling this method. Pause should provision 
     * for executing this method.
     * 
     * If anyone attached to this RMCD wants to release all resources, they must call this
     * method where necessary during the application life cycle. 
     */
    @Override
    public void destroy() {
        Log.d("ActivityRenderTarget", "destroy");
        if (mGlSurface != null) {
	    // Counterpart of onPause: a preserved context was not released there, so doPause is queued
	    // here. Without preservation nothing is queued here.
	    if (mGlSurface.getPreserveEGLContextOnPause()) {
		mGlSurface.queueEvent(new Runnable() {
			public void run() {
			    mWorld.getRenderManager().doPause();
			}
		    });
	    }
            mGlSurface.onPause();
        }
        // The surface is paused before the base class is destroyed.
        super.destroy();
    }

    public GLSurfaceView getGLSurface() {
        return mGlSurface;
    }

    @Override
    public Class<? extends R_RenderTarget> getRendererClass() {
        return A_ActivityRenderTarget.class;
    }

    @Override
    public void setLive(boolean b, GL10 gl) {
    	
        mRenderTarget.setLive(b, gl);
        
    }

    /**
     * Sets the render mode of the underlying GLSurfaceView; unknown modes are ignored.
     */
    public void setRenderMode(int mode) {
        if (mGlSurface != null) {
            switch (mode) {
            case RENDERTARGET_MODE_ON_DEMAND:
                // Mode values pass through unchanged, so the two constants must keep matching the
                // surface's own render mode values.
                mGlSurface.setRenderMode(0);
                break;
            case RENDERTARGET_MODE_CONTINUOUSLY:
                mGlSurface.setRenderMode(1);
                break;
            default:
                break;
            }
        }
    }

    @Override
    public boolean canRender() {
        // False until onSurfaceCreated has run.
        if (mRenderer != null)
            return ((Ui3dRenderer) mRenderer).isReady();
        else
            return false;
    }

    @Override
    public void requestRender() {
        if (mGlSurface != null) {
            mGlSurface.requestRender();
        }
    }

    /**
     * Create a Renderer that controls the rendering on to the OpenGL ES surface
     * (GLSurfaceView).
     */
    class Ui3dRenderer implements GLSurfaceView.Renderer, RenderManager.SwapControl {
        /**
         * Captured on each onDrawFrame for swap(); a swap() before the first frame finds it null.
         */
        GLSurfaceView.EglHelper mEglHelper;

        boolean mReady = false;

        public boolean isReady() {
            return mReady;
        }

        public boolean onDrawFrame(GL10 gl, GLSurfaceView.EglHelper eglHelper) {
            mEglHelper = eglHelper;
            // The world's render manager must be an A_RenderManager. This renderer is passed in as
            // its SwapControl.
            return ((A_RenderManager) mWorld.getRenderManager()).renderFrame(gl, this);
        }

        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Set before init, so canRender reports true as soon as the surface exists.
            mReady = true;

            //
            // Initialize all the objects that will be needed -- just call the
            // init
            //
            mWorld.getRenderManager().init(gl);
            ((A_RenderManager)mWorld.getRenderManager()).parseExtensions(gl);

            // Set some GL state
            gl.glShadeModel(GL10.GL_SMOOTH);
            // Set after init and extension parsing, so these values win over any of the same state
            // set there.
            gl.glClearColor(0, 1, 0, 1);
            gl.glClearDepthf(1.0f);
            gl.glEnable(GL10.GL_DEPTH_TEST);
            // With GL_LEQUAL, a fragment at exactly the cleared depth of 1.0 still passes.
            gl.glDepthFunc(GL10.GL_LEQUAL);
            gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);

        }

        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // Goes through the outer setSize, so size handling matches a direct call.
            setSize(gl, width, height);
        }

        public boolean swap() {
            return mEglHelper.swap();
        }
    }
}
