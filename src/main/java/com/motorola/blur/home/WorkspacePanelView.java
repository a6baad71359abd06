/*
 * Lays out workspace items on a grid of cells and mirrors each item as a shadowed 3D shape in a
 * scene graph, so that the 2D view and its 3D shape share the same pixel positions. With the
 * graph-update behavior present, addView builds an HSShadowedViewShape for each child (or reuses
 * the one in LayoutParams.shape), queues it into mCellGroup with a PanelPosition, and adds the
 * shape's offscreen view as the real 2D child. PanelDimensions comes from the parent WorkspaceView
 * and converts between cells, pixels and 3D offsets; onMeasure and onLayout place children through
 * LayoutParams.setup. initParams3d has to run before any shape is created, and removing or moving
 * an item changes the scene graph through one-shot behaviors queued on the world.
 */
package com.motorola.blur.home;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import com.motorola.blur.home.ui3dv2.ItemPosition;
import com.motorola.blur.home.util.Logger;
import com.motorola.ui3dv2.ArmingCondition;
import com.motorola.ui3dv2.Camera;
import com.motorola.ui3dv2.DirectionalLight;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.Light;
import com.motorola.ui3dv2.LightState;
import com.motorola.ui3dv2.NinePatchGeometryBuffers;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.RenderManager;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.Texture2DState;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.android.renderer.Es2BitmapTextureImage;
import com.motorola.ui3dv2.android.utils.OffscreenView;
import com.motorola.ui3dv2.android.utils.StaticViewShape;
import com.motorola.ui3dv2.android.utils.ViewShape;
import com.motorola.ui3dv2.animation.TransformAnimation;
import com.motorola.ui3dv2.utils.GraphUtils;
import com.motorola.ui3dv2.utils.Look11ShaderState;
import com.motorola.ui3dv2.utils.Visitor;
import com.motorola.ui3dv2.vecmath.Vector3f;

import java.util.HashMap;

/**
 * A ViewGroup that creates an equivalent scene graph 3D interface on top of the 2D items in the
 * workspace. The 3D items are not made up of 2D views, they are constructed from bitmaps of the
 * 2D views, so the 2D and 3D layouts share the same pixel based positioning.
 */
public class WorkspacePanelView extends ViewGroup{

    static final String TAG = "Launcher";

    /**
     * Length in milliseconds of both AnimationSets built by getTransitionAnimation and
     * getOffscreenTransitionAnimation.
     */
    public static final int TRANSITION_ANIMATION_DURATION = 500; //ms
    
    /**
     * These textures are static, so every panel shares them; initParams3d loads each one only
     * while it is still null.
     */
    static Texture2DState mShadowImage = null;
    static Texture2DState mMotoShadowImage = null;
    static Texture2DState mSelectedHighlightImage = null;
    static int mDisplayWidth = 0;
    /**
     * Scratch rect used by the static getRect2D to hold the body bounds before the union; it is
     * shared by every caller of that method.
     */
    private static RectF sScratchRect = new RectF();


    /**
     * Indicates the index at which the item is on the z-axis.  The higher the number the
     * "higher" it is and the more it covers.
     */
    private int mDepthIndex;
    /**
     * Set by init3dAnimation, which also registers the same animation as a behavior of the world.
     */
    private TransformAnimation mAnimation;

    protected Camera mCamera;
    private Light mLight;
    Group mCellGroup;

    /**
     * Occupancy flags indexed [x][y]; getOccupied allocates the array and findOccupiedCells
     * refills it.
     */
    boolean mOccupied[][];
    World3D mWorld;

    protected final Rect mRect = new Rect();
    protected final CellInfo mCellInfo = new CellInfo();
    /**
     * Two-int scratch array reused for cell results in setCellInfo(float, float) and
     * onDragOverChild, and for the screen location in onLayout.
     */
    protected int[] mCellXY = new int[2];
    /**
     * Rectangle that onDragOverChild fills from the hovered cell span and then invalidates.
     */
    protected Rect mDragRect = new Rect();

    /**
     * Set to true when setCellInfo(Shape3D) finds a shadowed shape above the hit shape, and to
     * false by setCellInfo(float, float); lastDownOnOccupiedCell reports it.
     */
    private boolean mLastDownOnOccupiedCell = false;
    /**
     * Last theme this panel initialized; createWidgetDecompViewShape compares references and
     * reinitializes only when DecompManager returns a different theme object.
     */
    private DecompTheme mDecompTheme = null;
    protected final WallpaperManager mWallpaperManager;

    /**
     * The tag is set to mCellInfo because the overridden getTag casts whatever tag is present to
     * CellInfo.
     */
    public WorkspacePanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setAlwaysDrawnWithCacheEnabled(false);

        mWallpaperManager = WallpaperManager.getInstance(getContext());

