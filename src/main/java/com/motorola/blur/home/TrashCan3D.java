/*
 * Shows a full-width bar just below the status bar that accepts dragged home-screen items and
 * deletes them when they are dropped on it. The constructor runs init, which sizes the drop region
 * in initDimensions and then builds the icon and background quads in initShapes. setDragController
 * registers this object with the drag controller, which then calls hitTest (via inProximityOf),
 * the enter and exit callbacks that animate the bar and toggle an item overlay, and onDrop, which
 * hands the item to deleteItem. mDragInfo is set by onDragStart and cleared by onDragEnd, and the
 * fling listener only drops while it is set.
 */
package com.motorola.blur.home;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.motorola.blur.home.dnd.DragController;
import com.motorola.blur.home.dnd.DragListener;
import com.motorola.blur.home.dnd.DragSource;
import com.motorola.blur.home.dnd.DropTarget;
import com.motorola.blur.home.ui3dv2.MaterialStateToAnimation;
import com.motorola.blur.home.util.FeatureSet;
import com.motorola.blur.home.util.Logger;
import com.motorola.ui3dv2.BlendState;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.MaterialState;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.RenderManager;
import com.motorola.ui3dv2.Texture2DState;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.android.renderer.Es2BitmapTextureImage;
import com.motorola.ui3dv2.animation.GotoAnimation;
import com.motorola.ui3dv2.utils.Look11ShaderState;
import com.motorola.ui3dv2.utils.QuadShape;
import com.motorola.ui3dv2.vecmath.Vector3f;

/**
 * As a Group it holds the icon and background quads as children, and it serves as both the drop
 * target and a drag listener for the same controller.
 */
public class TrashCan3D extends Group implements DropTarget, DragListener {
    private static final String TAG = "Launcher:TrashCan";
    private static final boolean DEBUG = false;

    HomeActivity mContext = null;
    World3D mWorld = null;
    QuadShape mBG = null;
    QuadShape mIcon = null;
    MaterialStateToAnimation mBGAnimation = null;
    GotoAnimation mBGGotoAnimation = null;
    MaterialStateToAnimation mIconAnimation = null;
    float mWidth = 0;
    float mHeight = 0;
    /**
     * The drop region in screen pixels, fixed in initDimensions and tested against the dragged
     * item's bounds in inProximityOf.
     */
    RectF mRectF = new RectF();
    /**
     * Bounds of the dragged item, cleared on drag start and refilled from the drag controller on
     * every hitTest.
     */
    RectF mSourceRectF = new RectF();
    /**
     * Scratch copy of mRectF, needed because RectF.intersect overwrites the rectangle it is called
     * on.
     */
    RectF mTempRectF = new RectF();
    public float mPositionX = 0;
    public float mPositionY = 0;
    ItemInfo mDragInfo = null;
    DragController mDragController = null;
    /**
     * Target visibility; animateVisibility only starts animations when this changes, and
     * initShapes reads it to pick the icon's starting alpha.
     */
    boolean mVisible = false;
    /**
     * Tracks whether a dragged item is over the bar, so setInProximity only restarts animations on
     * a real change.
     */
    boolean mInProximity = false;
    static int OVERLAY_MARGIN_X = 30;
    static int OVERLAY_MARGIN_Y = 30;
    static int OVERLAY_WIDTH = 128;
    static int OVERLAY_HEIGHT = 128;
    private float mScreenWidth;
    private float mScreenHeight;
    OnGestureListener mOnGestureListener = new OnGestureListener();

    /**
     * Needs a usable context because initDimensions reads resources and the workspace through it
     * right away.
     */
    public TrashCan3D(HomeActivity context, World3D world, float screenWidth, float screenHeight, float gridWidth, float gridHeight) {
        super();
        setName("Trash");
        mContext = context;
        init(world, screenWidth, screenHeight, gridWidth, gridHeight);
    }

    void init(World3D world, float screenWidth, float screenHeight, float gridWidth, float gridHeight) {
        mWorld = world;
        initDimensions(screenWidth, screenHeight, gridWidth, gridHeight);
        initShapes();
    }

