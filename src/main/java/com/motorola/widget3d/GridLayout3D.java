/*
 * Lays out adapter items as screens ("panels") of rows × columns that scroll horizontally, and
 * drives touch, fling and D-pad navigation over them. onResize derives the grid geometry from
 * density-scaled cell sizes, and every position is computed from that geometry: getTranslation
 * gives scroller-space positions, and getLocationInPanel gives positions inside a panel group.
 * Items are parented to one of three reusable Panel groups chosen by panel % 3. onLayoutBegin
 * updates the clamped horizontal scroll offset mScrollX, and onLayoutEnd moves and tilts the three
 * groups, refreshes the panel indicator and scrolls the scroller. A selection highlight and a
 * press-scale behaviour are animated as world behaviours, driven by the nested input handler.
 */
package com.motorola.widget3d;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;

import com.motorola.blur.home.R;
import com.motorola.ui3dv2.ArmingCondition;
import com.motorola.ui3dv2.BehaviorManager;
import com.motorola.ui3dv2.BlendState;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.MaterialState;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.RenderManager;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.Texture2DState;
import com.motorola.ui3dv2.android.renderer.Es2BitmapTextureImage;
import com.motorola.ui3dv2.animation.AnimationBehavior;
import com.motorola.ui3dv2.animation.BackgroundColorAnimation;
import com.motorola.ui3dv2.animation.GotoAnimation;
import com.motorola.ui3dv2.animation.TransformAnimation;
import com.motorola.ui3dv2.utils.Look11ShaderState;
import com.motorola.ui3dv2.utils.QuadShape;
import com.motorola.ui3dv2.vecmath.Quaternion;
import com.motorola.ui3dv2.vecmath.Transform3D;
import com.motorola.ui3dv2.vecmath.Vector3f;

import java.util.ArrayList;

/**
 * Layout that arranges its children in an n-row by m-column screen grid. The
 * number of rows and columns is based on the grid cell extents. Each grid cell
 * contains a single view/item.
 */
public class GridLayout3D extends Layout3D {

    private static final String TAG = "GridLayout3D";
    private static final boolean LOCAL_LOGD = false;

    private static final boolean ROW_MAJOR = true;
    private static final int PADDING_LEFT = 17;
    private static final int PADDING_TOP = 0;
    private static final int PADDING_RIGHT = 17;
    private static final int PADDING_BOTTOM = 0;

    private static final int CELL_WIDTH = 70;
    private static final int CELL_HEIGHT = 90;
    private static final int LS_CELL_HEIGHT = 82;

    private static final int SHADOW_HEIGHT = 15;
    private static final int PANEL_IND_HEIGHT = 13;
    private static final int LS_SHADOW_HEIGHT = 0;
    private static final int LS_PANEL_IND_HEIGHT = 5;

    private static final float PI_WIDTH = 21.0f;
    private static final float PI_HEIGHT = 7.0f;
    private static final float PI_SPACING = 1.0f;

    private static final int ANIM_ENTRY_DURATION = 400;

    private static final int PANEL_SPACING = 100;

    private static final int ANIM_SCROLL_DURATION = 50;
    private static final int ANIM_SETTLE_DURATION = 500;
    private static final int ANIM_SWIPE_DURATION = 500;

    private static final int SHADOW_ROW_BKGND_Z = -250;

    private static final int CACHE_SIZE = -1;

    private final float mResCellWidth;
    private final float mResCellHeight;
    /**
     * Pixel height of each column shadow; zero in landscape.
     */
    final int mShadowHeight;
    /**
     * Pixel height of the band reserved for the panel indicator; it is also added to the bottom
     * padding.
     */
    final int mPanelIndHeight;
    private final int mPaddingLeft;
    private final int mPaddingTop;
    private final int mPaddingRight;
    private final int mPaddingBottom;
    private final int mPanelSpacing;
    /**
     * Panel indicator width; unlike the int-cast sizes it keeps the added 0.5, so density 2 gives
     * 42.5.
     */
    final float mPIWidth;
    final float mPIHeight;
    final float mPISpacing;

    /**
     * Cell width after onResize spreads the leftover content width over the columns; mCols *
     * mCellWidth therefore equals mPanelWidth.
     */
    private float mCellWidth;
    private float mCellHeight;
    private float mPanelWidth;
    private int mRows;
    private int mCols;
    /**
     * Horizontal scroll offset, kept in the range [-getMaxScrollX(), 0]. Panel p is fully in view
     * when it equals -p * (mPanelWidth + mPanelSpacing).
     */
    private float mScrollX = 0.0f;
    /**
     * Centre of cell (row 0, col 0) relative to the screen centre; x grows with columns and y
     * falls with rows.
     */
    private float mFirstCellX;
    private float mFirstCellY;
    /**
     * Item index used for D-pad navigation; -1 until a tap or key sets it.
     */
    private int mSelectionPos = -1;
    private SelectionBehavior mSelectionBehavior;
    private TouchFocusBehavior mTouchFocusBehavior;
    private QuadShape mSelectedHighlight;

    /**
     * Three reusable panel groups; panel p lives in slot p % 3, so panels 0 and 3 share a group
     * that onLayoutEnd repositions.
     */
    private Panel[] mPanels = new Panel[3];
    private PanelIndicator mPanelIndicator;
    /**
     * Most indicator dots that fit across the panel width; set by onResize.
     */
    int mPIMaxCount;
    // Textures
    Texture2DState mShadowTextureState;
    Texture2DState mShadowRowBkgndTextureState;
    Texture2DState mPITextureStateOn;
    Texture2DState mPITextureStateOff;
    Texture2DState mPIPlusTextureStateOn;
    Texture2DState mPIPlusTextureStateOff;
    /**
     * Centre y of the column-shadow row, just above the indicator band.
     */
    float mShadowRowY;

    private BackgroundAnimation mBgAnim;

    private Transform3D mTmpMat = new Transform3D();
    private Vector3f mTmpVec = new Vector3f();
    // Scroll direction: 1 = none, 2 = left, 3 = right
    private int mScrollDir = 1;
    private Quaternion mTmpQuat = new Quaternion();
    private boolean mLandscapeMode = false;
    boolean mEnableShadows = true;

    private BitmapFactory.Options mBitmapOptions;

    private Interpolator mScrollInterpolator;
    private Interpolator mEntryAnimInterpolator;

    /**
     * Turns gestures and keys into scrolls, selection moves and clicks. Horizontal gestures scroll
     * freely, and a release or fling settles on a panel boundary.
     */
    private class GridInputHandler extends InputHandler {

        public GridInputHandler(AdapterView3D adapterView) {
            super(adapterView);
        }

