package com.motorola.blur.home;

import android.graphics.Rect;
import android.graphics.RectF;

import com.motorola.blur.home.dnd.DragController;
import com.motorola.blur.home.dnd.DragListener;
import com.motorola.blur.home.dnd.DragScroller;
import com.motorola.blur.home.dnd.DragSource;
import com.motorola.blur.home.dnd.DropTarget;
import com.motorola.blur.home.ui3dv2.MaterialStateToAnimation;
import com.motorola.ui3dv2.BlendState;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.MaterialState;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.RenderManager;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.Texture2DState;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.android.renderer.Es2BitmapTextureImage;
import com.motorola.ui3dv2.utils.Look11ShaderState;
import com.motorola.ui3dv2.utils.QuadShape;
import com.motorola.ui3dv2.vecmath.Vector3f;

/**
 * Scrollbar panel for scrolling when dragging/dropping icons.
 */
public class PanelScrollBar3D extends Group implements
        DropTarget, DragListener, DragScroller.ScrollListener,
        Runnable {

    private static final boolean DEBUG = false;

    private static final String TAG = "Launcher:PnlScrlBar";


    /**
     * Non-functional scroll bar type.
     */
    public static final int PANELSCROLLBAR_TYPE_NONE = HomeConsts.PANELSCROLLBAR_ENUM_BASE;

    /**
     * Creates a functional scroll bar for the left panel.
     */
    public static final int PANELSCROLLBAR_TYPE_LEFT = HomeConsts.PANELSCROLLBAR_ENUM_BASE + 1;

    /**
     * Creates a functional scroll bar for the right panel.
     */
    public static final int PANELSCROLLBAR_TYPE_RIGHT = HomeConsts.PANELSCROLLBAR_ENUM_BASE + 2;

    private Texture2DState PANEL_TEXTURE = null;

    private Texture2DState PANEL_HIGHLIGHT_TEXTURE = null;

    HomeActivity mContext = null;

    World3D mWorld = null;

    QuadShape mBG = null;

    QuadShape mIcon = null;

    MaterialState mIconMaterial = null;

    MaterialStateToAnimation mIconAnimation = null;

    MaterialStateToAnimation mBGAnimation = null;

    float mWidth = 0;

    float mHeight = 0;

    float mScreenWidth = 0;

    float mScreenHeight = 0;

    public float mPositionX= 0f;

    public float mPositionY = 0f;

    protected int mType = PANELSCROLLBAR_TYPE_NONE;

    int mScrollDelay = 0;

    DragController mDragController = null;

    Object mDragInfo = null;
    
    // Global rect for hit detection (left/right side of the screen)
    RectF mRectF = new RectF();
    
    // temporary rect
    RectF mTempRectF = new RectF();

    // Indicates if the panel is visible (i.e. completely visible or invisible)
    boolean mVisible = false;

    boolean mInProximity = false;

    boolean mDragMode = false;
    
    /**
     * 
     * @param context The home activity.
     * @param world The 3D world the shapes and animations are added to.
     * @param screenWidth Screen width, in pixels.
     * @param screenHeight Screen height, in pixels.
     * @param gridWidth Pixel width of a grid.
     * @param gridHeight Pixel height of a grid.
     * @param gridCenterX Pixel X center position of the grid on the screen.
     * @param gridCenterY Pixel Y center position of the grid on the screen.
     * @param panelType The type of panel to create. For the left panel, use
     *        PANELSCROLLBAR_TYPE_LEFT; for the rightL PANELSCROLLBAR_TYPE_RIGHT.
     */
    public PanelScrollBar3D(
            HomeActivity context, World3D world,
            float screenWidth, float screenHeight,
            float gridWidth, float gridHeight,
            float gridCenterX, float gridCenterY,
            int panelType) {
        // Only the left and right types are accepted; the NONE type is rejected here, so mType is
        // always LEFT or RIGHT after construction.
        if (panelType != PANELSCROLLBAR_TYPE_LEFT && panelType != PANELSCROLLBAR_TYPE_RIGHT)
            throw new IllegalArgumentException("Illegal panelType! Must be " +
                    "either " + "PANELSCROLLBAR_TYPE_LEFT or RIGHT");

        setName((panelType == PANELSCROLLBAR_TYPE_LEFT) ? "PanelScrollBar:left" : "PanelScrollBar:right");

        mContext = context;
        mType = panelType;
        // The delay is used as milliseconds for postDelayed in onDragEnter, so it sets how long a
        // drag must stay in the zone before a scroll.
        mScrollDelay = context.getResources().getInteger(R.integer.scroll_delay);
        init(world, screenWidth, screenHeight, gridWidth, gridHeight, gridCenterX, gridCenterY);
    }

    void init(World3D world, float screenWidth, float screenHeight, float gridWidth,
            float gridHeight, float gridCenterX, float gridCenterY) {
        mWorld = world;
        
        // These textures are instance fields, so the null checks only stop a repeated init on the
        // same instance from creating them again.
        if (PANEL_TEXTURE == null) {
            PANEL_TEXTURE =
                new Texture2DState(new Es2BitmapTextureImage(R.drawable.grid_edge, HomeConsts.BITMAP_OPTIONS));
        }
        if (PANEL_HIGHLIGHT_TEXTURE == null) {
            PANEL_HIGHLIGHT_TEXTURE =
                    new Texture2DState(new Es2BitmapTextureImage(R.drawable.panel_highlight,
                            HomeConsts.BITMAP_OPTIONS));
        }

        // Dimensions must be computed before initShapes, which sizes both quads from mWidth and
        // mHeight.
        initDimensions(screenWidth, screenHeight, gridWidth, gridHeight, gridCenterX, gridCenterY);

        initShapes();
    }

    void initDimensions(
            float screenWidth, float screenHeight,
            float gridWidth, float gridHeight,
            float gridCenterX, float gridCenterY) {
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
        
        // Note: This assumes the hotseat is always on the sides, not on top/bottom.
        float hotseatWidth = Utilities.getPixelsForDP(mContext, HomeConsts.HOTSEAT_WIDTH_DP);
        float positionXPadding = Utilities.getPixelsForDP(mContext, HomeConsts.PANELSCROLLBAR_X_PADDING_DP);
        float scrollZonePadding = Utilities.getPixelsForDP(mContext, HomeConsts.PANELSCROLLBAR_SCROLL_ZONE_PADDING_DP);
        
        // The bar is 22 2/3 dp wide. Its height is the grid height less 18 2/3 dp, so it always
        // stays shorter than the grid.
        mWidth = Utilities.getPixelsForDP(mContext, HomeConsts.PANELSCROLLBAR_WIDTH_DP);
        mHeight = gridHeight - Utilities.getPixelsForDP(mContext, 18 + 2f / 3f);

        // calculate the position for the icon in the 2d world
        if (mType == PANELSCROLLBAR_TYPE_LEFT) {
            // The bar centre sits outside the grid edge by half the bar width plus the padding.
            // For example, a grid centre of 240, a grid width of 400, a bar width of 34 and
            // padding of 18 give 240 - 200 - 17 - 18 = 5.
            mPositionX = gridCenterX - (gridWidth / 2f) - (mWidth / 2f) - positionXPadding;
        } else {
            mPositionX = gridCenterX + (gridWidth / 2f) + (mWidth / 2f) + positionXPadding;
        }
        mPositionY = gridCenterY;
        
        // NOTE: Hit zone is independent of the animation position of the bar. The very edges of the screen
        // are reserved for scrolling.
        mRectF.top = (screenHeight / 2f) - (mPositionY + mHeight / 2f);
        mRectF.bottom = mRectF.top + mHeight;

        // In landscape the zone is widened by the hotseat width. The right zone stops where the
        // hotseat strip begins, at screenWidth - hotseatWidth.
        if (screenWidth > screenHeight) {
            // landscape
            if (mType == PANELSCROLLBAR_TYPE_LEFT) {
                mRectF.left = 0;
                mRectF.right = mRectF.left + mWidth + hotseatWidth + scrollZonePadding;
            } else {
                mRectF.left = screenWidth - mWidth - hotseatWidth - scrollZonePadding;
                mRectF.right = screenWidth - hotseatWidth;
            }
        } else {
            // portrait
            if (mType == PANELSCROLLBAR_TYPE_LEFT) {
                mRectF.left = 0;
            } else {
                mRectF.left = screenWidth - mWidth - scrollZonePadding;
            }
            // In portrait both zones are the bar width plus the scroll padding, measured from the
            // left edge of the zone.
            mRectF.right = mRectF.left + mWidth + scrollZonePadding;
        }        
    }

    void initShapes() {
        float height = mHeight;
        float width = Utilities.getPixelsForDP(mContext, 22f + 2f / 3f);
        Vector3f position = new Vector3f(0.0F, 0.0F, 0.0F);

        if (mIcon == null) {
            // make a QuadShape and set its material, blend and shader
            if (mType == PANELSCROLLBAR_TYPE_LEFT) {
                mIcon = new QuadShape(width, height, PANEL_TEXTURE);
            } else {
                mIcon = new QuadShape(width, height, PANEL_TEXTURE, 1, 1, 0, 0);
            }

            // mVisible is false at construction, so the icon starts fully transparent until
            // animateVisibility shows it.
            float alpha = 1f;
            if (!mVisible) {
                alpha = 0.0f;
            }
            mIconMaterial = new MaterialState(1f, 1f, 1f, alpha);
            mIconAnimation = new MaterialStateToAnimation(mIconMaterial, 1f, 1f, 1f, alpha);
            mWorld.addBehavior(mIconAnimation);

            mIcon.setMaterial(mIconMaterial, RenderManager.AUTO_MASK);
            mIcon.setBlend(new BlendState(BlendState.BlendFactor.GL_SRC_ALPHA,
                    BlendState.BlendFactor.GL_ONE_MINUS_SRC_ALPHA));
            mIcon.setShader(Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.DEFAULT, mWorld), RenderManager.AUTO_MASK);

            mIcon.setName("PanelScrollBarIcon");
            addChild(mIcon);
        }

        if (mBG == null) {
            // make a QuadShape and set its Material and shader
            MaterialState bgMaterialState = new MaterialState(1, 1, 1, 0.0f);
            if (mType == PANELSCROLLBAR_TYPE_LEFT) {
                mBG = new QuadShape(mWidth, mHeight, PANEL_HIGHLIGHT_TEXTURE, 1, 1, 0, 0);
            } else {
                mBG = new QuadShape(mWidth, mHeight, PANEL_HIGHLIGHT_TEXTURE, 0, 1, 1, 0);
            }
            // The background sits one unit back along z from the icon, which is at the group
            // origin.
            position.set(0, 0, -1);
            mBG.setMaterial(bgMaterialState, RenderManager.AUTO_MASK);
            mBG.setBlend(new BlendState(BlendState.BlendFactor.GL_SRC_ALPHA,
                    BlendState.BlendFactor.GL_ONE_MINUS_SRC_ALPHA));
            mBG.setShader(Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.DEFAULT, mWorld), RenderManager.AUTO_MASK);

            mBG.setLocalTranslation(position);
            mBG.setName("PanelScrollBarBG");
            addChild(mBG);

            // This animation starts from the background's alpha of 0, so the highlight is hidden
            // until setInProximity fades it in.
            mBGAnimation = new MaterialStateToAnimation(bgMaterialState);
            mWorld.addBehavior(mBGAnimation);
        }
    }

    /**
     * Returns the pixel width of the shape.
     */
    public float getWidth() {
        return mWidth;
    }
    
    /**
     * Returns the pixel height of the shape.
     */
    public float getHeight() {
        return mHeight;
    }

    public Shape3D getPickShape() {
        return mBG;
    }
    
    /**
     * @param visible true for visible, false for invisible.
     * @param startOffset delay before the animation starts.
     * @param duration duration of the animation.
     */
    public void animateVisibility(boolean visible, long startOffset, long duration) {
        // This only animates on a change, so repeated calls with the same value do not restart a
        // running fade.
        if (mVisible != visible) {
            mVisible = visible;
            
            if (mVisible) {
                // make visible
                mIconAnimation.animateTo(1, 1, 1, 1, startOffset, duration);
            } else {
                // make invisible
                mIconAnimation.animateTo(1, 1, 1, 0, startOffset, duration);
            }
        }
    }

    /**
     * This must be called before any drag reaches this target, because run, setOverlay and
     * onDragEnter dereference mDragController without a null check.
     */
    public void setDragController(DragController dragController) {
        mDragController = dragController;
        dragController.addDragListener(this);
        dragController.addScrollDropTarget(this);
        dragController.mDragScroller.addScrollListener(this);
    }

    /**
     * Entering proximity fades the highlight to half alpha over 800 ms; leaving fades it out over
     * 500 ms. Both states also toggle the overlay on the dragged node.
     */
    protected void setInProximity(boolean inProximity) {
        if (mInProximity != inProximity) {
            mInProximity = inProximity;
            
            if (mInProximity) {
                mBGAnimation.animateTo(1, 1, 1, 0.5f, 0, HomeConsts.PANELSCROLLBAR_PROXIMITY_FADE_IN_DURATION_MS);
                setOverlay(true);
            } else {
                mBGAnimation.animateTo(1, 1, 1, 0, 0, HomeConsts.PANELSCROLLBAR_PROXIMITY_FADE_OUT_DURATION_MS);
                setOverlay(false);
            }
        }
    }

    protected void setOverlay(boolean add) {
        // The overlay is only applied when the drag node implements OverlayProvider; other nodes
        // are left untouched.
        Node drag = mDragController.getDragNode();
    
        if (drag instanceof OverlayProvider) {
            int color = mContext.getResources().getColor(R.color.scroll_color_filter);

            if (add) {
                ((OverlayProvider) drag).addOverlay(mWorld, color);
            } else {
                ((OverlayProvider) drag).removeOverlay(mWorld);
            }
        }
    }
    
    protected void updateScrollVisibility(DragScroller scroller) {
        if ((mType == PANELSCROLLBAR_TYPE_LEFT && !scroller.canScrollLeft()) ||
                (mType == PANELSCROLLBAR_TYPE_RIGHT && !scroller.canScrollRight())) {
            // Make the arrow invisible.
            animateVisibility(false, 0, 500);
        } else {
            // Make the arrow visible.
            animateVisibility(true, 0, 500);
        }
    }

    //
    // Runnable
    //

    /*
     * Used by the Handler that is called when this object is hit for too long,
     * during a drag/drop operation.
     */
    @Override
    public void run() {
        // This re-checks mInProximity because a posted run can fire after the drag has left the
        // zone. Each post scrolls at most one step, since run does not post itself again.
        DragScroller scroller = mDragController.mDragScroller;
        if (scroller != null && mInProximity) {
            switch(mType) {
            case PANELSCROLLBAR_TYPE_LEFT:
                scroller.scrollLeft();
                break;
            case PANELSCROLLBAR_TYPE_RIGHT:
                scroller.scrollRight();
                break;
            default:
                break;    
            }
        }
    }

    //
    // ScrollListener
    //
    
    @Override
    public void onScroll(DragScroller scroller, int from, int to) {
        // Hide/show based on whether we can scroll in either direction.
        updateScrollVisibility(scroller);
    }

    //
    // DragListener
    //

    @Override
    public void onDragStart(DragSource source, Object info, int dragAction) {
        // The cast runs before the null check. A null info passes through and is ignored, but info
        // that is not an ItemInfo throws here.
        ItemInfo dragged = (ItemInfo) info;
        
        // Only process if it's an item, not a resize action
        if (dragged != null && !DragController.isResizeAction(dragAction)) {
            mDragMode = true;
            mDragInfo = info;

            // Update the visibility.
            updateScrollVisibility(mDragController.mDragScroller);
        }
    }

    @Override
    public void onDragEnd() {
        mDragMode = false;
        // Ending any drag hides the bar and drops a pending delayed scroll, so no scroll fires
        // after the drop.
        animateVisibility(false, 0, 500);
        final HomeActivity context = mContext;
        context.getHandler().removeCallbacks(this);
    }
    
    //
    // DropTarget
    //

    @Override
    public boolean allowScroll() {
        return true;
    }

    @Override
    public DropTarget delegate(int x, int y) {
        return this;
    }

    @Override
    public void getHitRect(Rect outRect) {
    }

    @Override
    public boolean hitTest(DragController dragController, int x, int y) {
        // Hits count only while the bar is shown and an item drag is active. They use the fixed
        // mRectF, not the animated quad.
        return mVisible && mDragMode ? mRectF.contains(x, y) : false;
    }

    @Override
    public boolean acceptDrop(DragSource source, int x, int y, Node dragView, Object dragInfo) {
        // always false, as drop is never really allowed here.
        return false;
    }

    @Override
    public int onDrop(DragSource source, Node dragView, Object dragInfo) {
        return 0; 
    }
    
    @Override
    public void onDragEnter(DragSource source, int x, int y, Node dragView, Object dragInfo) {
        // Check if we can scroll in this direction
        final DragScroller scroller = mDragController.mDragScroller;
        // Proximity and the delayed scroll start only when the scroller exists and can move in
        // this bar's direction; otherwise entering does nothing.
        if (scroller != null && (
                (mType == PANELSCROLLBAR_TYPE_LEFT && scroller.canScrollLeft()) ||
                (mType == PANELSCROLLBAR_TYPE_RIGHT && scroller.canScrollRight()))) {
            setInProximity(true);
            // Kick off handler with delay.
            final HomeActivity context = mContext;
            context.getHandler().postDelayed(this, mScrollDelay);
        }
    }

    @Override
    public void onDragOver(DragSource source, int x, int y, Node dragView, Object dragInfo) {
    }

    @Override
    public void onDragExit(DragSource source, Node dragView, Object dragInfo, boolean dropping) {
        // let's cancel any scrolling immediately
        // The scroller will quit scrolling the next time it's called.        
        final HomeActivity context = mContext;
        // The pending scroll is cancelled before proximity is cleared, so run cannot scroll during
        // the exit.
        context.getHandler().removeCallbacks(this);

        setInProximity(false);
    }

    @Override
    public Rect estimateDropLocation(DragSource source, int x, int y, Node dragView,
            Object dragInfo, Rect recycle) {
        return null;
    }
}
