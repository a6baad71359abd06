/*
 * Builds and controls a rectangle of small marker quads drawn at the grid points of a workspace
 * panel. init lays out (cols + 1) × (rows + 1) markers from the panel dimensions, choosing a
 * corner, edge or middle texture for each. All markers share one material, whose alpha an
 * animation behavior drives. setItemsScale and setHighlight hand their changes to behaviors added
 * to the world, so the markers change inside a commit rather than at the call. animateVisibility
 * fades the shared material between its visible and invisible alpha, and calling init again
 * discards the old markers and animation behavior and rebuilds them.
 */
package com.motorola.blur.home;

import com.motorola.blur.home.ui3dv2.MaterialStateToAnimation;
import com.motorola.ui3dv2.ArmingCondition;
import com.motorola.ui3dv2.BlendState;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.MaterialState;
import com.motorola.ui3dv2.RenderManager;
import com.motorola.ui3dv2.Texture2DState;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.android.renderer.Es2BitmapTextureImage;
import com.motorola.ui3dv2.utils.GraphUtils;
import com.motorola.ui3dv2.utils.Look11ShaderState;
import com.motorola.ui3dv2.utils.QuadShape;
import com.motorola.ui3dv2.vecmath.Quaternion;
import com.motorola.ui3dv2.vecmath.Vector3f;

import java.util.ArrayList;

public class WorkspaceGrid3D extends Group {
	@SuppressWarnings("unused")
	private static final String TAG = "Launcher:WorkspcGrid";
	
    HomeActivity mContext;
    World3D mWorld;
    Texture2DState mGridTImage;
    Texture2DState mGridXImage;
    Texture2DState mGridLImage;
    /**
     * Holds the markers in creation order; getGridElement's index formula depends on that order.
     */
    ArrayList<QuadShape> mGridItems;
    MaterialState mGridItemMaterial;
    MaterialStateToAnimation mMaterialAnimation;
    MaterialState mGridItemHighlightMaterial;
    float mScreenWidth;
    float mScreenHeight;
    float mWidth;
    float mHeight;
    int mRows;
    int mCols;
    boolean mLandscape;
    public float mPositionX;
    public float mPositionY;
    boolean mVisible;

    public WorkspaceGrid3D(HomeActivity context, World3D world, WorkspacePanelView.PanelDimensions panelDim,
            float width, float height) {
        super();
        // Every field is reset before init runs; because mMaterialAnimation is still null, init
        // skips removing an old behavior on this first call.
        mContext = null;
        mWorld = null;
        mGridTImage = null;
        mGridXImage = null;
        mGridLImage = null;
        mGridItems = new ArrayList<QuadShape>();
        mGridItemMaterial = null;
        mMaterialAnimation = null;
        mGridItemHighlightMaterial = null;
        mScreenWidth = 0;
        mScreenHeight = 0;
        mWidth = 0;
        mHeight = 0;
        mRows = 0;
        mCols = 0;
        mLandscape = false;
        mPositionX = 0;
        mPositionY = 0;
        mVisible = false;
        setName("WorkspaceGrid3D");
        // mContext is set before init because initShapes uses it to convert the element size from
        // dp to pixels.
        mContext = context;
        init(world, panelDim, width, height);
    }

    void init(World3D world, WorkspacePanelView.PanelDimensions panelDim, float width, float height) {
        // Calling init again lays the grid out anew: the earlier markers and behavior go.
        if (mMaterialAnimation != null) {
            mWorld.removeBehavior(mMaterialAnimation);
        }
        removeAll();
        mGridItems.clear();
        mWorld = world;
        // The three textures are created only on the first init and reused by later calls.
        if (mGridTImage == null) {
            /*
             * this image is used on the edges of the grid
             */
        	mGridTImage = new Texture2DState(new Es2BitmapTextureImage(R.drawable.grid_tsection, HomeConsts.BITMAP_OPTIONS));
        }
        if (mGridLImage == null) {
            /*
             * Corners of the grid
             */
        	mGridLImage = new Texture2DState(new Es2BitmapTextureImage(R.drawable.grid_corner, HomeConsts.BITMAP_OPTIONS));
        }
        if (mGridXImage == null) {
            /*
             * Middle of the grid elements
             */
        	mGridXImage = new Texture2DState(new Es2BitmapTextureImage(R.drawable.grid_intersection, HomeConsts.BITMAP_OPTIONS));
        }
        // mVisible picks the starting alpha, so a rebuild keeps the grid's current shown or hidden
        // state; a new material and animation are made on each init.
        if (mVisible) {
        	mGridItemMaterial = new MaterialState(1.0f, 1.0f, 1.0f, HomeConsts.GRID_ELEMENT_VISIBLE_ALPHA);
        	mMaterialAnimation = new MaterialStateToAnimation(mGridItemMaterial, 1.0f, 1.0f, 1.0f, 1.0f);
        } else {
        	mGridItemMaterial = new MaterialState(1.0f, 1.0f, 1.0f, HomeConsts.GRID_ELEMENT_INVISIBLE_ALPHA);
        	mMaterialAnimation = new MaterialStateToAnimation(mGridItemMaterial, 1.0f, 1.0f, 1.0f, 0.0f);
        }
        mGridItemHighlightMaterial = new MaterialState(1.0f, 1.0f, 1.0f, 1.0f);
        // The new animation is registered with the world here, and the next init removes it
        // through the null-checked branch at its start.
        mWorld.addBehavior(mMaterialAnimation);
        initDimensions(panelDim);
        initShapes(panelDim);
    }