        /**
         * The highlight and press focus are hidden first because the items under them are about to
         * move. GestureDetector's distanceX is the previous x minus the current x, so it is
         * negated to make content follow the finger; mostly vertical drags are ignored.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            mSelectionBehavior.hideSelector();
            mTouchFocusBehavior.hideTouchFocus();

            // Send a scroll commands only if we are scrolling in
            // horizontal direction
            if (Math.abs(distanceX) > Math.abs(distanceY)) {
                mAdapterView.scrollBy(-distanceX, 0.0f, 0.0f, ANIM_SCROLL_DURATION);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling counts only when mostly horizontal. A positive velocity passes hint 3, which
            // getDistanceToSettle does not special-case, so it settles on the truncated panel (the
            // one with the lower index). A negative velocity passes hint 2, which moves one panel
            // further.
            if (Math.abs(velocityX) > Math.abs(velocityY)) {

                // 3 = right, 2 = left
                int scrollDirWhenFling = (velocityX > 0) ? 3 : 2;
                float distance = getDistanceToSettle(scrollDirWhenFling);
                if (distance != 0.0f) {
                    mAdapterView.scrollBy(distance, 0.0f, 0.0f, ANIM_SWIPE_DURATION);
                }
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // A press hides the key selector and shrinks the touched item, if a target was hit.
            mSelectionBehavior.hideSelector();
            if (mTouchTargetIndex != -1) {
                mTouchFocusBehavior.showTouchFocus(mTouchTargetIndex);
            }
            return true;
        }

        @Override
        public void onUp(MotionEvent e) {
            // Releasing undoes both visual states and then snaps to whichever panel is nearer.
            // With hint 1 and mScrollX -1600 on a 1000-wide panel distance, the distance is -400,
            // so the grid ends on panel 2.
            mSelectionBehavior.hideSelector();
            mTouchFocusBehavior.hideTouchFocus();

            // No direction hint: settle to the nearest panel
            float distance = getDistanceToSettle(1);
            if (distance != 0.0f) {
                mAdapterView.scrollBy(distance, 0.0f, 0.0f, ANIM_SWIPE_DURATION);
            }
        }

        @Override
        public void onShowPress(MotionEvent e) {
            // After a short press without movement, the highlight appears over the pressed item.
            int pos = mTouchTargetIndex;
            if (pos != -1) {
                mSelectionBehavior.showSelector(pos);
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            super.onSingleTapUp(e);
            // Remembers the tapped item so later D-pad moves start from it.
            mSelectionPos = mTouchTargetIndex;
            return true;
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // The first navigation key only reveals the selector and does not move it. Once it is
            // shown, arrows move it, and centre or Enter shrinks the item (the click is sent from
            // onKeyUp).
            boolean selectionShown = mSelectionBehavior.isSelectionShown();
            boolean consumed = false;
            int destPos;
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                    || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_UP
                    || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {

                consumed = true;
                // Show the selection if it's not already shown
                if (selectionShown) {
                    // Starts as the current position so that no arrow match means no move.
                    destPos = mSelectionPos;

                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                            || keyCode == KeyEvent.KEYCODE_ENTER) {
                        // Show touch focus; the click is sent on key up
                        if (mSelectionPos != -1) {
                            mTouchFocusBehavior.showTouchFocus(mSelectionPos);
                        }
                        return true;
                    }

                    // Update selection position
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        destPos = getLeftItemOfItem(mSelectionPos);
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        destPos = getRightItemOfItem(mSelectionPos);
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        destPos = getTopItemOfItem(mSelectionPos);
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        destPos = getBottomItemOfItem(mSelectionPos);
                    }

                    // When a move would leave the grid edge the index comes back unchanged, and
                    // the key is reported as not consumed so the caller may handle it.
                    if (destPos != mSelectionPos) {
                        mSelectionPos = destPos;
                        // Scroll to the panel of the selected item
                        int panel = getPanel(mSelectionPos);
                        // Scrolling to the target's panel first keeps the highlight on a visible
                        // screen when the move crosses a panel edge.
                        scrollToPanel(panel, ANIM_SWIPE_DURATION);
                        // Show selection at destination pos
                        mSelectionBehavior.showSelector(mSelectionPos);
                    } else {
                        consumed = false;
                    }
                } else {
                    // Shows the selector on an item of the visible panel: the old position is kept
                    // when it lies on the current panel; otherwise the same cell on the current
                    // panel is used, or that panel's first cell.
                    mSelectionPos = computeSelectionPos(mSelectionPos);
                    mSelectionBehavior.showSelector(mSelectionPos);
                }
            }
            return consumed;
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            boolean selectionShown = mSelectionBehavior.isSelectionShown();
            boolean consumed = false;

            // Two cases act on key up: a direction key while the selector is hidden reveals it,
            // and centre or Enter while it is shown releases the press scale and reports a click
            // on the selected item.
            boolean directionKeyUp = keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                    || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                    || keyCode == KeyEvent.KEYCODE_DPAD_UP
                    || keyCode == KeyEvent.KEYCODE_DPAD_DOWN;
            boolean clickKeyUp = (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER);
            if (directionKeyUp || clickKeyUp) {
                if (!selectionShown && directionKeyUp) {
                    // Show the selection
                    consumed = true;
                    mSelectionPos = computeSelectionPos(mSelectionPos);
                    mSelectionBehavior.showSelector(mSelectionPos);
                } else if (selectionShown && clickKeyUp) {
                    consumed = true;
                    mTouchFocusBehavior.hideTouchFocus();
                    // Perform Click
                    mAdapterView.notifyOnItemClick(mSelectionPos);
                }
            }

            return consumed;
        }

    }

    /**
     * Animates a pressed item's scale from 1.0 down to 0.85 and back over 100 ms. It keeps the
     * previous target so that its scale can be restored when focus jumps to another item.
     */
    private class TouchFocusBehavior extends AnimationBehavior {
        private Node mTarget;
        private Node mLastTarget;
        float mFrom;
        float mTo;
        float mScale;

        boolean mIsTouchFocused = false;

        public synchronized void showTouchFocus(int itemIndex) {
            Node node = mAdapterView.getItemNode(itemIndex);
            // Restarts only when the node changes or focus was released, so repeated presses on
            // the same item do not replay the shrink.
            if (!mIsTouchFocused || node != mTarget) {
                mLastTarget = mTarget;
                mTarget = node;
                mFrom = 1.0f;
                mTo = 0.85f;
                setDuration(100);
                startNow();
                mIsTouchFocused = true;
            }
        }

        public synchronized void hideTouchFocus() {
            if (mIsTouchFocused) {
                mFrom = 0.85f;
                mTo = 1.0f;
                setDuration(100);
                startNow();
                mIsTouchFocused = false;
            }
        }

