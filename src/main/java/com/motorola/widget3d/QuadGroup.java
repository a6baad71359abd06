package com.motorola.widget3d;

import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.RenderManager;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.utils.QuadGeometry;
import com.motorola.ui3dv2.vecmath.Transform3D;
import com.motorola.ui3dv2.vecmath.Vector3f;

import javax.microedition.khronos.opengles.GL10;

class QuadGroup extends Group {
    private static final String TAG = "QuadGroup";
    private static final boolean LOCAL_LOGD = false;

    private Shape3D mPickQuad;
    private float mWidth;
    private float mHeight;
    private Transform3D mTransform;
    private QuadGeometry mPickQuadGeom;
    private OnAttachListener mAttachListener;
    private boolean mLive;

    public QuadGroup(float width, float height, Shape3D.OnTouchListener touchListener) {
        SceneManager sceneManager = SceneManager.getInstance();
        
        // Bind an transform group for this Quad window
        mTransform = new Transform3D(0.0f, 0.0f, sceneManager.getPixelPerfectZ());
        // The group starts at 0 in x and y at the pixel-perfect depth, and move() keeps that same
        // depth.
        setTransform(mTransform);

        mWidth = width;
        mHeight = height;
        mPickQuad = new Shape3D();
        mPickQuadGeom = new QuadGeometry(mWidth, mHeight);
        mPickQuad.setGeometryBuffers(mPickQuadGeom, RenderManager.PICK_ONLY_MASK);
        mPickQuad.setOnTouchListener(touchListener);
        mPickQuad.setLocalTranslation(new Vector3f(0.0f, 0.0f, -1.0f)); 
        addChild(mPickQuad);
    }

    // resize the quad container if necessary. 
    // this may contain geometry buffer creation i.e. slow calls. 
    public final void resize(float width, float height) {
        // prevent dirty geometry update if size is not changed.
        if (!(mWidth == width && mHeight == height)) {
            // Update shapes based on new sizes
            SceneManager sceneManager = SceneManager.getInstance();
            sceneManager.resizeGeometry(mPickQuadGeom, width, height);

            // update widths and heights. 
            mWidth = width;
            mHeight = height;
        }
    }

    // move the quad container to new 2d position if necessary
    public final void move(float x, float y) {
        SceneManager sceneManager = SceneManager.getInstance();

        // convert to 3D client region's coords. 
        float w = sceneManager.getRenderTarget().getWidth();
        float h = sceneManager.getRenderTarget().getHeight();
        // This converts a top-left pixel position with y down into coordinates centred on the
        // render target with y up, and places the quad's centre there. For example, on a 480x800
        // target a 100x50 quad at (0, 0) lands at (-190, 375).
        float x3d = x - (w / 2.0f) + mWidth / 2.0f;
        // This uses the current mWidth and mHeight, so when both size and position change, call
        // resize before move.
        float y3d = -y + (h / 2.0f) - mHeight / 2.0f;

        mTransform.setTranslation(x3d, y3d, sceneManager.getPixelPerfectZ());
        sceneManager.setTransform(this, mTransform);
    }

    public final Shape3D getPickShape() {
        return mPickQuad;
    }
    
    public final float getWidth() {
        return mWidth;
    }
    
    public final float getHeight() {
        return mHeight;
    }

    @Override
    protected void setLive(boolean inLiveState, GL10 gl, World3D world) {
        // The superclass is updated before the listener is notified.
        super.setLive(inLiveState, gl, world);
        mLive = inLiveState;
        
        // A listener must be set before the group goes live, since it is called on every attach
        // and detach.
        if (mLive) {
            mAttachListener.onAttachToWorld(world);
        } else {
            mAttachListener.onDetachFromWorld(world);
        }
    }

    public void setOnAttachListener(OnAttachListener listener) {
        mAttachListener = listener;
    }

    /**
     * OnAttachListener is an interface used to get notified when a QuadGroup is 
     * Attached/Dettached to/from the world.  
     */
    public interface OnAttachListener {
        public void onAttachToWorld(World3D w);
        public void onDetachFromWorld(World3D w);
    }
}
