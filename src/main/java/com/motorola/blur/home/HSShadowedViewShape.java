/*
 * Builds a scene-graph group that holds a rendered view node, a shadow quad and a hidden highlight
 * quad, and keeps both quads sized to the view. The offscreen view reports size changes through
 * viewResized. That stores the size and arms the ShadowUpdate behavior, whose commit then resizes
 * both quads on the next frame. setLive adds or removes that behavior, and the shadow fade
 * animation when one is set, as the group enters or leaves a world. Overlay calls go to the
 * wrapped node, or else to the offscreen view's first child, when either provides overlays.
 * Otherwise the group keeps a single overlay shape of its own in front of the view.
 */
package com.motorola.blur.home;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.motorola.blur.home.ui3dv2.MaterialStateToAnimation;
import com.motorola.ui3dv2.ArmingCondition;
import com.motorola.ui3dv2.BehaviorImpl;
import com.motorola.ui3dv2.BehaviorManager;
import com.motorola.ui3dv2.BlendState;
import com.motorola.ui3dv2.BlendState.BlendFactor;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.MaterialState;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.RenderManager;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.Texture2DState;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.android.utils.OffscreenView;
import com.motorola.ui3dv2.android.utils.ViewRenderListener;
import com.motorola.ui3dv2.android.utils.ViewShape;
import com.motorola.ui3dv2.utils.GraphUtils;
import com.motorola.ui3dv2.utils.Look11ShaderState;
import com.motorola.ui3dv2.utils.Look11ShaderState.ShaderId;
import com.motorola.ui3dv2.utils.NinePatchShape;
import com.motorola.ui3dv2.utils.QuadShape;
import com.motorola.ui3dv2.vecmath.Vector3f;

import javax.microedition.khronos.opengles.GL10;

public class HSShadowedViewShape extends Group implements ViewRenderListener, OverlayProvider {
    // This is the z offset used by overlays to ensure that they are on top of the child.
    static final float OVERLAY_Z_OFFSET = 2.f;
    /**
     * Duration passed to animateTo for every fade in setShadowVisible.
     */
    static final int SHADOW_FADE_DURATION = 500;
    static Interpolator SHADOW_MATERIAL_INTERPOLATOR = new DecelerateInterpolator();

    private QuadShape mShadowShape = null;
    /**
     * Typed as Node because either a ViewShape or a WidgetDecompViewShape is stored here;
     * getViewShape returns null when it is not a ViewShape.
     */
    private Node mViewShape = null;
    /**
     * One behavior instance reused for every resize; it is registered with the world only while
     * the group is live.
     */
    private final ShadowUpdate mShadowUpdate = new ShadowUpdate();
    private OffscreenView mOffscreenview = null;
    private boolean mIsMotoWidget = false;
    private QuadShape mHighlightShape = null;
    /**
     * Null unless set elsewhere; when null, setLive skips it and setShadowVisible does nothing.
     */
    protected MaterialStateToAnimation mShadowFadeAnimation = null;
    /**
     * At most one overlay is held here; each fallback addOverlay removes the previous one before
     * creating the next.
     */
    private Shape3D mOverlay = null;
    /**
     * Filled in by init; getShadowPosition hands out this same object, so a caller that changes it
     * changes the stored offset.
     */
    private Vector3f mShadowPosition = new Vector3f();
    /**
     * Last size reported by viewResized, used to size new overlays; both stay zero until the first
     * resize.
     */
    protected float mWidth;
    protected float mHeight;

    /**
     * The offscreen view is read before init, because init registers this group as its render
     * listener.
     */
    public HSShadowedViewShape(ViewShape viewShape, Texture2DState shadowTexture,
            int shadowMask, Texture2DState highlightTexture) {
        super(2);
        mViewShape = viewShape;
        mOffscreenview = viewShape.getOffscreenView();
        init(shadowTexture, shadowMask, highlightTexture);
    }

    public HSShadowedViewShape(ViewShape viewShape, Texture2DState shadowTexture,
            Texture2DState highlightTexture) {
        // Uses the default mask for the highlight.
        this(viewShape, shadowTexture, RenderManager.AUTO_MASK, highlightTexture);
    }

    /**
     * Variant for decomposed widgets: it sets the widget flag, which makes init choose the larger
     * shadow offset.
     */
    public HSShadowedViewShape(WidgetDecompViewShape viewShape, Texture2DState shadowTexture,
            int shadowMask, Texture2DState highlightTexture) {
        super(2);
        mViewShape = viewShape;
        mOffscreenview = viewShape.getOffscreenView();
        mIsMotoWidget = true;
        init(shadowTexture, shadowMask, highlightTexture);
    }