        @Override
        protected synchronized void compute(float interpolatedTime) {
            // Linear blend of the two scales by the interpolated time; for example, halfway
            // through a press gives 0.925.
            mScale = mFrom + (mTo - mFrom) * interpolatedTime;
        }

        @Override
        public synchronized void commit(ArmingCondition reason) {
            // The previously focused node is reset to full size once, so a switch of target never
            // leaves two items shrunk.
            if (mLastTarget != null) {
                mLastTarget.setLocalScale(1.0f);
                mLastTarget = null;
            }

            if (mTarget != null) {
                mTarget.setLocalScale(mScale);

                // Re-arms for the next frame until the animation ends, so scale updates continue
                // each frame.
                if (!hasEnded()) {
                    setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
                }
            }
        }
    }

    /**
     * Scales the shared highlight quad between 0.01 (effectively invisible) and 2.0 over 100 ms,
     * placed at an item's scroller-space position plus a fixed offset.
     */
    private class SelectionBehavior extends TransformAnimation {

        private static final int SELECTION_SHOWN = 1;
        private static final int SELECTION_HIDDEN = 2;

        private int mSelectionState = SELECTION_HIDDEN;

        private static final int X_OFFSET = -5;
        private static final int Y_OFFSET = 32;
        private static final int Z_OFFSET = 1;

        float mFrom;
        float mTo;

        public SelectionBehavior(Shape3D shape) {
            super(shape);
        }

        public synchronized void showSelector(int itemIndex) {
            // Out-of-range indexes, including -1 and any index on an empty adapter, are ignored
            // and the state is left unchanged.
            if (itemIndex >= 0 && itemIndex < mAdapterView.getCount()) {
                getTranslation(itemIndex, mTmpVec);
                mTmpVec.setX(mTmpVec.getX() + X_OFFSET);
                mTmpVec.setY(mTmpVec.getY() + Y_OFFSET);
                mTmpVec.setZ(mTmpVec.getZ() + Z_OFFSET);
                mTransform.setTranslation(mTmpVec);

                mFrom = 0.01f;
                mTo = 2.0f;
                setDuration(100);
                startNow();

                mSelectionState = SELECTION_SHOWN;
            }
        }

        public synchronized void hideSelector() {
            // Only a shown selector animates out, so repeated hides do nothing.
            if (mSelectionState == SELECTION_SHOWN) {
                mFrom = 2.0f;
                mTo = 0.01f;
                setDuration(100);
                startNow();

                mSelectionState = SELECTION_HIDDEN;
            }
        }

        public synchronized boolean isSelectionShown() {
            return mSelectionState == SELECTION_SHOWN;
        }

        @Override
        protected synchronized void compute(float interpolatedTime) {
            float scale = mFrom + (mTo - mFrom) * interpolatedTime;
            mTransform.setScale(scale);
        }

        @Override
        public synchronized void commit(ArmingCondition reason) {
            // The highlight is attached to the scroller on the first commit, so it moves with the
            // items when the scroller scrolls.
            if (mTarget.getParent() == null) {
                mAdapterView.getScroller().addChild(mTarget);
            }

            super.commit(reason);
        }
    }

    /**
     * Row of dots at the bottom showing the panel count and the current panel. When the count
     * reaches the maximum, the last dot uses the plus textures.
     */
    private class PanelIndicator {
        private ArrayList<QuadShape> mShapes = new ArrayList<QuadShape>();

        int mCount = 0;
        int mCurPanel = -1;

        public PanelIndicator() {
        }

        public void update(int panelCount, int curPanel) {
            // A single panel shows no dots.
            if (panelCount == 1) {
                panelCount = 0;
            }

            // Panels beyond the maximum collapse onto the last dot. With 20 panels and a maximum
            // of 12, panels 11 and up all light dot 11.
            if (panelCount > mPIMaxCount) {
                panelCount = mPIMaxCount;
            }

            if (curPanel >= panelCount) {
                curPanel = panelCount - 1;
            }

            // A count change rebuilds the dots and always re-lights the current one. With an
            // unchanged count, only a change of current panel does any work.
            if (mCount != panelCount) {
                setPanelCount(panelCount);
            } else if (mCurPanel == curPanel) {
                return;
            }

            if (mCount > 0) {
                setCurrentPanel(curPanel);
            }
        }

        private void setPanelCount(int panelCount) {
            // Dots are added or removed at the end of the list. Removed shapes are taken out of
            // the scene only if they had been attached.
            int count = Math.abs(panelCount - mCount);
            if (mCount < panelCount) {
                for (int i = 0; i < count; i++) {
                    mShapes.add(createPanelIndicator());
                }

                // When the count hits the cap, the last dot gets the plus-off texture; the texture
                // is loaded lazily on first need.
                if (panelCount == mPIMaxCount) {
                    if (mPIPlusTextureStateOff == null) {
                        mPIPlusTextureStateOff = createTextureState(R.drawable.grid_pi_plus_off);
                    }

                    mShapes.get(panelCount - 1).setTexture(mPIPlusTextureStateOff, RenderManager.AUTO_MASK);
                }
            } else {
                int size = mShapes.size();
                for (int i = 0; i < count; i++) {
                    QuadShape shape = mShapes.remove(size - 1 - i);
                    if (shape.getParent() != null) {
                        mSceneManager.removeNode(shape);
                    }
                }
            }

            mCount = panelCount;

            if (mCount > 0) {
                int size = mShapes.size();
                float x, y;
                // Centres the row of dots in the panel width. With 3 dots 32 wide, spacing 2, a
                // 428 panel, 26 padding and a 480-wide view, x starts at -34 and steps by 34 to 0
                // and 34.
                float spaceRequired = size * mPIWidth + (size - 1) * mPISpacing;
                float spaceRemaining = mPanelWidth - spaceRequired;
                x = -mAdapterView.getWidth() / 2 + mPaddingLeft + spaceRemaining / 2.0f
                        + mPIWidth / 2.0f;
                y = mPanelIndHeight / 2 - mAdapterView.getHeight() / 2;
                for (int i = 0; i < size; i++) {
                    QuadShape shape = mShapes.get(i);
                    // New dots get their position before being attached; existing ones are moved
                    // through the scene manager.
                    if (shape.getParent() == null) {
                        mTmpVec.set(x, y, 0.0f);
                        shape.setLocalTranslation(mTmpVec);
                        mSceneManager.addNode(shape, mAdapterView.getNode());
                    } else {
                        mSceneManager.setTranslation(shape, x, y, 0.0f);
                    }
                    x = x + mPIWidth + mPISpacing;
                }
            }
        }