    /**
     * For example, with screenHeight 800 and a 100 px bar, mPositionY is 400 + 50 = 450 and the
     * drop region is 50 px tall from the status bar down; in landscape the position becomes about
     * 416.7 and the region shrinks to 25 px.
     */
    void initDimensions(float screenWidth, float screenHeight, float gridWidth, float gridHeight) {
        mWidth = screenWidth;    // Cover the entire width
        mHeight = Utilities.getPixelsForDP(mContext, HomeConsts.TRASH_HEIGHT_DP);

        mPositionX = 0;
        mPositionY = screenHeight/2 + mHeight/2;

        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;

        // Drop region starts right below the status bar
        mRectF.top = mContext.getResources().getDimension(R.dimen.status_bar_height);
        mRectF.left = 0;
        mRectF.right = mRectF.left + mWidth;
        mRectF.bottom = mRectF.top + mHeight/2;

        if (screenWidth > screenHeight) {
            // Landscape: move the bar up and shrink the drop region
            mPositionY -= mHeight/3;
            mRectF.bottom -= mHeight/4;
        }
    }

    void initShapes() {
        float h, w;
        Vector3f translation = new Vector3f();
        // Portrait and landscape use different icon sizes and offsets; a square screen takes the
        // landscape branch.
        if (mScreenWidth < mScreenHeight) {
            // Portrait
            h = Utilities.getPixelsForDP(mContext, HomeConsts.TRASH_ICON_HEIGHT_DP);
            w = Utilities.getPixelsForDP(mContext, HomeConsts.TRASH_ICON_WIDTH_DP);
            translation.set(0, -20, 0);
        } else {
            // Landscape
            h = Utilities.getPixelsForDP(mContext, HomeConsts.TRASH_ICON_LANDHEIGHT_DP);
            w = Utilities.getPixelsForDP(mContext, HomeConsts.TRASH_ICON_LANDWIDTH_DP);
            translation.set(-40, 0, 0);
        }

        // The null checks keep a second call from adding duplicate children or behaviors.
        if (mIcon == null) {
            mIcon = new QuadShape(w, h, new Texture2DState(new Es2BitmapTextureImage(R.drawable.grid_trash, HomeConsts.BITMAP_OPTIONS)));
            // The icon's alpha and its animation start at the current visibility (1 or 0), so a
            // later animateVisibility call fades from the right value.
            if (mVisible) {
                MaterialState material = new MaterialState(1,1,1,1);
                mIcon.setMaterial(material, RenderManager.AUTO_MASK);
                mIconAnimation = new MaterialStateToAnimation(mIcon.getMaterial(RenderManager.AUTO_MASK), 1,1,1,1);
            } else {
                MaterialState material = new MaterialState(1,1,1,0);
                mIcon.setMaterial(material, RenderManager.AUTO_MASK);
                mIconAnimation = new MaterialStateToAnimation(mIcon.getMaterial(RenderManager.AUTO_MASK), 1,1,1,0);
            }

            // The animation is added to the world as a behavior so the world can drive it; the
            // background animation below is added the same way.
            mWorld.addBehavior(mIconAnimation);

            mIcon.setBlend(new BlendState(BlendState.BlendFactor.GL_SRC_ALPHA, BlendState.BlendFactor.GL_ONE_MINUS_SRC_ALPHA));
            mIcon.setShader(Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.DEFAULT, mWorld), RenderManager.AUTO_MASK);
            mIcon.setLocalTranslation(translation);
            mIcon.setName("TrashIcon");
            addChild(mIcon);
        }