    public HSShadowedViewShape(WidgetDecompViewShape viewShape, Texture2DState shadowTexture,
            Texture2DState highlightTexture) {
        this(viewShape, shadowTexture, RenderManager.AUTO_MASK, highlightTexture);
    }

    public Vector3f getShadowPosition() {
        return mShadowPosition;
    }

    public void setShadowPosition(float x, float y, float z) {
        mShadowPosition.set(x, y, z);
    }

    /**
     * Child order is view, then shadow, then highlight, and any overlay is appended after them.
     * The highlight blends with (ONE, ONE), so it only adds light to what is under it. Registering
     * as a listener at the end is what routes later size changes into ShadowUpdate.
     */
    private void init(final Texture2DState shadowTexture, int shadowMask, Texture2DState highlightTexture) {
        addChild(mViewShape);
        mShadowShape = new QuadShape(0, 0, (Texture2DState) null, 128);
        addChild(mShadowShape);
        mHighlightShape = new QuadShape(0, 0, highlightTexture, shadowMask);
        mHighlightShape.setBlend(new BlendState(BlendFactor.GL_ONE, BlendFactor.GL_ONE),
                shadowMask);
        mHighlightShape.setName("mHighlightShape");
        mHighlightShape.setVisible(false);
        addChild(mHighlightShape);
        mOffscreenview.addViewRenderListener(this);
        // Widgets get the offset (80, -50, -50) and other views get (20, -20, -50). The value is
        // only stored here and read back through getShadowPosition.
        if (isMotoWidget()) {
            mShadowPosition.set(80.0f, -50.0f, -50.0f);
        } else {
            mShadowPosition.set(20.0f, -20.0f, -50.0f);
        }
    }

    public QuadShape getShadowShape() {
        return mShadowShape;
    }

    public QuadShape getHighlightShape(){
        return mHighlightShape;
    }

    public ViewShape getViewShape() {
        return mViewShape instanceof ViewShape ? (ViewShape)mViewShape : null;
    }

    public boolean isMotoWidget(){
        return mIsMotoWidget;
    }

    public OffscreenView getOffscreenView() {
        return mOffscreenview;
    }

    public Node getNode() {
        return mViewShape;
    }

    /**
     * Behaviors follow the node's live state: they are added when it goes live and removed when it
     * leaves, so ShadowUpdate only runs while the group is in a live world.
     */
    @Override
    public void setLive(boolean live, GL10 gl, World3D world) {
        super.setLive(live, gl, world);
        if (live) {
            if (null != mShadowFadeAnimation) {
                world.addBehavior(mShadowFadeAnimation);
            }
            world.addBehavior(mShadowUpdate);
        } else {
            if (null != mShadowFadeAnimation) {
                world.removeBehavior(mShadowFadeAnimation);
            }
            world.removeBehavior(mShadowUpdate);
        }
    }

    /**
     * The quads are not resized here; the new size is handed to ShadowUpdate and applied on the
     * next frame.
     */
    public void viewResized(View view, int w, int h) {
        mWidth = w;
        mHeight = h;
        mShadowUpdate.setSize(w, h);
    }

    /**
     * Redraws of the view need no work here; only size changes matter to this group.
     */
    public void viewRendered(View view, Bitmap bitmap, Rect damageRect) {
    }

    /**
     * Fades all four material components to 1 or to 0; the world argument is not used.
     */
    public void setShadowVisible(World3D world, boolean visible) {
        if (mShadowFadeAnimation != null) {
            if (visible) {
                mShadowFadeAnimation.animateTo(1, 1, 1, 1, SHADOW_FADE_DURATION);
            } else {
                mShadowFadeAnimation.animateTo(0, 0, 0, 0, SHADOW_FADE_DURATION);
            }
        }
    }

    /**
     * Keeps its own width and height, separate from the outer fields, so the quads take a new size
     * only when commit runs.
     */
    class ShadowUpdate extends BehaviorImpl {
        private float mWidth;
        private float mHeight;

        public ShadowUpdate() {
        }

        public void setSize(float w, float h) {
            mWidth = w;
            mHeight = h;
            // Arms the behavior so that commit runs on the next frame.
            setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
        }

        @Override
        public void commit(ArmingCondition trigger) {
            // Both quads match the view size exactly; a 300x150 view yields a 300x150 shadow quad
            // and a 300x150 highlight quad.
            mShadowShape.setSize(mWidth, mHeight);
            mHighlightShape.setSize(mWidth,mHeight);
        }
    }