        private void setCurrentPanel(int curPanel) {

            // Turns the old dot back off, but only if it still exists after a count change; the
            // last slot at the cap gets its plus-off texture.
            if (mCurPanel >= 0 && mCurPanel < mCount) {
                if (mCurPanel == mPIMaxCount - 1) {
                    if (mPIPlusTextureStateOff == null) {
                        mPIPlusTextureStateOff = createTextureState(R.drawable.grid_pi_plus_off);
                    }

                    mSceneManager.setTextureState(mShapes.get(mCurPanel), mPIPlusTextureStateOff);
                } else {
                    mSceneManager.setTextureState(mShapes.get(mCurPanel), mPITextureStateOff);
                }
            }

            mCurPanel = curPanel;
            // Expects 0 <= curPanel < mCount; update only calls this with mCount > 0 and curPanel
            // clamped below the count.
            if (mCurPanel == mPIMaxCount - 1) {
                if (mPIPlusTextureStateOn == null) {
                    mPIPlusTextureStateOn = createTextureState(R.drawable.grid_pi_plus_on);
                }

                mSceneManager.setTextureState(mShapes.get(mCurPanel), mPIPlusTextureStateOn);
            } else {
                mSceneManager.setTextureState(mShapes.get(mCurPanel), mPITextureStateOn);
            }
        }

        private QuadShape createPanelIndicator() {
            // Dots start off, and alpha blending lets the texture's transparency show.
            QuadShape shape = new QuadShape(mPIWidth, mPIHeight);
            shape.setTexture(mPITextureStateOff, RenderManager.AUTO_MASK);
            shape.setBlend(new BlendState(BlendState.BlendFactor.GL_SRC_ALPHA,
                    BlendState.BlendFactor.GL_ONE_MINUS_SRC_ALPHA));
            shape.setShader(Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.DEFAULT,
                    mSceneManager.getWorld()), RenderManager.AUTO_MASK);
            return shape;
        }
    }

    /**
     * Column shadow quad whose darkness is driven by its material colour. The blend multiplies the
     * framebuffer by the shaded source colour.
     */
    private class ShadowShape extends QuadShape {
        private MaterialState mMaterial;

        public ShadowShape(float w, float h, Texture2DState textureState) {
            super(w, h);
            setTexture(textureState, RenderManager.AUTO_MASK);
            mMaterial = new MaterialState();
            setMaterial(mMaterial, RenderManager.AUTO_MASK);
            setBlend(new BlendState(BlendState.BlendFactor.GL_DST_COLOR, BlendState.BlendFactor.GL_ZERO));
            setShader(Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.DEFAULT_ADDMATERIAL,
                    mSceneManager.getWorld()), RenderManager.AUTO_MASK);
        }