        // Setup the cellInfo for this cell layout
        setTag(mCellInfo);
    }

    public WorkspacePanelView(Context context) {
        this(context, null);
    }

    public WorkspacePanelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every call stores the world, light and camera, replaces mCellGroup with a new empty Group
     * and resets the depth index. Shape creation, highlighting, removal and reparenting all read
     * these fields, so this has to run before addView takes the 3D path.
     */
    public void initParams3d(World3D _world, DirectionalLight light, Camera _camera) {
        mWorld = _world;
        mLight = light;
        mCamera = _camera;
        mCellGroup = new Group();
        // The group is named only while debug logging is on.
        if (HomeConfig.LOGD) {
            mCellGroup.setName("WorkspacePanelView.mCellGroup");
        }
        mDepthIndex = 0;

        // Each static texture is created the first time any panel gets here and is reused by every
        // later panel.
        if (mShadowImage == null) {
            Es2BitmapTextureImage texImage = new Es2BitmapTextureImage(R.drawable.item_shadow,
                HomeConsts.BITMAP_OPTIONS);
            mShadowImage = new Texture2DState(texImage);
        }
        if(mMotoShadowImage == null){
        	Es2BitmapTextureImage motoShadowImage = new Es2BitmapTextureImage(
        			R.drawable.moto_shadow, HomeConsts.BITMAP_OPTIONS);
        	mMotoShadowImage = new Texture2DState(motoShadowImage);
        }
        if(mSelectedHighlightImage == null){
        	Es2BitmapTextureImage selectedHighlight = new Es2BitmapTextureImage(
        			R.drawable.hs_selected, HomeConsts.BITMAP_OPTIONS);
        	mSelectedHighlightImage = new Texture2DState(selectedHighlight);
        }
    }

    Group getCellLayout3d() {
        return mCellGroup;
    }

    /**
     * The animation takes effect only through the world, so it is stored here and also added to
     * the world's behaviors.
     */
    void init3dAnimation(TransformAnimation animation) {
        mAnimation = animation;
        mWorld.addBehavior(animation);
    }

    TransformAnimation get3dAnimation() {
        return mAnimation;
    }

    boolean[][] getOccupied() {
        // The array is sized from the current counts and rebuilt whenever the counts change.
        final int countX = getDimensions().getCountX();
        final int countY = getDimensions().getCountY();
        // The countX > 0 check keeps mOccupied[0] from being read on a zero-length array. For
        // example, going from a 4x4 grid to a 5x4 grid changes the length, so a fresh 5x4 array
        // replaces the old one.
        if (mOccupied == null || mOccupied.length != countX
                || (countX > 0 && mOccupied[0].length != countY)) {
            mOccupied = new boolean[countX][countY];
        }
        return mOccupied;
    }

    public Group getCellGroup() {
        return mCellGroup;
    }

    /**
     * ViewGroup methods to wrap getting/adding views for 2D/3D switching
     */
    public View get2dChildAt(int index) {
        View result = null;
        final View child = getChildAt(index);
        if (child instanceof ViewGroup) {
        	final ViewGroup offscreenViewGroup = (ViewGroup)child;
        	if (offscreenViewGroup.getChildCount() > 0) {
        		result = offscreenViewGroup.getChildAt(0);
        	}
        }
        return result;
    }

    /**
     * The cell LayoutParams belong to the wrapper view that addView actually added, so they are
     * read from the item's parent. The method returns null when the item has no parent.
     */
    public static LayoutParams get2dLayoutParams(View child2d) {
        LayoutParams result = null;
        View parent = (View)child2d.getParent();
        if (parent != null)
            result = (LayoutParams)parent.getLayoutParams();
        return result;
    }

    /**
     * Follows the node's stored 2D-view link to the item view, then to its wrapper's params;
     * returns null when no link is stored.
     */
    public static LayoutParams get2dLayoutParams(Node shadowViewShape) {
        View childView = get2dView(shadowViewShape);
        if (childView != null)
            return get2dLayoutParams(childView);
        else
            return null;
    }
    
    /**
     * The link from a node back to its 2D item view is kept as a user property on the node;
     * removal clears it by passing null.
     */
    public static void set2dView(Node shadowViewShape, View child2d) {
        shadowViewShape.setUserProperty("shadowvieshape_2dview", child2d);
    }

    public static View get2dView(Node shadowViewShape) {
        // Any value that is not a View, including a cleared link, yields null.
        Object o = shadowViewShape.getUserProperty("shadowvieshape_2dview");
        if (!(o instanceof View))
            o = null;
        return (View)o;
    }

    /**
     * Reads the PanelPosition that createShadowedViewShape and onDropChild store on the node, or
     * null when it is missing or of another type.
     */
    public static PanelPosition getPositionOf(Node shadowViewShape){
    	Object o = shadowViewShape.getUserProperty("PROP_PANEL_POS");
    	if(!(o instanceof PanelPosition)){
    	    o = null;
    	}
    	return (PanelPosition)o;
    }

    @Override
    public void cancelLongPress() {
        // The super call covers this group only; the loop below reaches each item view inside its
        // wrapper, because get2dChildAt skips the wrappers.
        super.cancelLongPress();

        // Cancel long press for all children
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = get2dChildAt(i);
            if (child != null) {
                child.cancelLongPress();
            }
        }
    }

    public int getCountX() {
        return getDimensions().getCountX();
    }
    public int getCountY() {
        return getDimensions().getCountY();
    }

    // fills pos with the 3D x/y position of the given child's cell
    public static PanelPosition getPanelChildPositionXY(LayoutParams cellParams,
    		View child, PanelDimensions dimens, PanelPosition pos) {
    	// When no params are passed they come from the child's wrapper, so the child must already
    	// be attached in that case.
    	if(cellParams == null){
    		cellParams = get2dLayoutParams(child);
    	}
    	// Only the cell indices and spans feed the 3D position; for example, with calcX3d on a
    	// 480-wide panel, 100-pixel cells and 20-pixel gaps, cell 0 with span 1 gives x = 0 - (240
    	// - 50) = -190.
    	pos.mX = dimens.calcX3d(cellParams.cellX, cellParams.cellHSpan);
    	pos.mY = dimens.calcY3d(cellParams.cellY, cellParams.cellVSpan);
    	return pos;
    }
    
    public PanelPosition getPanelChildPosition(LayoutParams cellParams, View child) {
        // Folders (UserFolder or LiveFolder) sit at FOLDER_DEPTH on z and every other child at 0.
        // Each non-null child also advances mDepthIndex, and initParams3d resets it.
        float z = 0f;
		if (child != null) {
            mDepthIndex++;
            if (child instanceof UserFolder || child instanceof LiveFolder)
                z = HomeConsts.FOLDER_DEPTH;
        }
		// Every call returns a new PanelPosition, so positions stored earlier on nodes stay
		// unchanged.
		PanelPosition pos = new PanelPosition();
		getPanelChildPositionXY(cellParams, child, getDimensions(), pos);
    	// The parent world X and Y come from the shared dimensions' offsets, so every item on the
    	// panel uses the same origin.
    	pos.mParentWorldX = getDimensions().getXOffset();
    	pos.mParentWorldY = getDimensions().getYOffset();
    	pos.mZ = z;
    	// the parent world Z is the camera's pixel perfect Z
		pos.mParentWorldZ = mCamera.getPixelPerfectZ();
    	return pos;
    }

	public HSShadowedViewShape createShadowedViewShape(View child,
            LayoutParams cellParams) {
        if (cellParams == null)
            cellParams = (LayoutParams)child.getLayoutParams();
        PanelPosition panelPosition = getPanelChildPosition(cellParams, child);
        // A non-empty name from allowedComponentName selects the widget-decomp branch; an empty or
        // null name falls back to a plain ViewShape.
        String packageName = WidgetDecompViewShape.allowedComponentName(child);
        HSShadowedViewShape shadowViewShape;
        if(!TextUtils.isEmpty(packageName)){
        	WidgetDecompViewShape shape = createWidgetDecompViewShape(
                    child, packageName);
        	shadowViewShape = new HSShadowedViewShape(shape,
                    mMotoShadowImage, mSelectedHighlightImage);
        } else {
        	ViewShape viewShape = createViewShape(child);
        	shadowViewShape = new HSShadowedViewShape(viewShape, 
        			mShadowImage, mSelectedHighlightImage);
        }
        shadowViewShape.setName(child.toString());
        shadowViewShape.setUserProperty("PROP_PANEL_POS", panelPosition);
        // Host views of this type also get to build their own 3D content on the new shape.
        if (child instanceof HomeAppWidgetHostView3D) {
        	((HomeAppWidgetHostView3D)child).create3dView(shadowViewShape);
        }
        // add it to the cellGroup
        WorkspaceGraph3DHelper.getInstance().getUpdateGraphBehavior()
                .addChild(mCellGroup, shadowViewShape, panelPosition);
        // Keeping the shape on the params lets a later addView reuse it and lets removal and
        // reparenting find it.
        cellParams.shape = shadowViewShape;
        set2dView(shadowViewShape, child);
        return shadowViewShape;
    }

	private WidgetDecompViewShape createWidgetDecompViewShape(View child,
            String packageName) {
		// Every widget gets a nine-patch border of 12 on both sleeve and body, except the single
		// package name matched below.
		float bodyAndSleeveBorderSize = 12f;
		Resources resource = getResources();
		DecompTheme theme = DecompManager.getCurrentTheme();
		PanelDimensions dimens = getDimensions();
		boolean port = dimens.isPortrait();
		// Themes are compared by reference. The device mode is set from the orientation only when
		// the theme object changes, so an orientation change alone does not reach setDeviceMode.
		if(mDecompTheme != theme){
			mDecompTheme = theme;
			theme.setDeviceMode(port);
			theme.initialize(mWorld, resource);
		}

		WidgetDecompViewShape shape = new WidgetDecompViewShape(
                getContext(), child, mDecompTheme);
		// For this one package the border is 41 in portrait and 10 in landscape. Sleeve and body
		// always get the same border and the same fixed size arguments.
		if(packageName.equals("googlequicksearchbox")){
			if(port)
				bodyAndSleeveBorderSize = 41f;
			else
				bodyAndSleeveBorderSize = 10f;
			shape.setSleeveGeometryBuffers(new NinePatchGeometryBuffers(
                    bodyAndSleeveBorderSize, bodyAndSleeveBorderSize,128,128));
			shape.setBodyGeometryBuffers(new NinePatchGeometryBuffers(
                    bodyAndSleeveBorderSize, bodyAndSleeveBorderSize,128,128));
		} else {
			shape.setSleeveGeometryBuffers(new NinePatchGeometryBuffers(
                    bodyAndSleeveBorderSize, bodyAndSleeveBorderSize, 128, 128));
			shape.setBodyGeometryBuffers(new NinePatchGeometryBuffers(
                    bodyAndSleeveBorderSize, bodyAndSleeveBorderSize, 128, 128));
		}
		shape.setBlend(HomeConsts.VIEWSHAPE_BLENDSTATE);
        shape.setLights(new LightState(mLight), RenderManager.AUTO_MASK);
        // Touches on the 3D shape are routed to the parent, which must therefore be a
        // WorkspaceView.
        shape.setTouchDelegate3D(((WorkspaceView)this.getParent()));
		return shape;
    }

	private ViewShape createViewShape(View child) {
        ViewShape shape;
        // A StaticViewShape is used only when zero-copy images are enabled and the child is a
        // FolderIcon or WorkspaceIcon; every other child gets a plain ViewShape.
        if (World3D.ENABLE_ZERO_COPY_IMAGE
                && (child instanceof FolderIcon || child instanceof WorkspaceIcon)) {
            // ZeroCopy Images
            shape = new StaticViewShape(getContext(), child);
            if (child instanceof FolderIcon) {
                // The shape is captured in a final local so the anonymous watcher can call
                // forceUpdate on it whenever the folder label text changes.
                final ViewShape clonedShape = shape;
                ((FolderIcon)child).addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        ((StaticViewShape)clonedShape).forceUpdate();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
        } else {
            // just a copy of the View
            shape = new ViewShape(getContext(), child);
        }
        // Every plain view shape gets the per-vertex lighting shader, the shared blend state and a
        // light state built from this panel's light.
        shape.setShader(Look11ShaderState.getShaderState(
                Look11ShaderState.ShaderId.PERVERTEX_LIGHT, mWorld));
        shape.setBlend(HomeConsts.VIEWSHAPE_BLENDSTATE);
        shape.setLights(new LightState(mLight), RenderManager.AUTO_MASK);
        // hook up to dispatch touch input
        shape.setTouchDelegate3D(((WorkspaceView)WorkspacePanelView.this.getParent()));
        return shape;
    }

    @Override
    public void addView(final View child, int index, ViewGroup.LayoutParams params) {
        LayoutParams cellParams = (LayoutParams)params;
        // Packs panel id, cellX and cellY into one view id, 8 bits each. Panel id 3 at cell (2,1)
        // gives (3 << 16) | (2 << 8) | 1 = 197121; values of 256 or more wrap because of the 0xFF
        // masks.
        child.setId(((getId() & 0xFF) << 16) | ((cellParams.cellX & 0xFF) << 8)
                | (cellParams.cellY & 0xFF));

        // The 3D path runs only once the update-graph behavior exists; without it the child is
        // added as an ordinary 2D view.
        if (WorkspaceGraph3DHelper.getInstance().getUpdateGraphBehavior() != null) {
            HSShadowedViewShape shape;
            if (cellParams.shape != null) {
                shape = cellParams.shape;
            } else {
                shape = createShadowedViewShape(child, cellParams);
            }
            // The offscreen view of the shape, not the child, becomes this group's child, and it
            // carries the same cell params; that is why get2dLayoutParams reads params from the
            // item's parent.
            super.addView(shape.getOffscreenView(), index, params);
            setFocusListener(child);
            // Only icons get the touch highlight; every child in the 3D path gets the focus
            // highlight.
            if (child instanceof FolderIcon || child instanceof WorkspaceIcon) {
                // set touch listener
                setTouchListener(child);
            }
        } else {
            super.addView(child, index, params);
        }
    }

    /**
     * The workspace is read once, when the listener is installed. Gaining focus while its panel
     * switcher is active leaves the highlight unchanged; losing focus always clears it.
     */
    private void setFocusListener(final View child) {
        final WorkspaceView workspace = (WorkspaceView)this.getParent();
        child.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && workspace != null && workspace.getPanelSwitcher().isActive()) {
                    Logger.d(TAG, "not highlighting because Panel switch is ON");
                } else {
                    updateShapeHighLight(v, hasFocus);
                }
            }
        });
    }

    /**
     * The shape is highlighted on ACTION_DOWN and cleared 500 ms after ACTION_UP or ACTION_CANCEL.
     */
    private void setTouchListener(final View child) {
        child.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    updateShapeHighLight(v, true);
                } else if ((event.getAction() == MotionEvent.ACTION_CANCEL)
                        || (event.getAction() == MotionEvent.ACTION_UP)) {
                    // Keep selected for 500ms after finger up
                    postDelayed(new Runnable() {
                        public void run() {
                            updateShapeHighLight(v, false);
                        }
                    }, 500);
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs.
                return false;
            }
        });
    }
    
    /**
     * Shapes are found by matching their name to v.toString(), as set in createShadowedViewShape.
     * Every matching child is updated, not just the first.
     */
    void updateShapeHighLight(View v, boolean showHighLight) {
        int numShapes = mCellGroup.getNumChildren();
        for (int i = 0; i < numShapes; i++) {
            final Node child = mCellGroup.getChild(i);
            if ((child instanceof HSShadowedViewShape) && v.toString().equals(child.getName())) {
                updateHighLight((HSShadowedViewShape)child, showHighLight);
            }
        }
    }

    /**
     * The change goes through the shared highlight behavior rather than being applied to the node
     * directly.
     */
    public void updateHighLight(HSShadowedViewShape node, boolean showHighLight) {
        WorkspaceGraph3DHelper.getInstance().getHighlightBehavior()
            .changeHighlight(node, showHighLight);
    }

    public void removeViewShapes() {
        WorkspaceGraph3DHelper helper;
        // Does nothing before initParams3d has created the group, and otherwise asks the
        // update-graph behavior to remove all of the group's children.
        if (mCellGroup != null && (helper = WorkspaceGraph3DHelper.getInstance()) != null) {
            helper.getUpdateGraphBehavior().removeChildren(mCellGroup);
        }
    }

    /**
     * Removes the wrapper through super, which skips the overridden removeView. The shape and its
     * links stay in the graph, and reparentViewAndShape relies on that.
     */
    public void remove2dView(View child) {
        super.removeView((View)child.getParent());
    }

    /**
     * Clears the node's 2D-view and position properties, destroys the node at once when it still
     * has a parent, and then removes the wrapper. The child must be attached, because its params
     * are read from the wrapper.
     */
    public void remove2dViewAndViewShape(View child) {
        if (child != null) {
            LayoutParams lp = (LayoutParams)get2dLayoutParams(child);
            Node childNode = lp.shape;

            if (null != childNode) {
                set2dView(childNode, null);
                childNode.setUserProperty("PROP_PANEL_POS", null);

                if (childNode.getParent() != null) {
                    // We should destroy this child
                    final Node node = childNode;
                    Log.d(TAG, "remove2dViewAndViewShape destroying node:" + node);
                    GraphUtils.removeAndDestroyChild(mWorld, node.getParent(), node);
                }
            }

            super.removeView((View)child.getParent());
        }
    }

    /**
     * Only HSShadowedViewShape children are touched, and each gets the same visibility.
     */
    public void setShadowsVisible(boolean isVisible) {
        int numShapes = mCellGroup.getNumChildren();
        for (int i = 0; i < numShapes; i++) {
            Node childNode = mCellGroup.getChild(i);
            if (childNode instanceof HSShadowedViewShape) {
                ((HSShadowedViewShape)childNode).setShadowVisible(mWorld, isVisible);
            }
        }
    }

    @Override
    public void removeView(View child) {
        // The node is taken from the view's tag when that tag is a Node; otherwise it is the first
        // Group child of mCellGroup whose name equals child.toString().
        Object tag = child.getTag();
        Node childNode = null;
        if (tag instanceof Node) {
            childNode = (Node)tag;
        }
        if (childNode == null) {
            int numNodes = mCellGroup.getNumChildren();

            for (int i = 0; i < numNodes; i++) {
                childNode = mCellGroup.getChild(i);
                if ((childNode instanceof Group) && child.toString().equals(childNode.getName())) {
                    break;
                }
                // Resetting to null on each miss ensures that a search with no match ends with no
                // node.
                childNode = null;
            }
        }
        if (childNode != null) {
            // The links are cleared right away, so lookups on the node return null even before the
            // queued removal runs.
            set2dView(childNode, null);
            childNode.setUserProperty("PROP_PANEL_POS", null);

            if (childNode.getParent() != null) {
                // We should destroy this child
                final Node node = childNode;
                // Detaching and destroying are queued as a one-shot world behavior. The parent is
                // read again inside commit, so the detach is skipped if the node has no parent by
                // then, and the node is destroyed either way.
                mWorld.addBehavior(new GraphUtils.OneShotBehavior() {
                    public void commit(ArmingCondition condition) {
                        Group parent = node.getParent();
                        if (node.getParent() != null) {
                            parent.removeChild(node);
                        }
                        node.destroy();
                    }
                });
            }
        }
        super.removeView(child);
    }

    /**
     * Moves an item from oldPanel to this panel. The wrapper leaves the old panel through
     * remove2dView, which keeps the shape, before it is added here, because a view can have only
     * one parent. The node itself is moved into this panel's cell group on the next world commit.
     */
    public void reparentViewAndShape(View childView, WorkspacePanelView oldPanel) {
        // Add the offscreen view to the new panel
        final View view = (View)childView.getParent();
        oldPanel.remove2dView(childView);
        super.addView(view);

        // The params are read after the move, from the same wrapper, so lp.shape is still the
        // item's existing shape.
        LayoutParams lp = get2dLayoutParams(childView);
        Node childNode = lp.shape;

        final  Node node = childNode;
        final Group newGroup = mCellGroup;
        // Reparent the viewShape to the new panel as well
        mWorld.addBehavior(new GraphUtils.OneShotBehavior() {
            public void commit(ArmingCondition condition) {
                node.reparentTo(newGroup);
            }
        });
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        if (child != null) {
            // The child's drawing rect in its own coordinates is requested on screen, so the
            // parents can bring the focused item into view.
            Rect r = new Rect();
            child.getDrawingRect(r);
            requestRectangleOnScreen(r);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The panel index is refreshed on every attach; the parent must be a ViewGroup.
        mCellInfo.screen = ((ViewGroup)getParent()).indexOfChild(this);
    }

    /**
     * Context-menu info about a cell. Each panel keeps one instance (mCellInfo) and every
     * setCellInfo overload overwrites it, so a reference returned earlier changes when another
     * lookup runs.
     */
    public static final class CellInfo implements ContextMenu.ContextMenuInfo {

        /**
         * Target cell.
         */
        public View cell;

        /**
         * X coordinate of the cell being requested.
         */
        public int cellX;

        /**
         * Y coordinate of the cell being requested.
         */
        public int cellY;
        /**
         * Number of cells spanned horizontally and vertically.
         */
        public int spanX;
        public int spanY;

        /**
         * Indicates whether the cell info refers to a valid target.
         */
        public boolean valid;

        /**
         * Index of this panel within its parent
         */
        public int screen;

        @Override
        public String toString() {
            return "Cell[view=" + (cell == null ? "null" : cell.getClass()) + ", x=" + cellX
                   + ", y=" + cellY + ", spanX=" + spanX + ", spanY=" + spanY + "]";
        }
    }

    /**
     * A null child resets the shared info to cell (-1,-1), span 0 and invalid, and returns null.
     * Otherwise it copies cell and span from the child's wrapper params, marks the info valid and
     * returns the shared instance.
     */
    public CellInfo setCellInfo(View child) {
        CellInfo retVal = null;
        if (child == null) {
            mCellInfo.cell = null;
            mCellInfo.cellX = -1;
            mCellInfo.cellY = -1;
            mCellInfo.spanX = 0;
            mCellInfo.spanY = 0;
            mCellInfo.valid = false;
        } else {
            final LayoutParams lp = get2dLayoutParams(child);
            mCellInfo.cell = child;
            mCellInfo.cellX = lp.cellX;
            mCellInfo.cellY = lp.cellY;
            mCellInfo.spanX = lp.cellHSpan;
            mCellInfo.spanY = lp.cellVSpan;
            mCellInfo.valid = true;
            retVal = mCellInfo;
        }
        return retVal;
    }

    /**
     * Walks up from the hit shape to the nearest HSShadowedViewShape ancestor. A null hit or no
     * such ancestor clears the info without changing mLastDownOnOccupiedCell. An ancestor without
     * a 2D-view link is logged and clears the info, but still sets the flag to true.
     */
    public void setCellInfo(Shape3D hitshape) {
        if (hitshape == null) {
            setCellInfo((View)null);
        } else {
            Node child = hitshape.getParent();
            while(!(child instanceof HSShadowedViewShape) && (child != null))
                child = child.getParent();

            if (child == null) {
                setCellInfo((View)null);
            } else {
                View child2dView = get2dView(child);
                if (child2dView == null) {
                    Logger.e(TAG, "setCellInfo Unexpected error hitshape is not a valid shape! ", child," name=",child.getName());
                    setCellInfo((View)null);
                    mLastDownOnOccupiedCell = true;
                } else {
                    setCellInfo(child2dView);
                    mLastDownOnOccupiedCell = true;
                }
            }
        }
    }

    /**
     * Maps a pixel point to a 1x1 cell and marks it valid only when it is in range and free. The
     * occupancy grid is rebuilt from every child on each call, and the cell field is always null
     * here.
     */
    public void setCellInfo(float x, float y) {
        final CellInfo cellInfo = mCellInfo;
        final int[] result = mCellXY;
        // pointToCellExact clamps its result into the grid, so the range checks below can fail
        // only when a count is zero.
        getDimensions().pointToCellExact((int)x, (int)y, result);
        final int countX = getCountX();
        final int countY = getCountY();
        final boolean[][] occupied = getOccupied();
        findOccupiedCells(countX, countY, occupied, null);
        cellInfo.cell = null;
        cellInfo.cellX = result[0];
        cellInfo.cellY = result[1];
        cellInfo.spanX = 1;
        cellInfo.spanY = 1;

        // With a 4x4 grid where an item covers (1,2), a point that maps to (1,2) gives valid =
        // false and a point that maps to (0,0) gives true.
        cellInfo.valid = result[0] >= 0 && result[1] >= 0 && result[0] < countX
        && result[1] < countY && !occupied[result[0]][result[1]];
        mLastDownOnOccupiedCell = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Skim off all touch events. We want the drag event controller to receive
        // the event stream sans this view.

        return true;
    }

    @Override
    public CellInfo getTag() {
        // The constructor stores a CellInfo as the tag, and this cast depends on that.
        return (CellInfo)super.getTag();
    }

    public final PanelDimensions getDimensions() {
        // The parent must be a WorkspaceView, because the grid geometry is owned there.
        return ((WorkspaceView)getParent()).getPanelDimensions();
    }

    public PanelDimensions getDimensions(PanelDimensions retVal) {
        // Copies the current dimensions into retVal and returns it.
        return getDimensions().getDimensions(retVal);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Generate an id for each view, this assumes we have at most 256x256 cells
        // per workspace screen
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);

            LayoutParams lp = (LayoutParams)child.getLayoutParams();
            // The params are recomputed from the current dimensions on every measure pass, so
            // orientation or size changes reach each child.
            setupLayoutParams(lp);

            // After a drop the id is rebuilt from the new cell with the same packing as addView,
            // once, and then the flag is cleared.
            if (lp.regenerateId) {
                child.setId(((getId() & 0xFF) << 16) | ((lp.cellX & 0xFF) << 8)
                        | (lp.cellY & 0xFF));
                lp.regenerateId = false;
            }

            // Each child is measured to exactly the width and height that setup computed.
            final int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(lp.width,
                    MeasureSpec.EXACTLY);
            final int childheightMeasureSpec = MeasureSpec.makeMeasureSpec(lp.height,
                    MeasureSpec.EXACTLY);

            child.measure(childWidthMeasureSpec, childheightMeasureSpec);
        }
        // The panel's own size always comes from the dimensions, whatever the incoming measure
        // specs are.
        setMeasuredDimension(getDimensions().getWidth(), getDimensions().getHeight());
    }

    Animation getTransitionAnimation(int fromX, int fromY, int toX, int toY) {
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setInterpolator(new AccelerateInterpolator());

        // The X and Y start offsets are from minus to, and both end at 0 relative to the view.
        // Moving from (100,50) to (40,20) starts the view shifted by (60,30) and slides it back to
        // its laid-out place.
        TranslateAnimation trans = new TranslateAnimation(Animation.ABSOLUTE, fromX - toX,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.ABSOLUTE, fromY - toY,
                Animation.RELATIVE_TO_SELF, 0f);
        animationSet.addAnimation(trans);
        animationSet.setDuration(TRANSITION_ANIMATION_DURATION);
        return animationSet;
    }

    /**
     * For workspace transition animation
     * 
     * @param moveToLeft whether the panel moves off to the left
     */
    Animation getOffscreenTransitionAnimation(final boolean moveToLeft) {
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setInterpolator(new AccelerateInterpolator());

        // X slides from 0 to -500 when moveToLeft is true and to +500 otherwise; Y goes from 0 to
        // 1.
        TranslateAnimation trans = new TranslateAnimation(Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, moveToLeft ? -500 : 500, Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 1);
        animationSet.addAnimation(trans);
        animationSet.setDuration(TRANSITION_ANIMATION_DURATION);
        return animationSet;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                final LayoutParams lp = (LayoutParams)child.getLayoutParams();

                // Children are placed at the pixel position and size that setup stored in the
                // params; GONE children are skipped.
                int childLeft = lp.x;
                int childTop = lp.y;
                child.layout(childLeft, childTop, childLeft + lp.width, childTop + lp.height);

                // A drop sends one wallpaper COMMAND_DROP at the child's center in screen
                // coordinates. Clearing the flag first keeps later layouts from sending it again.
                if (lp.dropped) {
                    lp.dropped = false;

                    final int[] cellXY = mCellXY;
                    getLocationOnScreen(cellXY);
                    mWallpaperManager.sendWallpaperCommand(getWindowToken(),
                            WallpaperManager.COMMAND_DROP,
                            cellXY[0] + childLeft + lp.width / 2,
                            cellXY[1] + childTop + lp.height / 2, 0, null);
                }
            }
        }
    }

    @Override
    protected void setChildrenDrawingCacheEnabled(boolean enabled) {
        final int count = getChildCount();
        // Every child also gets a low-quality drawing cache rebuilt, whether enabled is true or
        // false.
        for (int i = 0; i < count; i++) {
            final View view = getChildAt(i);
            view.setDrawingCacheEnabled(enabled);
            // Update the drawing caches(for small icons)
            view.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_LOW);
            view.buildDrawingCache(true);
        }
    }

    @Override
    public void setChildrenDrawnWithCacheEnabled(boolean enabled) {
        super.setChildrenDrawnWithCacheEnabled(enabled);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // We don't call super.dispatchSaveInstanceState, so we can make sure that none of our
        // children get their state saved; we handle that as part of the workspace state.
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        // We don't call super.dispatchRestoreInstanceState, so we can make sure that none of our
        // children get restored; we handle that as part of the workspace state.
    }

    /**
     * A LayoutParams for the 2D view And the shadowed viewshape object that gets projected into 3D
     */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {

        /**
         * The x and y indices indicating where the top left corner of the cell will be placed.
         */
        public int cellX;
        public int cellY;

        /**
         * The number of cells that span horizontally and vertically.
         */
        public int cellHSpan;
        public int cellVSpan;

        /**
         * Indicates that this item needs to be given a new id.
         */
        boolean regenerateId;

        /**
         * The shape corresponding to this item in the 3d world
         */
        public HSShadowedViewShape shape;

        /**
         * Indicates whether this view that has been dropped need to be updated wallpaper wise.
         */
        public boolean dropped;

        /**
         * parameters for positioning this object onscreen
         */
        public int x, y;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            // Spans default to one cell; cellX and cellY default to 0.
            cellHSpan = 1;
            cellVSpan = 1;
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            cellHSpan = 1;
            cellVSpan = 1;
        }

        public LayoutParams(int cellX, int cellY, int cellHSpan, int cellVSpan) {
            // MATCH_PARENT is only a starting value, because setup later overwrites width and
            // height with pixel sizes.
            super(MATCH_PARENT, MATCH_PARENT);
            this.cellX = cellX;
            this.cellY = cellY;
            this.cellHSpan = cellHSpan;
            this.cellVSpan = cellVSpan;
        }

        /**
         * setup the internals for the positioning based upon the input actual size for each cell
         * 
         * @param cellWidth
         * @param cellHeight
         */
        public void setup(int cellWidth, int cellHeight, int widthGap, int heightGap,
                int hStartPadding, int vStartPadding) {
            // The pixel size and origin of the span come from the cell grid minus the margins.
            final int myCellHSpan = cellHSpan;
            final int myCellVSpan = cellVSpan;
            final int myCellX = cellX;
            final int myCellY = cellY;
            // With cellWidth 80, widthGap 10 and a span of 2, width is 2*80 + 1*10 = 170, less the
            // left and right margins.
            width = myCellHSpan * cellWidth + ((myCellHSpan - 1) * widthGap) - leftMargin
                    - rightMargin;
            height = myCellVSpan * cellHeight + ((myCellVSpan - 1) * heightGap) - topMargin
                    - bottomMargin;
            // cellX 1 with hStartPadding 5 and no margin gives x = 90*1 + 5 = 95; the left margin
            // moves the origin right as the width shrinks.
            x = (cellWidth + widthGap) * myCellX + hStartPadding + leftMargin;
            y = (cellHeight + heightGap) * myCellY + vStartPadding + topMargin;
        }
    }

    /**
     * Holds the grid geometry in pixels in orientation-neutral form: cell counts and paddings are
     * stored per long and short axis and mapped to X and Y through isPortrait. It turns cells into
     * pixel rects and 3D offsets and back.
     */
    public static class PanelDimensions {
        /**
         * Display size used only by isPortrait as a fallback while this instance has no width or
         * height.
         */
        public static int DISPLAY_HEIGHT = 0;
        public static int DISPLAY_WIDTH = 0;

        public int mWidth = 0;
        public int mHeight = 0;
        public int mWidthGap = 0;
        public int mHeightGap = 0;
        public int mCellWidth = 0;
        public int mCellHeight = 0;
        public int mLongAxisStartPadding = 0;
        public int mLongAxisEndPadding = 0;
        public int mShortAxisStartPadding = 0;
        public int mShortAxisEndPadding = 0;
        public int mShortAxisCells = 0;
        public int mLongAxisCells = 0;
        public boolean mIsQVGA = false;
        public int mActualCellWidth = 0;
        public int mActualCellHeight = 0;
        public float mOffsetX = 0;
        public float mOffsetY = 0;

        public PanelDimensions() {}

        public PanelDimensions(Context context, AttributeSet attrs, int defStyle, View view) {
            // The Workspace styled attributes are read and the array is recycled right after init.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Workspace, defStyle, 0);
            init(a, view, Utilities.isQVGA(context));
            a.recycle();
        }

        /**
         * The caller keeps ownership of the TypedArray here; it is not recycled.
         */
        public PanelDimensions(Context context, TypedArray a, View view) {
            init(a, view, Utilities.isQVGA(context));
        }
        public PanelDimensions(PanelDimensions dim) {
            // Copying goes through getDimensions, which fills this new instance field by field.
            dim.getDimensions(this); // copy the other dimensions into this one
        }

        private void init(TypedArray a, View view, boolean isQVGA) {
            // Attributes are read by position; each size defaults to 10 pixels and each cell count
            // to 4.
            mCellWidth = a.getDimensionPixelSize(2, 10);
            mCellHeight = a.getDimensionPixelSize(3, 10);

            mLongAxisStartPadding =
                    a.getDimensionPixelSize(4, 10);
            mLongAxisEndPadding =
                    a.getDimensionPixelSize(5, 10);
            mShortAxisStartPadding =
                    a.getDimensionPixelSize(6, 10);
            mShortAxisEndPadding =
                    a.getDimensionPixelSize(7, 10);

            mShortAxisCells = a.getInt(8, 4);
            mLongAxisCells = a.getInt(9, 4);

            Resources res = view.getResources();
            mActualCellWidth = res.getDimensionPixelSize(R.dimen.workspace_cell_width);
            mActualCellHeight = res.getDimensionPixelSize(R.dimen.workspace_cell_height);
            mIsQVGA = isQVGA;
            // The size comes from the view's current width and height, which are 0 before its
            // first layout; isPortrait then falls back to the display size.
            setSize(view.getWidth(), view.getHeight());

        }
        // without a size yet, falls back to the display size, and to portrait if that is unknown
        public boolean isPortrait() {
            boolean port;
            // The display fallback applies only when both width and height are 0. Portrait is
            // assumed when the display size is also unknown; a square size counts as landscape.
            if(mHeight == 0 && mWidth == 0){
                if (DISPLAY_HEIGHT == 0 || DISPLAY_WIDTH == 0) {
                    port = true;
                } else {
                    port = DISPLAY_HEIGHT > DISPLAY_WIDTH;
                }
            } else {
                port = mHeight > mWidth;
            }
            return port;
        }

        /**
         * Stores the size and spreads the leftover space evenly between cells on each axis.
         * Portrait example: height 800, long paddings 20 and 20, cell height 100 and 4 long cells
         * give (800 - 40 - 400) / 3 = 120. Width 480, short paddings 10 and 10, cell width 100 and
         * 4 short cells give 60 / 3 = 20.
         */
        public void setSize(int widthSpecSize, int heightSpecSize) {
            mHeight = heightSpecSize;
            mWidth = widthSpecSize;
            final int shortAxisCellCountX = mShortAxisCells - 1;
            final int longAxisCellCountX = mLongAxisCells - 1;
            if(isPortrait()) {
                int numWidthGaps = shortAxisCellCountX;
                int numHeightGaps = longAxisCellCountX;
                int totalHeightGap = heightSpecSize - mLongAxisStartPadding - mLongAxisEndPadding
                        - (mCellHeight * mLongAxisCells);
                // Integer division drops any remainder, so leftover pixels are not used.
                mHeightGap = (totalHeightGap / numHeightGaps);

                int totalWidthGap = widthSpecSize - mShortAxisStartPadding - mShortAxisEndPadding
                        - (mCellWidth * mShortAxisCells);
                // A single short-axis cell has no gaps, so the gap is set to 0.
                if (numWidthGaps > 0) {
                    mWidthGap = (totalWidthGap / numWidthGaps);
                } else {
                    mWidthGap = 0;
                }
            } else {
                // In landscape the long axis runs along X, so the long-axis paddings and cell
                // count set the width gap.
                int totalWidthGap = widthSpecSize - mLongAxisStartPadding - mLongAxisEndPadding
                        - (mCellWidth * mLongAxisCells);
                mWidthGap = (totalWidthGap / longAxisCellCountX);

                int totalHeightGap = heightSpecSize - mShortAxisStartPadding - mShortAxisEndPadding
                        - (mCellHeight * mShortAxisCells);
                if (shortAxisCellCountX > 0) {
                    mHeightGap = (totalHeightGap / shortAxisCellCountX);
                } else {
                    mHeightGap = 0;
                }
            }
        }

        public PanelDimensions getDimensions(PanelDimensions retVal) {
            // Copies every field except the static display size into retVal and returns it for
            // chaining.
            retVal.mCellHeight = mCellHeight;
            retVal.mCellWidth = mCellWidth;
            retVal.mLongAxisStartPadding = mLongAxisStartPadding;
            retVal.mLongAxisEndPadding = mLongAxisEndPadding;
            retVal.mLongAxisCells = mLongAxisCells;
            retVal.mShortAxisStartPadding = mShortAxisStartPadding;
            retVal.mShortAxisEndPadding = mShortAxisEndPadding;
            retVal.mShortAxisCells = mShortAxisCells;
            retVal.mIsQVGA = mIsQVGA;
            retVal.mActualCellHeight = mActualCellHeight;
            retVal.mActualCellWidth = mActualCellWidth;
            retVal.mOffsetX = mOffsetX;
            retVal.mOffsetY = mOffsetY;
            retVal.mWidth = mWidth;
            retVal.mHeight = mHeight;
            retVal.mWidthGap = mWidthGap;
            retVal.mHeightGap = mHeightGap;
            return retVal;
        }

        /**
         * The X and Y offsets become the parent world position of every item in
         * getPanelChildPosition.
         */
        public void setYOffset(float mYOffset){
            mOffsetY = mYOffset;
        }
        public float getYOffset(){
            return mOffsetY;
        }

        public void setXOffset(float mXOffset){
            mOffsetX = mXOffset;
        }
        public float getXOffset(){
            return mOffsetX;
        }
        /**
         * Offset of the grid center caused by uneven start and end padding
         */
        public float calcGridXOffset() {
            // The subtraction and halving are integer operations before the result becomes a
            // float: right 15 and left 10 give 2, not 2.5.
            return (getRightPadding() - getLeftPadding()) / 2;
        }

        public float calcGridYOffset() {
            // Here start minus end is halved (top minus bottom), which is the reverse of the X
            // version.
            return (getTopPadding() - getBottomPadding()) / 2;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public int getCountX() {
            // The short axis runs along X in portrait and the long axis in landscape; getCountY is
            // the reverse.
            return isPortrait() ? mShortAxisCells : mLongAxisCells;
        }

        public int getCountY() {
            return isPortrait() ? mLongAxisCells : mShortAxisCells;
        }

        public int getCellWidth() {
            return mCellWidth;
        }

        public int getCellHeight() {
            return mCellHeight;
        }

        public int getWidthGap() {
            return mWidthGap;
        }

        public int getHeightGap() {
            return mHeightGap;
        }

        int getLeftPadding() {
            // The four padding getters map the start and end paddings of each axis to screen sides
            // by orientation.
            return isPortrait() ? mShortAxisStartPadding : mLongAxisStartPadding;
        }

        int getTopPadding() {
            return isPortrait() ? mLongAxisStartPadding : mShortAxisStartPadding;
        }

        int getRightPadding() {
            return isPortrait() ? mShortAxisEndPadding : mLongAxisEndPadding;
        }

        int getBottomPadding() {
            return isPortrait() ? mLongAxisEndPadding : mShortAxisEndPadding;
        }

        /**
         * Calculates and returns the x translation offset for the supplied variables
         */
        public float calcX3d(int cellX, int cellHSpan) {
            // X is measured from the panel center to the span center, and paddings are left out.
            // Width 480, cell 100, gap 20, span 1: xoff = 240 - 50 = 190, so cell 0 gives -190 and
            // cell 3 gives 360 - 190 = 170.
            final float xoff = getWidth()/2 - calcCellWidth(cellHSpan)/2;
            float x = calcCellLeft(cellX) - xoff;
            return x;
        }

        public float calcY3d(int cellY, int cellVSpan) {
            // Y is flipped so later rows get lower values. Height 800, cell 100, gap 120, span 1:
            // yoff = 400 - 50 = 350, so row 0 gives 350 and row 1 gives 350 - 220 = 130.
            final float yoff = getHeight()/2 - calcCellHeight(cellVSpan)/2;
            float y = yoff - calcCellTop(cellY);
            return y;
        }

        /**
         * returns the pixel offset for a given cell in either x or y
         * 
         * @param cellX the cell index in x
         */
        public int calcCellLeft(int cellX) {
            // This offset starts at the first cell and does not include the start padding.
            return (mCellWidth + mWidthGap) * cellX;
        }

        public int calcCellTop(int cellY) {
            return (mCellHeight + mHeightGap) * cellY;
        }

        public int calcCellWidth(int cellHSpan) {
            // A span of n cells covers n cells and the n - 1 gaps between them: span 2 with cell
            // 100 and gap 20 gives 220.
            return (cellHSpan * mCellWidth) + ((cellHSpan - 1) * mWidthGap);  
        }

        public int calcCellHeight(int cellVSpan) {
            return (cellVSpan * mCellHeight) + ((cellVSpan - 1) * mHeightGap);
        }

        /**
         * Given a point, return the cell that strictly encloses that point
         * 
         * @param x X coordinate of the point
         * @param y Y coordinate of the point
         * @param result Array of 2 ints to hold the x and y coordinate of the cell
         */
        public void pointToCellExact(int x, int y, int[] result) {
            // The start padding is removed, the result is divided by the cell pitch, and both
            // indices are clamped into the grid. x 250, padding 10, cell 100 and gap 20 give 240 /
            // 120 = 2; a point past the last column gives the last column.
            final boolean portrait = isPortrait();
            final int hStartPadding = portrait ? mShortAxisStartPadding : mLongAxisStartPadding;
            final int vStartPadding = portrait ? mLongAxisStartPadding : mShortAxisStartPadding;

            result[0] = (x - hStartPadding) / (mCellWidth + mWidthGap);
            result[1] = (y - vStartPadding) / (mCellHeight + mHeightGap);

            final int horizontalCellCount = portrait ? mShortAxisCells : mLongAxisCells;
            final int verticalCellCount = portrait ? mLongAxisCells : mShortAxisCells;

            if (result[0] < 0)
                result[0] = 0;
            if (result[0] >= horizontalCellCount)
                result[0] = horizontalCellCount - 1;
            if (result[1] < 0)
                result[1] = 0;
            if (result[1] >= verticalCellCount)
                result[1] = verticalCellCount - 1;
        }

        void pointToCellRounded(int x, int y, int[] result) {
            // Shifting by half a cell makes a point treated as a top-left corner snap to the
            // nearest cell. With padding 10, cell 100 and gap 20, x = 80 becomes 130 and maps to
            // column 1, while x = 50 stays in column 0.
            pointToCellExact(x + (mCellWidth / 2), y + (mCellHeight / 2), result);
        }

        /**
         * The reverse of pointToCellExact: it returns the top-left pixel of a cell, start padding
         * included. Column 2 with padding 10, cell 100 and gap 20 gives 250.
         */
        public void cellToPoint(int cellX, int cellY, int[] result) {
            final boolean portrait = isPortrait();
            final int hStartPadding = portrait ? mShortAxisStartPadding : mLongAxisStartPadding;
            final int vStartPadding = portrait ? mLongAxisStartPadding : mShortAxisStartPadding;
            result[0] = cellX * (mCellWidth + mWidthGap) + hStartPadding;
            result[1] = cellY * (mCellHeight + mHeightGap) + vStartPadding;
        }

        /**
         * Fills dragRect with the pixel bounds of the span, using the same origin as cellToPoint
         * and the same size as calcCellWidth and calcCellHeight.
         */
        public void cellToRect(int cellX, int cellY, int cellHSpan, int cellVSpan, Rect dragRect) {
            final boolean portrait = isPortrait();

            final int cellWidth = mCellWidth;
            final int cellHeight = mCellHeight;
            final int widthGap = mWidthGap;
            final int heightGap = mHeightGap;

            final int hStartPadding = portrait ? mShortAxisStartPadding : mLongAxisStartPadding;
            final int vStartPadding = portrait ? mLongAxisStartPadding : mShortAxisStartPadding;

            final int width = cellHSpan * cellWidth + ((cellHSpan - 1) * widthGap);
            final int height = cellVSpan * cellHeight + ((cellVSpan - 1) * heightGap);

            final int x = hStartPadding + cellX * (cellWidth + widthGap);
            final int y = vStartPadding + cellY * (cellHeight + heightGap);

            dragRect.set(x, y, x + width, y + height);
        }

        public int[] rectToCell(int width, int height) {
            // Always assume we're working with the smallest span to make sure we
            // reserve enough space in both orientations.
            final int actualWidth = mActualCellWidth;
            final int actualHeight = mActualCellHeight;
            // Both spans are divided by the smaller real cell side, so the same span works in both
            // orientations.
            int smallerSize = Math.min(actualWidth, actualHeight);
            if (mIsQVGA)
                //Ugly hack to account that for QVGA we don't have gaps between cells and 
                //because of that we might take up extra cellspan when it's not needed
                smallerSize += 3;

            // Always round up to next largest cell
            int spanX = (width + smallerSize - 1) / smallerSize;
            int spanY = (height + smallerSize - 1) / smallerSize;
            spanX = Math.max(1, Math.min(getCountX(), spanX));
            spanY = Math.max(1, Math.min(getCountY(), spanY));

            return new int[] {
                spanX, spanY
            };
        }

        @Override
        public String toString() {
            // Reports the offsets, size, cell size, gaps, counts and paddings already mapped to
            // the current orientation.
            StringBuffer buf = new StringBuffer();
            buf.append("xyOffset=(");
            buf.append(mOffsetX);
            buf.append(",");
            buf.append(mOffsetY);
            buf.append(") mWidth=");
            buf.append(mWidth);
            buf.append(" mHeight=");
            buf.append(mHeight);
            buf.append(" mCellWidth=");
            buf.append(mCellWidth);
            buf.append(" mCellHeight=");
            buf.append(mCellHeight);
            buf.append(" mWidthGap=");
            buf.append(mWidthGap);
            buf.append(" mHeightGap=");
            buf.append(mHeightGap);
            buf.append(" cellCountxy=(");
            buf.append(getCountX());
            buf.append(",");
            buf.append(getCountY());
            buf.append(")");
            buf.append(" cellStartPadding=(");
            buf.append(getLeftPadding());
            buf.append(",");
            buf.append(getTopPadding());
            buf.append(")");
            buf.append(" cellEndPadding=(");
            buf.append(getRightPadding());
            buf.append(",");
            buf.append(getBottomPadding());
            buf.append(")");
            return buf.toString();        }
    }

    /**
     * An ItemPosition whose translation and scale getters are re-exposed under panel-specific
     * names; the fields are filled by getPanelChildPosition.
     */
    public static class PanelPosition extends ItemPosition {
        public PanelPosition() {}

        public PanelPosition(PanelPosition other) {
            super(other);
        }
        
        public Vector3f getPanelTranslation(Vector3f translation) {
            return super.getTranslation(translation);
        }
        
        public Vector3f getPanelTranslation() {
            return super.getTranslation();
        }
        
        public float getPanelScale() {
            return super.getScale();
        }

        /**
         * Calculate a shadow scale from the panel position values.
         */
        public float getShadowScale() {
            // The shadow scale is (mZ + mParentWorldZ + 50) divided by mZ, taken from this
            // position's own z and its parent's z.
            return  ((mZ+mParentWorldZ - -50f) / mZ);
        }
    }

    /**
     * Moves the item to a new cell. It sets regenerateId and dropped so the next measure gives it
     * a new id and the next layout sends the wallpaper drop, and it replaces the node's stored
     * PanelPosition with one for the new cell.
     */
    public void onDropChild(View child, int cellX, int cellY) {
        if (child != null) {
            LayoutParams lp = get2dLayoutParams(child);
            lp.cellX = cellX;
            lp.cellY = cellY;
            lp.regenerateId = true;
            lp.dropped = true;

            child.requestLayout();
            invalidate();

            Node childNode = lp.shape;
            if (childNode != null) {
                // This call also advances mDepthIndex, as in createShadowedViewShape.
                PanelPosition panelPosition = getPanelChildPosition(lp, child);
                childNode.setUserProperty("PROP_PANEL_POS", panelPosition);
            }
        }
    }
    
    void onDragOverChild(View child, int cellX, int cellY) {
        int[] pos = mCellXY;
        // The two coordinates are passed to pointToCellRounded as pixels and snapped to a cell
        // before the rect is built.
        getDimensions().pointToCellRounded(cellX, cellY, pos);
        LayoutParams lp = get2dLayoutParams(child);
        getDimensions().cellToRect(pos[0], pos[1], lp.cellHSpan, lp.cellVSpan, mDragRect);
        // Only the area of the hovered span is redrawn.
        invalidate(mDragRect);
    }

    /**
     * Clears the first xCount by yCount flags, then marks every cell covered by each item. Folder
     * views and ignoreView are skipped, and spans are clipped to the counts. An item at (1,2) with
     * span 2x1 marks (1,2) and (2,2).
     */
    public void findOccupiedCells(int xCount, int yCount, boolean[][] occupied, View ignoreView) {
        for (int x = 0; x < xCount; x++) {
            for (int y = 0; y < yCount; y++) {
                occupied[x][y] = false;
            }
        }

        View child2d = null;
        LayoutParams lp = null;
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            child2d = get2dChildAt(i);
            // Children whose wrapper holds no item view are skipped, because get2dChildAt returns
            // null for them.
            if (child2d != null && !(child2d instanceof Folder) && !(child2d.equals(ignoreView))) {
                lp = get2dLayoutParams(child2d);
                for (int x = lp.cellX;  x < (lp.cellX + lp.cellHSpan) && x < xCount;  x++) {
                    for (int y = lp.cellY; y < (lp.cellY + lp.cellVSpan) && y < yCount; y++) {
                        occupied[x][y] = true;
                    }
                }
            }
        }
    }

    /**
     * Builds params for a cell position and span; the pixel fields stay unset until
     * setupLayoutParams runs.
     */
    public LayoutParams generateLayoutParams(int cellX, int cellY, int cellHSpan, int cellVSpan) {
        return new LayoutParams(cellX, cellY, cellHSpan, cellVSpan);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Returning false makes ViewGroup convert the params through
        // generateLayoutParams(ViewGroup.LayoutParams), which resets the spans to 1.
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    public void setupLayoutParams(LayoutParams lp){
        PanelDimensions dims = getDimensions();
        // The same cell sizes and gaps are used in both orientations; only the start paddings swap
        // between the long and short axes.
        if(dims.isPortrait()){
            lp.setup(dims.mCellWidth, dims.mCellHeight, dims.mWidthGap, 
                    dims.mHeightGap, dims.mShortAxisStartPadding, dims.mLongAxisStartPadding);
        } else {
            lp.setup(dims.mCellWidth, dims.mCellHeight, dims.mWidthGap, 
                    dims.mHeightGap, dims.mLongAxisStartPadding, dims.mShortAxisStartPadding);
        }
    }

    public boolean lastDownOnOccupiedCell() {
        return mLastDownOnOccupiedCell;
    }

    /**
     * Runs a synchronous one-shot behavior on the world so the graph can be read in step with it.
     * It walks each subtree under mCellGroup and records the camera-projected 2D rect of every
     * ViewShape or WidgetDecompViewShape node, keyed by node.
     */
    private HashMap<Node, RectF> collectShapesLocation() {

        Logger.i(TAG, "collectShapesLocation");
        final HashMap<Node, RectF> result = new HashMap<Node, RectF>();
        GraphUtils.runSynchronousBehavior(mWorld, new GraphUtils.OneShotSynchronousBehavior() {
            public void doCommit(ArmingCondition condition) {
                int childrenCount = mCellGroup.getNumChildren();
                for (int n = 0; n < childrenCount; n++) {
                    Visitor.visit(mCellGroup.getChild(n), new Visitor.VisitorAction() {
                        public void  doAction(Node anode) {
                            RectF rect = new RectF();
                            if(anode instanceof ViewShape) {
                                ViewShape vshape = (ViewShape) anode;
                                GraphUtils.getRect2D(mCamera, vshape, rect);
                                result.put(anode, rect);
                            } else if (anode instanceof WidgetDecompViewShape) {
                                WidgetDecompViewShape wvshape = (WidgetDecompViewShape) anode;
                                // Widget-decomp shapes use this class's getRect2D, which combines
                                // the body and sleeve bounds.
                                WorkspacePanelView.getRect2D(mCamera, wvshape, rect);
                                result.put(anode, rect);
                            }
                        }});
                }
            }}, 0);
        return result;
    }

    /**
     * Records each view's absolute position under the hex string of its hash code, and then does
     * the same for its descendants. A wrapper at (100,200) with a child at (10,5) gives (110,205),
     * and that child's own child at (3,4) gives (113,209).
     */
    private static void collectChildHelper(HashMap<String, int[]> viewToLocation, View child, int parentLeft, int parentTop) {
    	//Left and top are relative to the offscreen view parent
        int[] location = new int[] { child.getLeft() + parentLeft, child.getTop() + parentTop };
        viewToLocation.put(Integer.toHexString(child.hashCode()), location);
        if (child instanceof ViewGroup) {
            ViewGroup nGroup = (ViewGroup)child;
            int totalChildren = nGroup.getChildCount();
            for (int i = 0; i < totalChildren; i++) {
                collectChildHelper(viewToLocation, nGroup.getChildAt(i), location[0], location[1]);
            }
        }
    }

    /**
     * Collects the screen locations of all offscreen view children, keyed by the hex hash code
     * of each view, based on the 2D rects of their shapes shifted by the given offset.
     * @param offX x offset added to each shape rect
     * @param offY y offset added to each shape rect
     */
    public HashMap<String, int[]> collectViewPositions(int offX, int offY) {

        HashMap<String, int[]> result = new HashMap<String, int[]>();
        HashMap<Node, RectF> shapePositions = collectShapesLocation();
        int totalChildren = getChildCount();
        for (int n = 0; n < totalChildren; n++)
        {
        	View child = getChildAt(n);
            // Only OffscreenView children have shapes; any other child is ignored.
            if (child instanceof OffscreenView) {
            	LayoutParams param = (LayoutParams) child.getLayoutParams();
            	// The underlying node is the key, because collectShapesLocation keys its rects by
            	// the nodes it visits.
            	Node shape = param.shape.getNode();
            	RectF shapeCoordinates = shapePositions.get(shape);

            	// children without a collected shape rect are skipped
                if(shapeCoordinates != null){
                    // The offset changes the rect held in the local map, which is discarded
                    // afterward.
                    shapeCoordinates.offset(offX, offY);
                    int[] offscreenCoodinates = new int[2];
                    offscreenCoodinates[0] = (int)shapeCoordinates.left;
                    offscreenCoodinates[1] = (int)shapeCoordinates.top;
                    result.put(Integer.toHexString(child.hashCode()), offscreenCoodinates);
                    OffscreenView offscreen = (OffscreenView)child;
                    int total = offscreen.getChildCount();

                    for (int i = 0; i < total; i++) {
                        // Children of the wrapper are placed relative to the projected top-left of
                        // the shape, not to its 2D layout position.
                        collectChildHelper(result, offscreen.getChildAt(i), offscreenCoodinates[0], offscreenCoodinates[1]);
                    }
                }
            }
        }
        return result;
    }
    /**
     * The screen bounds of a widget-decomp shape are the union of its projected body and sleeve
     * rects; the body goes through the shared scratch rect and the sleeve is written straight into
     * outRect.
     */
    public static void getRect2D(Camera currentCamera, WidgetDecompViewShape shape, RectF outRect) {
        Shape3D body = shape.getBodyShape();
        Shape3D sleeve = shape.getSleeveShape();
        GraphUtils.getRect2D(currentCamera, body, shape.getBodyWidth(), shape.getBodyHeight(), sScratchRect);
        GraphUtils.getRect2D(currentCamera, sleeve, shape.getSleeveWidth(), shape.getSleeveHeight(), outRect);
        outRect.union(sScratchRect);
    }
}