    /**
     * First delegates to the node, then to the offscreen view's first child, if either provides
     * overlays. Only otherwise does it build its own untextured quad, with the given color at all
     * four corners, raised by OVERLAY_Z_OFFSET in front of the view.
     */
    public void addOverlay(World3D world, int overlayColor){
        if (mViewShape instanceof OverlayProvider) {
            ((OverlayProvider) mViewShape).addOverlay(world, overlayColor);
        } else if ((mViewShape instanceof ViewShape) &&
                (((ViewShape) mViewShape).getOffscreenView().getChildAt(0) instanceof OverlayProvider)) {
            OverlayProvider overlayProvider =
                (OverlayProvider) ((ViewShape) mViewShape).getOffscreenView().getChildAt(0);
            overlayProvider.addOverlay(world, overlayColor);
        } else {
            if (mOverlay != null) {
                GraphUtils.removeChild(world, this, mOverlay);
            }
            // Uses mWidth and mHeight as they stand now; a later resize does not change this quad.
            mOverlay = new QuadShape(mWidth, mHeight, null, 0, 0, 1, 1, overlayColor, overlayColor, overlayColor, overlayColor);
            MaterialState material = new MaterialState(1, 1, 1, 1);
            mOverlay.setMaterial(material, RenderManager.AUTO_MASK);
            // Standard alpha blending, so the alpha of overlayColor sets how much of the view
            // shows through.
            mOverlay.setBlend(new BlendState(BlendFactor.GL_SRC_ALPHA, BlendFactor.GL_ONE_MINUS_SRC_ALPHA));
            mOverlay.setShader(Look11ShaderState.getShaderState(ShaderId.NO_TEXTURE, world), RenderManager.AUTO_MASK);
            mOverlay.setLocalTranslation(new Vector3f(0, 0, OVERLAY_Z_OFFSET));
            GraphUtils.addChild(world, this, mOverlay);
        }
    }

    /**
     * Uses the same delegation order as the color version. The fallback builds a nine-patch from
     * the texture, margins and image size, stretched to the current view size and drawn with the
     * nine-patch shader.
     */
    public void addOverlay(World3D world, Texture2DState overlayTexture, float leftMargin, float right, float imageWidth, float imageHeight){
        if (mViewShape instanceof OverlayProvider) {
            ((OverlayProvider) mViewShape).addOverlay(world, overlayTexture, leftMargin, right, imageWidth, imageHeight);
        } else if ((mViewShape instanceof ViewShape) &&
                (((ViewShape) mViewShape).getOffscreenView().getChildAt(0) instanceof OverlayProvider)) {
            OverlayProvider overlayProvider =
                (OverlayProvider) ((ViewShape) mViewShape).getOffscreenView().getChildAt(0);
            overlayProvider.addOverlay(world, overlayTexture, leftMargin, right, imageWidth, imageHeight);
        } else {
            if (mOverlay != null) {
                GraphUtils.removeChild(world, this, mOverlay);
            }
            mOverlay = new NinePatchShape(leftMargin, right, imageWidth, imageHeight,
                    mWidth, mHeight, overlayTexture, RenderManager.AUTO_MASK);
            MaterialState material = new MaterialState(1, 1, 1, 1);
            mOverlay.setMaterial(material, RenderManager.AUTO_MASK);
            mOverlay.setBlend(new BlendState(BlendFactor.GL_SRC_ALPHA,
                    BlendFactor.GL_ONE_MINUS_SRC_ALPHA));
            mOverlay.setShader(Look11ShaderState.getShaderState(ShaderId.NINEPATCH_DEFAULT, world),
                    RenderManager.AUTO_MASK);
            mOverlay.setLocalTranslation(new Vector3f(0, 0, OVERLAY_Z_OFFSET));
            GraphUtils.addChild(world, this, mOverlay);
        }
    }

    /**
     * Clears the overlay on whichever target addOverlay would have used; on the fallback path with
     * no overlay present, it only sets the field to null.
     */
    public void removeOverlay(World3D world) {
        if (mViewShape instanceof OverlayProvider) {
            ((OverlayProvider) mViewShape).removeOverlay(world);
        } else if ((mViewShape instanceof ViewShape) &&
                (((ViewShape) mViewShape).getOffscreenView().getChildAt(0) instanceof OverlayProvider)) {
            OverlayProvider overlayProvider =
                (OverlayProvider) ((ViewShape) mViewShape).getOffscreenView().getChildAt(0);
            overlayProvider.removeOverlay(world);
        } else {
            if (mOverlay != null) {
                GraphUtils.removeChild(world, this, mOverlay);
            }
            mOverlay = null;
        }
    }
}