        public void setAlpha(float alpha) {
            // Material colour is 1 - alpha on each channel: alpha 1 gives black, alpha 0 gives
            // white.
            mMaterial.setMaterialColor(1.0f - alpha, 1.0f - alpha, 1.0f - alpha, 1.0f);
        }
    }

    /**
     * Animates a panel's rotation while placing its translation once. setLocation stores a
     * position that the next commit applies a single time; the rotation is reapplied on every
     * commit.
     */
    private class PanelAnimation extends GotoAnimation {
        boolean translate = false;

        public PanelAnimation(Node target) {
            super(target);
        }

        public synchronized void setLocation(float x, float y, float z) {
            mCurrentTranslation.set(x, y, z);
            translate = true;
        }

        @Override
        public synchronized void commit(ArmingCondition reason) {
            mTarget.setLocalRotation(mCurrentRotation);
            if (translate) {
                mTarget.setLocalTranslation(mCurrentTranslation);
                translate = false;
            }
            if (!hasEnded()) {
                setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
            }
        }
    }

    /**
     * Group holding one panel's items and, in portrait, a row of column shadows. It tilts about
     * the y axis in proportion to its distance from the scrolled-to position.
     */
    private class Panel extends Group {
        private static final float ANGLE = 45.0f;
        private static final int FACTOR = 3;

        private ShadowShape[] mShadowShapes;

        private Quaternion mRotation = new Quaternion();
        private PanelAnimation mAnim;

        public Panel() {
            super();

            // The animation is registered with the world right away, so animateTo calls take
            // effect without further setup.
            mAnim = new PanelAnimation(this);
            mAnim.setInterpolator(Utils.getInterpolator(FACTOR));
            SceneManager.getInstance().getWorld().addBehavior(mAnim);
            if (mEnableShadows) {
                createShadowShapes();
            }
        }

        public void animateTo(float x, float y, float z, long duration) {
            // rotFactor is the panel's offset from the current scroll position in panel units, and
            // the angle is 45° per unit. For the shown panel, mScrollX = -p*d and x = p*d give 0°,
            // while its right neighbour gets 45° and zero shadow alpha.
            float panelScrollDistance = mPanelWidth + mPanelSpacing;
            float rotFactor = (mScrollX + x) / panelScrollDistance;
            float angle = rotFactor * ANGLE;
            mRotation.set(angle, 0.0f, 1.0f, 0.0f);
            mAnim.setLocation(x, y, z);
            mAnim.animateTo(null, mRotation, 1.0f, duration);

            // Update alpha of shadow
            if (mEnableShadows) {
                setShadowShapesAlpha(x, 1.0f - Math.abs(rotFactor));
            }
        }

        private void createShadowShapes() {
            // One shadow per column, 80% of the cell width, sized at creation. This uses mCols and
            // mCellWidth, so onResize must run before any Panel exists.
            mShadowShapes = new ShadowShape[mCols];
            for (int i = 0; i < mCols; i++) {
                mShadowShapes[i] = new ShadowShape(mCellWidth * 0.8f, mShadowHeight,
                        mShadowTextureState);

                // Figure out location of shadow
                float x = mFirstCellX + i * mCellWidth;
                // Shadow positions are local to the panel group, so they move with it.
                mTmpVec.set(x, mShadowRowY, 0.0f);
                mShadowShapes[i].setLocalTranslation(mTmpVec);
                mSceneManager.addNode(mShadowShapes[i], this);
            }
        }

        private void setShadowShapesAlpha(float panelX, float alphaFactor) {
            float panelScrollDistance = mPanelWidth + mPanelSpacing;
            // panelX comes from the panel's layout position, so this gives the panel number it now
            // holds.
            int panel = (int) (panelX / panelScrollDistance);
            int panelCount = getPanelCount();
            int arraySize = mShadowShapes.length;
            // Panels before the last are full, so every column shadow uses the common fade.
            if (panel < panelCount - 1) {
                for (int i = 0; i < arraySize; i++) {
                    mShadowShapes[i].setAlpha(1.0f * alphaFactor);
                }
            } else {
                int itemCount = mAdapterView.getCount();
                // On the last panel only columns with at least one item get a shadow. With 4
                // columns, 5 rows, 43 items and panel 2, 3 items remain, so columns 0-2 show a
                // shadow and column 3 gets alpha 0.
                int panelItemCount = itemCount - (mRows * panel * mCols);
                for (int i = 0; i < arraySize; i++) {
                    int colItems = (panelItemCount / mCols);
                    if (panelItemCount % mCols > i) {
                        colItems++;
                    }
                    float shapeAlpha = colItems > 0 ? 1.0f : 0.0f;
                    mShadowShapes[i].setAlpha(shapeAlpha * alphaFactor);
                }
            }
        }
    }

    private class BackgroundAnimation extends BackgroundColorAnimation implements Animation.AnimationListener {

        public BackgroundAnimation(float sRed, float sGreen, float sBlue, float sAlpha,
                float eRed, float eGreen, float eBlue, float eAlpha) {
            super(SceneManager.getInstance().getRenderTarget(), sRed, sGreen, sBlue, sAlpha, eRed,
                    eGreen, eBlue, eAlpha);
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Removes itself from the world when finished, so a one-shot colour fade leaves no
            // behaviour behind.
            SceneManager.getInstance().getWorld().removeBehavior(this);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

    }

    public GridLayout3D(AdapterView3D adapterView) {
        super(adapterView);

        // Figure out if we need to use landscape mode resources
        if (mSceneManager.getRenderTarget().getWidth() > mSceneManager.getRenderTarget().getHeight()) {
            mLandscapeMode = true;
        }

        DisplayMetrics dm = adapterView.getContext().getResources().getDisplayMetrics();

        // Design sizes are scaled by density and rounded by truncating value + 0.5. At density
        // 1.5, 70 becomes 105.
        mResCellWidth = (int) (CELL_WIDTH * dm.density + 0.5f);
        if (mLandscapeMode) {
            mResCellHeight = (int) (LS_CELL_HEIGHT * dm.density + 0.5f);
            mShadowHeight = (int) (LS_SHADOW_HEIGHT * dm.density + 0.5f);
            mPanelIndHeight = (int) (LS_PANEL_IND_HEIGHT * dm.density + 0.5f);
            mEnableShadows = false;
        } else {
            mResCellHeight = (int) (CELL_HEIGHT * dm.density + 0.5f);
            mShadowHeight = (int) (SHADOW_HEIGHT * dm.density + 0.5f);
            mPanelIndHeight = (int) (PANEL_IND_HEIGHT * dm.density + 0.5f);
        }

        mPaddingLeft = (int) (PADDING_LEFT * dm.density + 0.5f);
        mPaddingTop = (int) (PADDING_TOP * dm.density + 0.5f);
        mPaddingRight = (int) (PADDING_RIGHT * dm.density + 0.5f);
        // Bottom padding also reserves room for the indicator band and the shadow row, which
        // shrinks the height left for item rows.
        mPaddingBottom = (int) (PADDING_BOTTOM * dm.density + 0.5f) + mPanelIndHeight + mShadowHeight;

        mPanelSpacing = (int) (PANEL_SPACING * dm.density + 0.5f);

        mPIWidth = PI_WIDTH * dm.density + 0.5f;
        mPIHeight = PI_HEIGHT * dm.density + 0.5f;
        mPISpacing = PI_SPACING * dm.density + 0.5f;

        mBitmapOptions = new BitmapFactory.Options();
        mBitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        mScrollInterpolator = Utils.getInterpolator(3.0f);
        mEntryAnimInterpolator = new AccelerateDecelerateInterpolator();
    }

    @Override
    protected InputHandler createInputHandler() {
        return new GridInputHandler(mAdapterView);
    }

    /**
     * Order matters: the textures must exist before panels or dots are built, and onResize must
     * set mCellWidth before the highlight is sized from it.
     */
    @Override
    public void initialize() {

        super.initialize();

        // Create textures
        mShadowTextureState = createTextureState(R.drawable.grid_col_shadow);
        mShadowRowBkgndTextureState = createTextureState(R.drawable.grid_shadow_row_bkgnd);
        mPITextureStateOn = createTextureState(R.drawable.grid_pi_on);
        mPITextureStateOff = createTextureState(R.drawable.grid_pi_off);

        // Force a onResize call
        onResize(mAdapterView.getWidth(), mAdapterView.getHeight(), 0, 0);

        // Initialize selection behavior
        initSelectionBehavior();

        // Built after onResize, so the strip spans the current view width.
        createShadowRowBackground();

        mPanelIndicator = new PanelIndicator();
    }

    private Texture2DState createTextureState(int resourceId) {
        // Both filters are linear because quads are scaled by perspective and by animation.
        Es2BitmapTextureImage texture = new Es2BitmapTextureImage(resourceId, mBitmapOptions);
        Texture2DState tstate = new Texture2DState(texture);
        tstate.setMagnificationFilter(Texture2DState.TextureFilter.GL_LINEAR);
        tstate.setMinificationFilter(Texture2DState.TextureFilter.GL_LINEAR);
        return tstate;
    }

    private void createShadowRowBackground() {
        // The strip is five times the indicator-plus-shadow height. Its centre is placed so that
        // its lower edge sits 10 pixels below the view's bottom before depth scaling; it is drawn
        // at z -250, behind the items.
        float h = (mPanelIndHeight + mShadowHeight) * 5.0f;
        QuadShape shape = new QuadShape(mAdapterView.getWidth(), h);
        shape.setTexture(mShadowRowBkgndTextureState, RenderManager.AUTO_MASK);
        shape.setBlend(new BlendState(BlendState.BlendFactor.GL_SRC_ALPHA,
                BlendState.BlendFactor.GL_ONE_MINUS_SRC_ALPHA));
        shape.setShader(Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.DEFAULT,
                mSceneManager.getWorld()), RenderManager.AUTO_MASK);
        setLocOnScreen(shape, 0.0f, h / 2.0f - mAdapterView.getHeight() / 2 - 10.0f,
                SHADOW_ROW_BKGND_Z);
        mSceneManager.addNode(shape, mAdapterView.getNode());
    }

    private void initSelectionBehavior() {
        // The highlight is square, sized from the cell width less 25. It starts at scale 0.01 so
        // it stays hidden until showSelector runs.
        mSelectedHighlight = new QuadShape(mCellWidth - 25.0f, mCellWidth - 25.0f);
        mSelectedHighlight.setLocalScale(0.01f);
        Texture2DState textureState = createTextureState(R.drawable.grid_icon_selected);
        mSelectedHighlight.setTexture(textureState, RenderManager.AUTO_MASK);
        mSelectedHighlight
                .setMaterial(new MaterialState(1.0f, 1.0f, 1.0f, 1.0f), RenderManager.AUTO_MASK);
        // Additive blending makes the highlight brighten whatever lies under it.
        mSelectedHighlight.setBlend(new BlendState(BlendState.BlendFactor.GL_ONE, BlendState.BlendFactor.GL_ONE));
        mSelectedHighlight.setShader(Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.DEFAULT_ADD,
                mSceneManager.getWorld()), RenderManager.AUTO_MASK);
        mSelectionBehavior = new SelectionBehavior(mSelectedHighlight);
        mSceneManager.getWorld().addBehavior(mSelectionBehavior);
        mTouchFocusBehavior = new TouchFocusBehavior();
        mSceneManager.getWorld().addBehavior(mTouchFocusBehavior);
    }

    @Override
    public void finalize() {
        super.finalize();
    }

    private void setLocOnScreen(Node node, float x, float y, float z) {
        // Multiplies x, y and scale by (ppz + z) / ppz while setting depth z. For example, with
        // ppz 1000 and z -250 the factor is 0.75.
        float ppz = mSceneManager.getCamera().getPixelPerfectZ();
        float new_z = ppz + z;
        mTmpVec.set(x / ppz * new_z, y / ppz * new_z, z);
        float scale = (ppz + z) / ppz;
        node.setLocalTranslation(mTmpVec);
        node.setLocalScale(scale);
    }

    private final int getItemIndex(int panel, int row, int col) {
        // Items run row by row within a panel and then panel by panel. With 4 rows and 4 columns,
        // (panel 1, row 1, col 1) gives 21.
        return mRows * panel * mCols + mCols * row + col;
    }

    private final int getRow(int itemIndex) {
        // Row within the item's panel: 21 with a 4x4 grid gives 21 % 16 = 5, and 5 / 4 = 1.
        return itemIndex % (mRows * mCols) / mCols;
    }

    private final int getCol(int itemIndex) {
        return itemIndex % (mRows * mCols) % mCols;
    }

    private final int getPanel(int itemIndex) {
        return itemIndex / (mRows * mCols);
    }

    /**
     * Panels are the ceiling of items / cells-per-panel: 43 items at 20 per panel give 3, and 0
     * items give 0.
     */
    private final int getPanelCount() {
        int itemCount = mAdapterView.getCount();
        int panelCount = itemCount / (mRows * mCols);
        if (itemCount % (mRows * mCols) != 0) {
            panelCount++;
        }

        return panelCount;
    }

    /**
     * Scroller-space transform used outside this class. It includes the panel offset, unlike the
     * private overload used for items inside panel groups.
     */
    @Override
    public void getTransform(int index, Transform3D mat) {
        mat.setIdentity();
        getTranslation(index, mTmpVec);
        mat.setTranslation(mTmpVec);
    }

    /**
     * Returns the shared mTmpMat, so the caller must use it before the next call overwrites it.
     */
    private Transform3D getTransform(int index) {
        mTmpMat.setIdentity();

        getLocationInPanel(index, mTmpVec);
        mTmpMat.setTranslation(mTmpVec);
        return mTmpMat;
    }

    private void getLocationInPanel(int index, Vector3f vec) {
        int row = getRow(index);
        int col = getCol(index);
        float x = mFirstCellX + col * mCellWidth;
        float y = mFirstCellY - row * mCellHeight;
        vec.set(x, y, 0.0f);
    }

    private void getTranslation(int index, Vector3f vec) {
        int row = getRow(index);
        int col = getCol(index);
        int panel = getPanel(index);
        // Because mCols * mCellWidth equals mPanelWidth, this equals the panel group's x (panel *
        // (mPanelWidth + mPanelSpacing)) plus the in-panel x. Index 21 on a 4x4 grid lands 5 cells
        // plus one spacing right of the first cell.
        float x = mFirstCellX + (mCols * panel + col) * mCellWidth + mPanelSpacing * panel;
        float y = mFirstCellY - row * mCellHeight;
        vec.set(x, y, 0.0f);
    }

    @Override
    public float getReqWidth(int index) {
        return mCellWidth;
    }

    @Override
    public float getReqHeight(int index) {
        return mCellHeight;
    }

    /**
     * Recomputes the grid geometry from the view size; must run before items are placed. With
     * width 480 and density 1.5, the content width is 428, giving 4 columns of 105 that widen to
     * 107.
     */
    @Override
    public void onResize(int w, int h, int oldw, int oldh) {
        // Refresh geometry information about the grid layout
        // Calculate number of rows and cols based on preferred cell width &
        // height

        int contentW = w - mPaddingLeft - mPaddingRight;
        int contentH = h - mPaddingTop - mPaddingBottom;
        // Column and row counts are the floor of content size / preferred cell size, and the
        // leftover space is spread evenly into each cell.
        mCols = (int) (contentW / mResCellWidth);
        mRows = (int) (contentH / mResCellHeight);

        mCellWidth = mResCellWidth + (contentW - mCols * mResCellWidth) / mCols;
        mCellHeight = mResCellHeight + (contentH - mRows * mResCellHeight) / mRows;
        mPanelWidth = w - mPaddingLeft - mPaddingRight;

        // The origin is the view centre with y up, so the first cell sits half a cell in from the
        // top-left padding corner.
        mFirstCellX = mCellWidth / 2.0f - w / 2 + mPaddingLeft;
        mFirstCellY = -mCellHeight / 2.0f + h / 2 - mPaddingTop;
        mShadowRowY = (mShadowHeight / 2 + mPanelIndHeight - h / 2);
        // Number of dots plus gaps that fit: (428 + 2) / (32 + 2) gives 12.
        mPIMaxCount = (int) ((mPanelWidth + mPISpacing) / (mPIWidth + mPISpacing));

        // Items are cached one screen plus one panel gap beyond each side.
        setLayoutCacheOffsets(mPanelSpacing + w, 0, mPanelSpacing + w, 0);
    }

    @Override
    public void onItemResize(int index, int w, int h, int oldw, int oldh) {
        Node node = mAdapterView.getItemNode(index);
        if (node != null) {
            // Assumes item nodes are quads; a missing node is logged instead of resized.
            mSceneManager.setSize((QuadShape) node, w, h);
        } else {
            Log.e(TAG, "ERROR: Item [" + index + "] node is null");
        }
    }

    @Override
    public boolean isItemVisibleInScreen(int index) {
        getTranslation(index, mTmpVec);
        // Visible means the item's centre lies within half the view width of the screen centre
        // after scrolling.
        int x = (int) (mTmpVec.getX() + mScrollX);
        int hw = mAdapterView.getWidth() / 2;
        return x >= -hw && x <= hw;
    }

    @Override
    public boolean isItemVisibleInCache(int index) {
        getTranslation(index, mTmpVec);
        int x = (int) (mTmpVec.getX() + mScrollX);
        float hw = mAdapterView.getWidth() / 2;
        // The cache window widens the visible half-width by the cache offsets set in onResize.
        int leftEdge = (int) (mCacheLeftOffset + hw);
        int rightEdge = (int) (mCacheRightOffset + hw);
        return x >= -leftEdge && x <= rightEdge;
    }

    @Override
    public void addItem(int index, Node node) {
        // The item gets its in-panel position and is attached to its panel's slot group. A missing
        // group is created at the panel's x, and a zero-duration animateTo sets its tilt at once.
        Transform3D mat = getTransform(index);
        node.setTransform(mat);
        int panel = getPanel(index);
        int panelNo = panel % 3;
        if (mPanels[panelNo] == null) {
            mPanels[panelNo] = new Panel();
            float panelX = panel * (mPanelWidth + mPanelSpacing);
            mTmpVec.set(panelX, 0.0f, 0.0f);
            mPanels[panelNo].setLocalTranslation(mTmpVec);
            mPanels[panelNo].animateTo(panelX, 0.0f, 0.0f, 0);
            mSceneManager.addNode(mPanels[panelNo], mAdapterView.getScroller());
        }
        mSceneManager.addNode(node, mPanels[panelNo]);
    }

    @Override
    public void removeItem(int index, Node node) {
        if (node != null) {
            mSceneManager.removeNode(node);
        }
    }

    @Override
    public void updateItem(int index) {
    }

    @Override
    public void updateItemsInRange(int firstIndex, int lastIndex) {
    }

    @Override
    public void updateReusedItem(int index, Node node) {
        // Same slot selection as addItem, but a recycled node is moved through the scene manager
        // and reparented rather than added.
        Transform3D mat = getTransform(index);
        mSceneManager.setTransform(node, mat);
        int panel = getPanel(index);
        int panelNo = panel % 3;
        if (mPanels[panelNo] == null) {
            mPanels[panelNo] = new Panel();
            float panelX = panel * (mPanelWidth + mPanelSpacing);
            mTmpVec.set(panelX, 0.0f, 0.0f);
            mPanels[panelNo].setLocalTranslation(mTmpVec);
            mPanels[panelNo].animateTo(panelX, 0.0f, 0.0f, 0);
            mSceneManager.addNode(mPanels[panelNo], mAdapterView.getScroller());
        }
        mSceneManager.reparentTo(node, mPanels[panelNo]);
    }

    @Override
    public int getNearestItemToIncomingScreen(int itemIndex1, int itemIndex2) {
        // 3 = scrolling right
        if (mScrollDir == 3) {
            return itemIndex1 < itemIndex2 ? itemIndex1 : itemIndex2;
        } else {
            return itemIndex1 < itemIndex2 ? itemIndex2 : itemIndex1;
        }
    }

    @Override
    public boolean onLayoutBegin(Transform3D cameraTransform, long duration) {
        // The camera translation is a relative scroll: it is added to mScrollX, and its sign sets
        // the direction before clamping.
        cameraTransform.getTranslation(mTmpVec);
        mScrollX += mTmpVec.getX();
        mScrollDir = mTmpVec.getX() > 0 ? 3 : 2;

        mScrollX = adjustScrollDistance(mScrollX);

        return super.onLayoutBegin(cameraTransform, duration);
    }

    @Override
    public boolean onLayoutBegin(int itemIndex, long duration) {
        // Jumps the scroll target straight to the item's panel; the direction records whether this
        // moved the offset up or down.
        int panel = getPanel(itemIndex);
        float curScrollX = mScrollX;
        mScrollX = -panel * (mPanelWidth + mPanelSpacing);
        mScrollDir = mScrollX > curScrollX ? 3 : 2;

        return super.onLayoutBegin(itemIndex, duration);
    }

    @Override
    public boolean onLayoutBegin() {
        // Relayout without scrolling records no direction.
        mScrollDir = 1;
        return super.onLayoutBegin();
    }

    @Override
    public void onLayoutEnd() {
        // Places the three slot groups around the current panel and starts them animating over
        // mLayoutAnimDuration. The panel number comes from truncating |mScrollX| / d.
        float panelScrollDistance = mPanelWidth + mPanelSpacing;
        int panel = Math.abs((int) (mScrollX / panelScrollDistance));
        int cur = panel % 3;
        // prev and i are the slots before and after cur in the cycle 0→1→2→0.
        int prev = cur == 0 ? 2 : cur - 1;
        int i = cur == 2 ? 0 : cur + 1;
        float prevPanelX = (panel - 1) * panelScrollDistance;
        float nextPanelX = (panel + 1) * panelScrollDistance;

        int panelCount = getPanelCount();

        // At the first panel there is no previous one, so that slot is placed as panel 2, the
        // panel it will hold. At the last panel the next slot is placed two back for the same
        // reason.
        if (panel == 0) {
            prevPanelX = (panel + 2) * panelScrollDistance;
        }

        if (panel == panelCount - 1) {
            nextPanelX = (panel - 2) * panelScrollDistance;
        }

        if (mPanels[cur] != null) {
            mPanels[cur].animateTo(panel * panelScrollDistance, 0.0f, 0.0f, mLayoutAnimDuration);
        }

        if (mPanels[prev] != null) {
            mPanels[prev].animateTo(prevPanelX, 0.0f, 0.0f, mLayoutAnimDuration);
        }

        if (mPanels[i] != null) {
            mPanels[i].animateTo(nextPanelX, 0.0f, 0.0f, mLayoutAnimDuration);
        }

        // Figure out panel indicator
        float settleDistance = panel * panelScrollDistance + mScrollX;
        // Rounds to the nearer panel for the indicator: mScrollX -1600 with d 1000 gives panel 1,
        // an offset of -600, and so panel 2.
        if (Math.abs(settleDistance) > panelScrollDistance / 2) {
            panel++;
        }
        mPanelIndicator.update(panelCount, panel);

        // Use scroll animation
        ViewGroup3D.Scroller scroller = mAdapterView.getScroller();
        // The scroller animates to the clamped mScrollX with the eased interpolator.
        scroller.setInterpolator(mScrollInterpolator);
        scroller.scrollTo(mScrollX, 0.0f, 0.0f, mLayoutAnimDuration);
    }

    @Override
    public long setupEntryAnimation() {
        ViewGroup3D.Scroller scroller = mAdapterView.getScroller();
        // Entry starts from the current scroll x with z raised by 1000, eased in and out over 400
        // ms; the duration is returned so the caller can wait for it.
        scroller.setInterpolator(mEntryAnimInterpolator);
        scroller.scrollFrom(mScrollX, 0.0f, 0.0f + 1000.0f, ANIM_ENTRY_DURATION);

        return ANIM_ENTRY_DURATION;
    }

    @Override
    public long setupExitAnimation() {
        return 0;
    }

    @Override
    public int getRecyclerCacheSize() {
        return CACHE_SIZE;
    }

    /**
     * Clamps to [-getMaxScrollX(), 0], so scrolling cannot pass the first or last panel; with a
     * single panel the result is always 0.
     */
    private float adjustScrollDistance(float distance) {
        float hw = 0.0f;
        float maxScrollX = getMaxScrollX();
        hw = hw + maxScrollX;

        if (distance > 0.0f) {
            distance = 0.0f;
        } else if (distance < -hw) {
            distance = -hw;
        }

        return distance;
    }

    private float getMaxScrollX() {
        return (getPanelCount() - 1) * (mPanelWidth + mPanelSpacing);
    }

    /**
     * Returns the amount to add to mScrollX to land on a panel boundary. The panel is found by
     * truncation toward zero: mScrollX -1600 and d 1000 give panel -1 and 600 (land on panel 1).
     * Hint 2 subtracts d, giving -400 (panel 2); hint 1 does the same only when the 600 exceeds
     * half a panel; hint 3 keeps 600.
     */
    private float getDistanceToSettle(int dirHint) {
        float panelScrollDistance = mPanelWidth + mPanelSpacing;
        int panel = (int) (mScrollX / panelScrollDistance);
        float settleDistance = panel * panelScrollDistance - mScrollX;
        if (settleDistance == 0.0f) {
            settleDistance = 0.0f;
        } else if (dirHint == 2) {
            // Scrolling left: go to the next panel
            settleDistance -= panelScrollDistance;
        } else if (dirHint == 1) {
            // No direction: go to whichever panel is nearer
            if (Math.abs(settleDistance) > panelScrollDistance / 2) {
                settleDistance -= panelScrollDistance;
            }
        }

        return settleDistance;
    }

    private final float getScrollDistance(int panel, int col) {
        // Negative because panel p is shown at mScrollX = -(p * d); col shifts by whole cells.
        return -(panel * (mPanelWidth + mPanelSpacing) + col * mCellWidth);
    }

    private void scrollToNearestPanel(int dirHint, long duration) {
        float distance = getDistanceToSettle(dirHint);
        if (distance != 0.0f) {
            mAdapterView.scrollBy(distance, 0.0f, 0.0f, duration);
        }
    }

    private void scrollToPanel(int panel, long duration) {
        // Compute distance to scroll
        float x = getScrollDistance(panel, 0);

        // Relative distance from the current offset, since scrollBy takes a delta.
        float distance = x - mScrollX;
        if (distance != 0.0f) {
            mAdapterView.scrollBy(distance, 0.0f, 0.0f, duration);
        }
    }

    private int computeSelectionPos(int selPos) {
        int pos;
        // With no prior selection, the selector starts at the first item.
        if (selPos < 0) {
            pos = 0;
        } else {
            // Check existing selection position is in
            // current panel
            float panelScrollDistance = mPanelWidth + mPanelSpacing;
            // Panel number currently scrolled to, found by truncation, as in onLayoutEnd.
            int curPanel = Math.abs((int) (mScrollX / panelScrollDistance));

            int panel = getPanel(selPos);
            if (panel != curPanel) {
                // With 5x4 panels, selection 6 and current panel 2 of 43 items, the same cell is
                // index 46, which is past the end, so the selection falls back to 40.
                pos = getItemIndex(curPanel, getRow(selPos), getCol(selPos));
                if (pos >= mAdapterView.getCount()) {
                    pos = getItemIndex(curPanel, 0, 0);
                }
            } else {
                pos = selPos;
            }

            // Final clamp to the last item.
            if (pos >= mAdapterView.getCount()) {
                pos = mAdapterView.getCount() - 1;
            }
        }

        return pos;
    }

    private int getLeftItemOfItem(int itemIndex) {
        int panel = getPanel(itemIndex);
        int row = getRow(itemIndex);
        int col = getCol(itemIndex);

        // From column 0 it wraps to the last column of the previous panel, same row: index 24 on
        // 5x4 panels moves to 7. From the first panel's column 0 the index is returned unchanged.
        if (col == 0) {
            panel = panel - 1;
            col = mCols - 1;
        } else {
            col = col - 1;
        }

        if (panel < 0) {
            return itemIndex;
        } else {
            return getItemIndex(panel, row, col);
        }
    }

    private int getRightItemOfItem(int itemIndex) {
        int itemPanel = getPanel(itemIndex);
        int row = getRow(itemIndex);
        int col = getCol(itemIndex);
        int panel = itemPanel;

        // From the last column it moves to column 0 of the next panel, same row; if that item is
        // missing, row 0 of that panel is tried. With 43 items, index 27 tries 44, then lands on
        // 40.
        if (col == mCols - 1) {
            panel = panel + 1;
            col = 0;
        } else {
            col = col + 1;
        }

        int index = getItemIndex(panel, row, col);
        int itemCount = mAdapterView.getCount();
        if (index >= itemCount) {
            if (panel != itemPanel) {
                index = getItemIndex(panel, 0, col);
                if (index >= itemCount) {
                    index = itemIndex;
                }
            } else {
                // Within a panel, a missing right neighbour leaves the position unchanged.
                index = itemIndex;
            }
        }

        return index;
    }

    private int getTopItemOfItem(int itemIndex) {
        int row = getRow(itemIndex);
        // Up stops at row 0 and does not wrap across panels.
        if (row > 0) {
            int panel = getPanel(itemIndex);
            int col = getCol(itemIndex);
            itemIndex = getItemIndex(panel, row - 1, col);
        }

        return itemIndex;
    }

    private int getBottomItemOfItem(int itemIndex) {
        int index = itemIndex;
        int row = getRow(itemIndex);
        // Down stops at the last row or when the cell below has no item.
        if (row < mRows - 1) {
            int panel = getPanel(itemIndex);
            int col = getCol(itemIndex);
            index = getItemIndex(panel, row + 1, col);
            if (index >= mAdapterView.getCount()) {
                index = itemIndex;
            }
        }

        return index;
    }

    @Override
    public void onFocusChanged(boolean gainFocus, int direction) {
        if (mSelectionBehavior != null) {
            // The selector shows only when focus arrives without touch mode, at the last known
            // position; showSelector ignores -1.
            if (gainFocus && !mAdapterView.isInTouchMode()) {
                mSelectionBehavior.showSelector(mSelectionPos);
            } else {
                mSelectionBehavior.hideSelector();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (mSelectionBehavior != null) {
            if (hasWindowFocus) {
                // Regaining window focus in touch mode hides the selector; outside touch mode it
                // is left as it was.
                if (mAdapterView.isInTouchMode()) {
                    // InTouchMode - Hide the selection behavior
                    mSelectionBehavior.hideSelector();
                }
            }
        }
    }
}