    /*
     * Obtain grid element grid dimensions
     */
    protected void initDimensions(WorkspacePanelView.PanelDimensions panelDim) {
    	// mWidth and mHeight are the panel's width and height plus their gaps, and getWidth and
    	// getHeight return these sums.
    	mCols = panelDim.getCountX();
    	mRows = panelDim.getCountY();
    	mWidth = panelDim.getWidth() + panelDim.getWidthGap();
    	mHeight = panelDim.getHeight() + panelDim.getHeightGap();
    	mPositionX = panelDim.getXOffset();
    	mPositionY = panelDim.getYOffset();
    }

    /*
     * Creates grid items
     */
    protected void initShapes(WorkspacePanelView.PanelDimensions panelDim) {
        // One rotation and one translation object are reused for every element. createGridElement
        // resets the rotation with set before using it, and getGridElementTranslation overwrites x
        // and y on each pass, leaving z at 0.
        Quaternion rotation = new Quaternion(0.0f, 0.0f, 0.0f);
        Vector3f translation = new Vector3f(0.0f, 0.0f, 0.0f);
    	float gridElementSize = Utilities.getPixelsForDP(mContext, HomeConsts.GRID_ELEMENT_SIZE_DP);

    	/*
    	 * To make the grid a Rectangle we need (cols + 1) * (rows + 1)
    	 * elements, as there will be an element above or below each
    	 * jagged edge
    	 */
        for (int i = 0; i <= mCols; i++)
            for (int j = 0; j <= mRows; j++) {
            	/*
            	 * Create a grid element
            	 */
            	QuadShape s = createGridElement(i, j, mCols, mRows, gridElementSize, rotation);
            	/*
            	 * Get the translation according to the dimensions of the grid
            	 */
            	getGridElementTranslation(panelDim, translation, i, j);
            	// Elements are added column by column, with rows as the inner loop, which is the
            	// order getGridElement's index relies on; with 4 columns and 4 rows this makes 5 ×
            	// 5 = 25 markers.
            	s.setLocalTranslation(translation);
            	s.setMaterial(mGridItemMaterial);
            	// Source-alpha blending together with the one shared material lets a change of
            	// that material's alpha fade all markers together.
            	s.setBlend(new BlendState(BlendState.BlendFactor.GL_SRC_ALPHA, BlendState.BlendFactor.GL_ONE_MINUS_SRC_ALPHA));
            	s.setShader(Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.DEFAULT, mWorld), RenderManager.AUTO_MASK);
            	addChild(s);
            	mGridItems.add(s);
            }
    }

    /*
     * Create a grid element. Corners use the corner image, edges the T image,
     * everything else the middle image
     */
    protected QuadShape createGridElement(int line, int row, int cols, int rows, float size, Quaternion rotation) {
    	// line is the column index and row the row index, each running from 0 to cols or rows
    	// inclusive. The last row is tested before the first, so with rows == 0 the single row
    	// gets the last-row pieces. The same corner texture serves all four corners, told apart
    	// only by the four trailing QuadShape arguments.
    	QuadShape s;
        if (row == rows){
            /*
             * If it's the last row
             */
            if(line == 0) {
                /*
                 * If it's the leftmost column - bottom left corner
                 */
                s = new QuadShape(size, size, mGridLImage, 0.0f, 1.0f, 1.0f, 0.0f);
            } else if (line == cols) {
                /*
                 * If it's the rightmost column - bottom right corner
                 */
                s = new QuadShape(size, size, mGridLImage, 1.0f, 1.0f, 0.0f, 0.0f);
            } else {
                /*
                 * If it's any other column in the last row
                 * 
                 * The T is inverted
                 */
                s = new QuadShape(size, size, mGridTImage, 0.0f, 0.0f, 1.0f, 1.0f);
                // The T pieces in the first and last rows use the same angle with opposite sign on
                // the last argument; T pieces on the left and right edges are not rotated.
                rotation.set(90.0f, 0.0f, 0.0f, -1.0f);				
                s.setLocalRotation(rotation);
            }
        } else if (row == 0) {
            /*
             * If it's the first row
             */
            if(line == 0) {
                /*
                 * If it's the leftmost column - top left corner
                 */
                s = new QuadShape(size, size, mGridLImage, 0.0f, 0.0f, 1.0f, 1.0f);
            } else if(line == cols) {
                /*
                 * If it's the rightmost column - top right corner
                 */
                s = new QuadShape(size, size, mGridLImage, 1.0f, 0.0f, 0.0f, 1.0f);
            } else {
                /*
                 * In any other column in the first row
                 *
                 * The T is rotated 90 degrees
                 */
                s = new QuadShape(size, size, mGridTImage, 0.0f, 0.0f, 1.0f, 1.0f);
                rotation.set(90.0f, 0.0f, 0.0f, 1.0f);
                s.setLocalRotation(rotation);
            }
        } else {
            /*
             * If it's any other row
             */
            if (line == 0) {
                /*
                 * If it's the leftmost column
                 */
                s = new QuadShape(size, size, mGridTImage, 0.0f, 0.0f, 1.0f, 1.0f);
            } else if (line == cols) {
                /*
                 * If it's the rightmost column
                 */
            	s = new QuadShape(size, size, mGridTImage, 1.0f, 1.0f, 0.0f, 0.0f);
            } else {
                /*
                 * If it's any other grid element
                 */
                s = new QuadShape(size, size, mGridXImage, 0.0f, 0.0f, 1.0f, 1.0f);
            }
        }
    	// The name records column and row, for example Grid[2][3] for column 2, row 3.
    	s.setName("Grid[" + line + "][" + row + "]");
    	return s;
    }

    protected QuadShape getGridElement(int line, int row) {
    	// The index is line * (mRows + 1) + row, matching the fill order in initShapes: with mRows
    	// = 4, getGridElement(2, 3) is 2 × 5 + 3 = 13.
    	return mGridItems.get(line * (mRows + 1) + row);
    }

    /*
     * Get translation according to the grid dimension
     */
    protected void getGridElementTranslation(WorkspacePanelView.PanelDimensions panelDim, Vector3f translation, int line, int row) {
    	// Both calls pass 0 as the second argument; only x and y are changed, so the marker's z
    	// comes from the caller's vector.
    	float x = panelDim.calcX3d(line, 0);
    	float y = panelDim.calcY3d(row, 0);
    	translation.setX(x);
    	translation.setY(y);
    }


    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public void setItemsScale(final float scale) {
        // The scale is applied inside a behavior's commit, to every marker in mGridItems when it
        // runs.
        mWorld.addBehavior(new GraphUtils.OneShotBehavior() {
            @Override
            public void commit(ArmingCondition condition) {
                for (QuadShape g : mGridItems) {
                    g.setLocalScale(scale);
                }
            }
        });
    }

    public void setHighlight(final int cellX, final int cellY, final int spanX, final int spanY, final boolean showHighlight) {
        mWorld.addBehavior(new GraphUtils.OneShotBehavior() {
            @Override
            public void commit(ArmingCondition condition) {
            	for (int i=0; i<=mCols; i++)
                    for (int j=0; j<=mRows; j++) {
                    	// The range is inclusive at both ends: cellX = 1, spanX = 2, cellY = 1,
                    	// spanY = 1 highlights columns 1 to 3 and rows 1 to 2, six markers. With
                    	// showHighlight false, every marker gets the normal material back.
                    	if (showHighlight && (i >= cellX) && (i <= cellX+spanX) && (j >= cellY) && (j <= cellY+spanY)) {
                    		getGridElement(i, j).setMaterial(mGridItemHighlightMaterial);
                    	} else {
                    		getGridElement(i, j).setMaterial(mGridItemMaterial);
                    	}
                    }
            }
        });
    }

    /**
     * Returns the material made by the latest init; a reference returned earlier no longer belongs
     * to the markers after a rebuild.
     */
    public MaterialState getIconMaterial() {
    	return mGridItemMaterial;
    }
    public void animateVisibility(boolean visible, long startOffset, long duration) {
    	// A call with the current state does nothing, so it does not restart an animation that is
    	// already running.
    	if (mVisible != visible) {
    		mVisible = visible;
	    	if (mVisible) {
	    		// The two branches differ only in the alpha target; the colour channels stay at 1.
	    		mMaterialAnimation.animateTo(1.0f, 1.0f, 1.0f, HomeConsts.GRID_ELEMENT_VISIBLE_ALPHA, startOffset, duration);
	    	} else {
	    		mMaterialAnimation.animateTo(1.0f, 1.0f, 1.0f, HomeConsts.GRID_ELEMENT_INVISIBLE_ALPHA, startOffset, duration);
	    	}
    	}
    }
}