        if (mBG == null) {
            int bgColor = mContext.getResources().getColor(R.color.trash_background_color);
            // The quad is twice the screen width; the first two vertex colors keep the
            // background's RGB with alpha cleared to 0 and the last two force alpha to 0xFF, so
            // the fill fades in alpha across the quad.
            mBG = new QuadShape(mWidth*2, mHeight, null, 0,0,1,1,(bgColor & 0xFFFFFF) ,(bgColor & 0xFFFFFF), (bgColor | 0xFF000000), (bgColor | 0xFF000000));
            // Unlike the icon, the background starts at alpha 0.8 whatever mVisible is, and
            // mBGAnimation starts from that same value.
            MaterialState material = new MaterialState(1,1,1,.8f);
            mBG.setMaterial(material, RenderManager.AUTO_MASK);
            mBG.setBlend(new BlendState(BlendState.BlendFactor.GL_SRC_ALPHA, BlendState.BlendFactor.GL_ONE_MINUS_SRC_ALPHA));
            mBG.setShader(Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.NO_TEXTURE, mWorld), RenderManager.AUTO_MASK);
            translation.set(0, 0, -1);
            mBG.setLocalTranslation(translation);
            mBG.setName("TrashBG");
            mBG.setTouchable(true);
            addChild(mBG);
            mBGAnimation = new MaterialStateToAnimation(material, 1, 1, 1, .8f);
            mBGAnimation.setInterpolator(DragGrid3D.DEFAULT_INTERPOLATOR);
            mBGGotoAnimation = new GotoAnimation(mBG);
            mBGGotoAnimation.setInterpolator(DragGrid3D.DEFAULT_INTERPOLATOR);
            mWorld.addBehavior(mBGAnimation);
        }
    }

    /**
     * Removes the item from its container, does type-specific cleanup, and then deletes its own
     * database record; only an item with container -1 skips all of this.
     */
    void deleteItem(DragSource source, ItemInfo item) {
        if (item.container == -1L) {
            // Item is not stored in any container
            return;
        }
        // Container -100 is removed through the activity; for any other container the item is only
        // taken out of a source folder's info here.
        if (item.container == -100L) {
            mContext.removeItem(item);
        } else {
            if (source != null && source instanceof UserFolder) {
                UserFolder userFolder = (UserFolder) source;
                UserFolderInfo userFolderInfo = (UserFolderInfo) userFolder.getInfo();
                // This cast requires the dragged item to be a ShortcutInfo whenever it comes from
                // a UserFolder; any other type throws ClassCastException.
                userFolderInfo.remove((ShortcutInfo)item);
            }
        }

        if (item instanceof UserFolderInfo) {
            final UserFolderInfo userFolderInfo = (UserFolderInfo) item;
            // A folder's contents are deleted from the database before the folder itself is
            // removed, and the folder record goes last below.
            WorkspaceModel.deleteUserFolderContentsFromDatabase(mContext, userFolderInfo);
            mContext.removeFolder(userFolderInfo);
        } else if (item instanceof com.motorola.blur.home.HomeAppWidgetInfo) {
            final HomeAppWidgetInfo appWidgetInfo = (HomeAppWidgetInfo) item;
            final HomeAppWidgetHost appWidgetHost = mContext.getAppWidgetHost();
            // If there is no widget host, the widget id is not released, but the record is still
            // deleted.
            if (appWidgetHost != null) {
                appWidgetHost.deleteAppWidgetId(appWidgetInfo.appWidgetId);
            }
        }
        WorkspaceModel.deleteItemFromDatabase(mContext, item);
    }

    /**
     * Must be called before any drag reaches this object, because hitTest and the fling listener
     * read mDragController.
     */
    public void setDragController(DragController dragController) {
        mDragController = dragController;
        dragController.addDragListener(this);
        dragController.addDropTarget(this,true);
        // The fling-to-trash listener is added only when this feature flag is on; the default is
        // false.
        if (FeatureSet.isFeatureEnabled(mContext, "ftr_fling_to_trash", false)) {
            dragController.addOnGestureListener(getOnGestureListener());
        }
    }

    /**
     * Entering moves the background's goto animation toward 1.5 and fades to the in-proximity
     * alpha; leaving goes back to 1 and the out-of-proximity alpha.
     */
    protected void setInProximity(boolean inProximity) {
        if (mInProximity != inProximity) {
            mInProximity = inProximity;
            if (mInProximity) {
                mBGGotoAnimation.animateTo(null, null, 1.5f, 0, 3000);
                mBGAnimation.animateTo(1,1,1,HomeConsts.TRASH_BG_IN_PROXIMITY_ALPHA, 0, HomeConsts.TRASH_PROXIMITY_FADE_IN_DURATION_MS);
            } else {
                mBGGotoAnimation.animateTo(null, null, 1, 0, 3000);
                mBGAnimation.animateTo(1,1,1,HomeConsts.TRASH_BG_OUT_OF_PROXIMITY_ALPHA, 0, HomeConsts.TRASH_PROXIMITY_FADE_OUT_DURATION_MS);
            }
        }
    }

    /**
     * Fades the icon to alpha 1 or 0 and the background to 0.8 or 0 after startOffset over
     * duration; a call with the current state does nothing.
     */
    public void animateVisibility(boolean visible, long startOffset, long duration) {
        if (mVisible != visible) {
            mVisible = visible;
            if (mVisible) {
                mIconAnimation.animateTo(1,1,1,1, startOffset, duration);
                mBGAnimation.animateTo(1,1,1,.8f, startOffset, duration);
            } else {
                mIconAnimation.animateTo(1,1,1,0, startOffset, duration);
                mBGAnimation.animateTo(1,1,1,0, startOffset, duration);
            }
        }
    }

    /**
     * Returns true only when the item's box meets the drop region or the touch y is above the
     * region's bottom, and then enough of the item reaches the region.
     */
    protected boolean inProximityOf(float x, float y, RectF sourceRect) {
        boolean inProximityOf = false;
        // Taking the item height into consideration
        float intersect_height = mRectF.bottom - sourceRect.top;
        float cell_height = mContext.getWorkspace().getPanelDimensions().getCellHeight();
        mTempRectF.set(mRectF);

        // Only test if the items could intersect
        if (mTempRectF.intersect(sourceRect) || (y < mRectF.bottom)) {
            if (sourceRect.height() <= cell_height) {
                // For an item 80 px tall with 100 px cells, the overlap must reach (int)(80 *
                // 0.65) = 52 px, or the touch must be no more than 5 px below the region's top.
                if ((intersect_height >= (int)(sourceRect.height() * .65f)) || ((y - mRectF.top) <= 5)) {
                    inProximityOf = true;
                } else {
                    inProximityOf = false;
                }
            } else {
                // Taller items need half their height to overlap, or, if they are at least two
                // cells tall, only a touch above the region's bottom.
                inProximityOf = (intersect_height >= (sourceRect.height() / 2))
                        || ((sourceRect.height() >= (cell_height*2)) && (y < mRectF.bottom));
            }
        } else {
            inProximityOf = false;
        }
        return inProximityOf;
    }

    @Override
    public void onDragStart(DragSource source, Object info, int dragAction) {
        ItemInfo dragInfo = (ItemInfo)info;
        // Resize drags and null infos leave mDragInfo unchanged, so they cannot enable a fling
        // drop.
        if (dragInfo != null && !DragController.isResizeAction(dragAction)) {
            mDragInfo = dragInfo;
            mSourceRectF.setEmpty();
        }
    }

    @Override
    public void onDragEnd() {
        mDragInfo = null;
    }

    @Override
    public boolean hitTest(DragController dragController, int x, int y) {
        // The trash can only be reached when the item is at least partially above the trash region,
        // so the proximity is tested using the object's bounding box
        mDragController.getDragRect2D(mSourceRectF);
        return inProximityOf(x,y,mSourceRectF);
    }

    @Override
    public void onDragEnter(DragSource source, int x, int y, Node node, Object dragInfo) {
        // An item that supports overlays gets the delete overlay color while it is over the bar,
        // and onDragExit removes it again.
        setInProximity(true);
        if (node instanceof OverlayProvider) {
            int mOverlayColor = mContext.getResources().getColor(R.color.delete_overlay_color);
            ((OverlayProvider)node).addOverlay(mWorld, mOverlayColor);
        }
    }

    @Override
    public void onDragOver(DragSource source, int x, int y, Node node, Object dragInfo) {
        // Ignore
    }

    @Override
    public void onDragExit(DragSource source, Node node, Object dragInfo, boolean dropping) {
        setInProximity(false);
        if (node instanceof OverlayProvider) {
            ((OverlayProvider)node).removeOverlay(mWorld);
        }
    }

    @Override
    public DropTarget delegate(int x, int y) {
        return this;
    }

    @Override
    public boolean acceptDrop(DragSource source, int x, int y, Node node, Object dragInfo) {
        // Every drop is accepted, so whether an item is deleted depends only on hitTest and the
        // fling check.
        return true;
    }

    @Override
    public int onDrop(DragSource source, Node node, Object dragInfo) {
        ItemInfo item = (ItemInfo)dragInfo;
        // The drag info must be an ItemInfo; deleteItem handles the rest.
        deleteItem(source, item);
        return 3;
    }

    @Override
    public boolean allowScroll() {
        // Scrolling is turned off while the drag is over this target.
        return false;
    }

    @Override
    public Rect estimateDropLocation(DragSource source, int reqX, int reqY,
            Node node, Object dragInfo, Rect recycle) {
        return null;
    }

    public GestureDetector.OnGestureListener getOnGestureListener() {
        return mOnGestureListener;
    }

    private class OnGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            // Upward flings need velocityY below the threshold and mostly vertical motion; with
            // velocityX 0 the ratio is infinite and passes, and the drop only happens during an
            // active drag.
            if (velocityY < HomeConsts.TRASH_FLING_VELOCITY_THRESHOLD
                    && Math.abs(velocityY / velocityX) > HomeConsts.TRASH_FLING_VELOCITY_RATIO_THRESHOLD
                    && mDragInfo != null) {
                Logger.d(TAG, "onFling Vertical Fling detected");
                if (mDragController != null) {
                    // Asks the controller to drop on this target, and its result says whether the
                    // fling was consumed.
                    return mDragController.doDrop(TrashCan3D.this);
                }
            }
            return false;
        }
    }

    @Override
    public void getHitRect(Rect r) {
        // for DropTarget bounding rect
    }
}
