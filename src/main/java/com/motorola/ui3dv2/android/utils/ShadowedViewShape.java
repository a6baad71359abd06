package com.motorola.ui3dv2.android.utils;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

import com.motorola.ui3dv2.ArmingCondition;
import com.motorola.ui3dv2.BehaviorImpl;
import com.motorola.ui3dv2.BehaviorManager;
import com.motorola.ui3dv2.BlendState;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.RenderManager;
import com.motorola.ui3dv2.Texture2DState;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.utils.GraphUtils;
import com.motorola.ui3dv2.utils.QuadShape;

import javax.microedition.khronos.opengles.GL10;

/**
 * A group that contains a shape and its shadow.
 * It is designed to work with any shape that has an image as texture and can be set live
 */
public class ShadowedViewShape extends Group implements ViewRenderListener {

    /**
     * The shadow shape
     */
    private QuadShape mShadowShape = null;

    /**
     * The view shape real shape can be a simple quad shape (that needs a texture) or a complex viewshape (that handles a quad and a texture)
     */

    private Node mViewShape = null;

    /**
     * The behavior that maintains the shadow shape synchronized
     */
    private final ShadowUpdate mShadowUpdate = new ShadowUpdate();

    private OffscreenView mOffscreenview = null;

    private boolean mIsMotoWidget = false;

    /**
     * Constructor
     *
     * @param viewShape
     *            The shape
     * @param shadowTexture
     *            The shadow texture
     * @param highlightTexture
     *            The highlight texture
     */
    public ShadowedViewShape(ViewShape viewShape, Texture2DState shadowTexture, Texture2DState highlightTexture) {
        // default state bit mask of the shadow shape
        this(viewShape, shadowTexture, RenderManager.AUTO_MASK, highlightTexture);
    }

    /**
     * The shadow quad is sized from resize events of the view shape's offscreen view.
     */
    public  ShadowedViewShape(ViewShape viewShape, Texture2DState shadowTexture, int bitMask, Texture2DState highlightTexture) {
        // Room for two children: the view shape and its shadow.
        super(2);
        mViewShape = viewShape;
        mOffscreenview = viewShape.getOffscreenView();
        init(shadowTexture, bitMask, highlightTexture);
    }


    public void init(Texture2DState shadowTexture, int bitMask, Texture2DState highlightTexture) {

        // Add the shape
        this.addChild(mViewShape);

        // Make the shadow shape
        mShadowShape = new QuadShape(0, 0, shadowTexture, bitMask);
        // alpha blending
        mShadowShape.setBlend(new BlendState(BlendState.BlendFactor.GL_SRC_ALPHA, BlendState.BlendFactor.GL_ONE_MINUS_SRC_ALPHA), bitMask);
        mShadowShape.setName("shadow");
        // Add the shadow shape
        this.addChild(mShadowShape);

        // Only viewResized does work; viewRendered is empty.
        mOffscreenview.addViewRenderListener(this);
    }

    /**
     * @return The shadow shape
     */
    public QuadShape getShadowShape() {
        return mShadowShape;
    }

    /**
     * @return The view shape
     */
    public ViewShape getViewShape() {
        // Returns null if the stored node is null or not a ViewShape.
        return (mViewShape instanceof ViewShape) ? (ViewShape) mViewShape : null;
    }

    public boolean isMotoWidget() {
        return mIsMotoWidget;
    }

    public OffscreenView getOffscreenView() {
        return mOffscreenview;
    }

    public Node getNode() {
        return mViewShape;
    }

    /* (non-Javadoc)
     * @see com.motorola.ui3dv2.Group#setLive(boolean, javax.microedition.khronos.opengles.GL10, com.motorola.ui3dv2.World3D)
     */
    @Override
    public void setLive(boolean isLive, GL10 gl, World3D world) {
        super.setLive(isLive, gl, world);
        if (isLive) {
            // The behavior is registered only while live, so shadow resizes are applied only then.
            world.addBehavior(mShadowUpdate);
        } else if (world != null) {
            world.removeBehavior(mShadowUpdate);
        }

    }

    /**
     * This behavior is used as the call to {@link QuadShape#setSize(float, float)} needs to happen in
     * the 3d model code, since it needs to happen on the java world model as well as on the native world model
     */
    class ShadowUpdate extends BehaviorImpl {

        private float mWidth;

        private float mHeight;

        public void setSize(float w, float h) {
            mWidth = w;
            mHeight = h;
            setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
        }

        @Override
        public void commit(ArmingCondition reason) {
            // Applies the last size stored; several resizes before one frame collapse into a
            // single setSize.
            mShadowShape.setSize(mWidth, mHeight);
        }

    }

    @Override
    public void viewRendered(View v, Bitmap bitmap, Rect clipRect) {
    }

    @Override
    public void viewResized(View view, int viewWidth, int viewHeight) {
        // Resizes are deferred to the next frame through the behavior instead of touching the
        // shadow here.
        mShadowUpdate.setSize(viewWidth, viewHeight);
    }

    public void setShadowVisible(World3D world, boolean visible) {
        if (visible) {
            // The parent check keeps the shadow from being added twice.
            if (mShadowShape.getParent() == null) {
                GraphUtils.addChild(world, this, mShadowShape);
            }
        }
        else {
            GraphUtils.removeChild(world, this, mShadowShape);
        }
    }


}
