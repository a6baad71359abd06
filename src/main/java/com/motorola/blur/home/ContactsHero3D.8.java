package com.motorola.blur.home;

import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import com.motorola.blur.home.util.Logger;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.MotionEvent3D;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.PickManager;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.android.ActivityRenderTarget;
import com.motorola.ui3dv2.animation.AnimationSet3D;
import com.motorola.ui3dv2.animation.GotoAnimation;
import com.motorola.ui3dv2.utils.GraphUtils;
import com.motorola.ui3dv2.vecmath.Quaternion;
import com.motorola.ui3dv2.vecmath.Vector3f;

import java.util.ArrayList;

public class ContactsHero3D extends Monopolizer implements OverlayProvider {

    private static boolean DEBUG = HomeConfig.LOGD;

    /**
     * While set, refreshes wait. ExpandPreview.destroy() clears it and performs the refresh if
     * mRefreshNeeded.
     */
    private boolean mDeferRefresh = false;
    private boolean mRefreshNeeded = false;
    private boolean mSuppressScroll = false;


    private World3D mWorld;
    private ActivityRenderTarget mRenderTarget;
    private WorkspaceView mWorkspaceView;

    private Shape3D.OnTouchListener mDragListener;
    private Shape3D.OnTouchListener mContactTouchListener;
    private DragInfo mDragInfo;
    private int mTouchSlop;

    private ExpandPreview mExpandPreview;
    private DropPosition mDropPosition;
    private AnimationSet3D mAnimationSet;
    private AnimationSet3D.AnimationSet3DListener mAnimationEndListener;
    private Interpolator mDecelerateInterpolator;

    private Layout mCollapsedLayout;
    private Layout mExpandedLayout;


    /**
     * Per-shape bookkeeping kept under the "contactshero-extrainfo" user property. mAnimationIndex
     * selects the shape's animation in mAnimationSet.
     */
    private static class ExtraInfo {
        int mShapeIndex;
        int mAnimationIndex;
        int mMaterialAnimationIndex;
        int mX;
        int mY;
        boolean mIsBlank;

        ExtraInfo(int shapeIndex, int animationIndex, int materialAnimationIndex, int x, int y, boolean isBlank) {
            mShapeIndex = shapeIndex;
            mAnimationIndex = animationIndex;
            mMaterialAnimationIndex = materialAnimationIndex;
            mX = x;
            mY = y;
            mIsBlank = isBlank;
        }
    }

    private ArrayList<Shape3D> mContactShapes = new ArrayList<Shape3D>();

    /**
     * State for one drag of a contact shape. The instance is discarded when the drag ends.
     */
    private class DragInfo {
        private Animation.AnimationListener mDragAnimationCleanupListener;
        private InsertionPoint mInsertionPoint;
        private Shape3D mDragSource;
        private int mDragShapeIndex;
        private ContactAnimation mDragShapeAnimation;
        private boolean mDragging = false;
        private boolean mStartedMove = false;
        private float mDragShapeScale;
        private ArrayList<Shape3D> mDropTargets;

        /**
         * The source must carry an ExtraInfo, and its animation slot must hold a ContactAnimation,
         * or the casts below fail.
         */
        DragInfo(Shape3D source) {
            mInsertionPoint = new InsertionPoint();
            mDragSource = source;
            setNoBounceInterpolator();
            ExtraInfo info = (ExtraInfo)mDragSource.getUserProperty("contactshero-extrainfo");
            mDragShapeAnimation = (ContactAnimation)mAnimationSet.getAnimation(info.mAnimationIndex);
            mDragShapeAnimation.setInterpolator(mDecelerateInterpolator);
            mDragShapeAnimation.initDrag();
            mDragShapeIndex = info.mShapeIndex;
            float pixelPerfectZ = mWorkspaceView.getCamera().getPixelPerfectZ();
            float myZ = 75;
            // The drag shape is lifted to z = 75 (see moveDragShapeToEvent), so myZ must match
            // that depth. Screen coordinates converted to 3D are multiplied by this factor there.
            // For example, with pixelPerfectZ = 300 the scale is (300 + 75) / 300 = 1.25.
            mDragShapeScale = (pixelPerfectZ + myZ) / pixelPerfectZ;
            if (DEBUG) Logger.d("ContactsHero3D", "DragInfo() " + mDragShapeIndex);
        }

        private void destroy() {
            if (DEBUG) Logger.d("ContactsHero3D", "DragInfo.destroy");
            mInsertionPoint.destroy();
            if (mDragShapeAnimation != null) {
                mDragShapeAnimation.endDrag();
                mDragShapeAnimation.setAnimationListener(null);
                mDragShapeAnimation = null;
            }
            if (mDragSource != null) {
                GraphUtils.removeShapeTouchListener(mWorld, mDragSource, mDragListener);
                GraphUtils.setShapeTouchListener(mWorld, mDragSource, mContactTouchListener);
                mDragSource = null;
                // Clearing the listener makes initDragListener build a fresh one, with no
                // remembered last shape, for the next drag.
                mDragListener = null;
            }
        }

        private void initDragListener() {
            if (mDragListener == null) {
                mDragListener = new Shape3D.OnTouchListener() {
                    Shape3D mLastShape;
                    @Override
                    public void onTouch(Shape3D shape, MotionEvent3D ev) {
                        if (shape != mLastShape) {
                            if (DEBUG) Logger.d("ContactsHero3D", "mDragListener onTouch shape=" + shape);
                            mLastShape = shape;
                        }
                        switch (ev.getAction()) {
                            case ACTION_DOWN: {
                                if (shape != mDragSource) {
                                    /* if you touch a different shape, cancel */
                                    endDrag(true);
                                }
                                break;
                            }
                            case ACTION_MOVE: {
                                float x = ((MotionEvent)ev.getNativeEvent()).getX();
                                float y = ((MotionEvent)ev.getNativeEvent()).getY();
                                Shape3D hoverShape = mWorld.getPickManager().getTouchTarget(mRenderTarget,
                                            (int) x, (int) y, getDropTargets());
                                mInsertionPoint.show((MotionEvent)ev.getNativeEvent(), mDragSource, hoverShape);
                                // The first move only records that movement began. dragTo starts
                                // from the second move event onward.
                                if (!mStartedMove) {
                                    mStartedMove = true;
                                    /* delay live drag animation for a bit */
                                } else {
                                    mDragShapeAnimation.dragTo((MotionEvent)ev.getNativeEvent());
                                }
                                break;
                            }
                            case ACTION_UP: {
                                // Scrolling is re-enabled on every way a drag can end, UP or
                                // CANCEL.
                                mSuppressScroll = false;
                                drop((MotionEvent)ev.getNativeEvent());
                                break;
                            }
                            case ACTION_CANCEL : {
                                /* clean up and animate out */
                                mSuppressScroll = false;
                                cancelDrag();
                                break;
                            }
                        }
                    }
                };
            }
        }

        /**
         * returnDragShape animates the source back to its slot. Either way the drag state and
         * mDropPosition are cleared.
         */
        private void endDrag(boolean returnDragShape) {
            if (DEBUG) Logger.d("ContactsHero3D", "endDrag dragging=" + mDragging +
                        " return=" + returnDragShape + " info=" + mDragInfo);
            // Animates the shape back to its slot in the expanded layout. It also defers refreshes
            // so the layout isn't rebuilt mid-animation.
            synchronized (ContactsHero3D.this) {
                if (returnDragShape && mDragSource != null) {
                    ExtraInfo info = (ExtraInfo)mDragSource.getUserProperty("contactshero-extrainfo");
                    int index = info.mShapeIndex;
                    mDeferRefresh = true;
                    mDragShapeAnimation.setGoal(mExpandedLayout.getPosition(index), new Quaternion(), 1);
                    mAnimationSet.startNow();
                }
            }
            mDragging = false;
            mStartedMove = false;
            // This destroys the outer mDragInfo, which may be this same instance, and clears the
            // reference.
            if (mDragInfo != null) {
                mDragInfo.destroy();
                mDragInfo = null;
            }
            mDropPosition = null;
        }

        /**
         * Releases the drag source, clears the motion target, then ends the drag without animating
         * back.
         */
        public void cleanupDrag() {
            if (DEBUG) Logger.d("ContactsHero3D", "cleanupDrag");
            synchronized (ContactsHero3D.this) {
                destroy();
                mWorld.getPickManager().setMotionTarget(null);
                endDrag(false);
            }
        }

        private void moveDragShapeToEvent(MotionEvent ev) {
            float x = PickManager.convert2Dto3DX(mRenderTarget, ev.getX()) * mDragShapeScale;
            float y = PickManager.convert2Dto3DY(mRenderTarget, ev.getY()) * mDragShapeScale;
            if (DEBUG) Logger.d("ContactsHero3D", "moveDragShapeToEvent x=" + x + " y=" + y);
            Vector3f trans = new Vector3f(x, y, 75);
            Quaternion rot = new Quaternion();
            mDragShapeAnimation.setGoal(trans, rot, 1);
            mDragShapeAnimation.setDuration(100);
            startDragMove(ev);
        }

        private void startDragMove(MotionEvent ev) {
            // The source has already been released, so tear the drag down instead of starting it.
            if (mDragSource == null) {
                cleanupDrag();
                return;
            }
            initDragListener();
            mDragging = true;
            if (DEBUG) {
                ContactProvider.ContactInfo contactInfo
                        = (ContactProvider.ContactInfo)mDragSource.getUserProperty("contactshero-info");
                Logger.d("ContactsHero3D", "startDragMove id=" + contactInfo.mContactId);
            }
            GraphUtils.removeShapeTouchListener(mWorld, mDragSource, mContactTouchListener);
            GraphUtils.setShapeTouchListener(mWorld, mDragSource, mDragListener);
            // This listener is only attached by cancelDrag. When the return animation ends it
            // detaches itself and runs cleanupDrag.
            mDragAnimationCleanupListener = new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }
                public void onAnimationRepeat(Animation animation) {
                }
                public void onAnimationEnd(Animation animation) {
                    if (DEBUG) Logger.d("ContactsHero3D", "startDragMove onAnimationEnd");
                    if (mDragShapeAnimation != null) {
                        mDragShapeAnimation.setAnimationListener(null);
                    }
                    cleanupDrag();
                }
            };
            PickManager pickManager = mWorld.getPickManager();
            // Further motion events go to the dragged shape until cleanupDrag clears the motion
            // target with null.
            pickManager.setMotionTarget(mDragSource);
        }

        /**
         * The list is built once per DragInfo and then reused, so shapes added later in the same
         * drag are never targets. Shapes with no contact info are always included. The drag source
         * and "most likely" shapes are left out.
         */
        private ArrayList<Shape3D> getDropTargets() {
            if (mDropTargets == null) {
                ArrayList<Shape3D> targets = new ArrayList<Shape3D>();
                for (Shape3D shape : mContactShapes) {
                    ContactProvider.ContactInfo info
                        = (ContactProvider.ContactInfo)shape.getUserProperty("contactshero-info");
                    if (info == null ||
                        (!isMostLikely(shape, info) && shape != mDragSource)) {
                        targets.add(shape);
                    }
                }
                mDropTargets = targets;
            }
            return mDropTargets;
        }

        protected void drop(MotionEvent ev) {
            // Touch handling goes back to the contact listener before the outcome is known, so
            // both the drop path and the cancel path leave it restored.
            GraphUtils.removeShapeTouchListener(mWorld, mDragSource, mDragListener);
            GraphUtils.setShapeTouchListener(mWorld, mDragSource, mContactTouchListener);
            boolean dropped = false;
            if (DEBUG) Logger.d("ContactsHero3D", "drop ");
            // mDropPosition stays null unless a drop position was set during the drag. With it
            // null the drop always falls through to cancelDrag.
            if (mDropPosition != null) {
                if (DEBUG) Logger.d("ContactsHero3D", "canDrop");
                Shape3D droppedShape;
                // The target is the neighbour on the side the shape came from. Moving right and
                // dropping before index 3 picks shape 2. Moving left and dropping after index 3
                // picks shape 4. mDropIndex must leave index - 1 or index + 1 inside
                // mContactShapes.
                if (mDropPosition.mMoveRight) {
                    if (mDropPosition.mDropAfter) {
                        droppedShape = mContactShapes.get(mDropPosition.mDropIndex);
                    } else {
                        droppedShape = mContactShapes.get(mDropPosition.mDropIndex - 1);
                    }
                } else {
                    if (mDropPosition.mDropAfter) {
                        droppedShape = mContactShapes.get(mDropPosition.mDropIndex + 1);
                    } else {
                        droppedShape = mContactShapes.get(mDropPosition.mDropIndex);
                    }
                }
                // Dropping a shape onto itself is not a move, so it is cancelled and animates
                // back.
                if (droppedShape != mDragSource) {
                    rearrange(mDragSource, droppedShape);
                    dropped = true;
                }
            }
            if (!dropped) {
                cancelDrag();
            } else {
                endDrag(false);
            }
        }

        private void cancelDrag() {
            if (DEBUG) Logger.d("ContactsHero3D", "cancelDrag");
            if (mDragShapeAnimation != null) {
                mDragShapeAnimation.setAnimationListener(mDragAnimationCleanupListener);
            }
            endDrag(true);
        }

    }

    /**
     * Vertical-drag preview of the collapsed row. Shapes fan out in proportion to the drag
     * distance.
     */
    private class ExpandPreview {
        private int[] mExpandAnimationIndices;
        private ExtraInfo[] mShapeInfos;
        private Vector3f[] mPositions;
        private Quaternion[] mRotations;

        private boolean mCanOpen = false;
        private boolean mIsPreviewing = false;
        private boolean mAllowContactAction = true;
        private float mLastPercent = 0;
        private float mStartY;

        /**
         * Only the first mCollapsedLayout.mColumns shapes take part, so mContactShapes must hold
         * at least that many. Refresh is deferred until destroy().
         */
        ExpandPreview(MotionEvent ev) {
            float startY = PickManager.convert2Dto3DY(mRenderTarget, ev.getY());
            mStartY = startY;

            int startRow = 0;
            int endRow = mCollapsedLayout.mColumns - 1;

            /* initialize array */
            int numShapes = endRow - startRow + 1;
            mDeferRefresh = true;
            mExpandAnimationIndices = new int[numShapes];
            mShapeInfos = new ExtraInfo[numShapes];
            mPositions = new Vector3f[numShapes];
            mRotations = new Quaternion[numShapes];

            for (int row = startRow; row <= endRow; row++) {
                int i = row - startRow;
                Shape3D shape = mContactShapes.get(row);
                mPositions[i] = new Vector3f();
                mRotations[i] = new Quaternion();
                ExtraInfo info = (ExtraInfo)shape.getUserProperty("contactshero-extrainfo");
                mShapeInfos[i] = info;
                GotoAnimation anim = (GotoAnimation)mAnimationSet.getAnimation(info.mAnimationIndex);
                mExpandAnimationIndices[i] = info.mAnimationIndex;
                anim.setInterpolator(mDecelerateInterpolator);
            }
        }

        void destroy() {
            if (DEBUG) Logger.d("ContactsHero3D", "ExpandPreview destroy ");
            /* allow long press again */
            mWorkspaceView.setLongClickable(true);

            /* release animation indices */
            mExpandAnimationIndices = null;
            // Releases the outer reference so a new preview can be created.
            mExpandPreview = null;
            // Runs at most one pending refreshViews() that was held back while deferring.
            mDeferRefresh = false;
            if (mRefreshNeeded) {
                mRefreshNeeded = false;
                refreshViews();
            }
        }

        private int getDragAnimationIndex(int i) {
            return mExpandAnimationIndices[i];
        }

        private Vector3f getOriginalTranslation(int i) {
            return mCollapsedLayout.getPosition(mShapeInfos[i].mShapeIndex);
        }

        private float getOriginalScale(int i) {
            // Collapsed shapes are always at scale 1.
            return 1;
        }

        void returnToOriginalPosition() {
            if (DEBUG) Logger.d("ContactsHero3D", "ExpandPreview returnToOriginalPosition isPreviewing=" + isPreviewing());
            // If the preview never started, no shape moved, so it is torn down at once without
            // animating.
            if (!isPreviewing()) {
                destroy();
            } else {
                int numShapes = mShapeInfos.length;
                Quaternion carTileRotate = new Quaternion();
                for (int i = 0;i < numShapes;i++) {
                    int animationIndex = getDragAnimationIndex(i);
                    GotoAnimation anim = (GotoAnimation)mAnimationSet.getAnimation(animationIndex);
                    anim.setGoal(getOriginalTranslation(i), carTileRotate, getOriginalScale(i));
                    anim.setDuration(100);
                }
                // The set's listener is swapped out only for this return animation. It is restored
                // before destroy() runs.
                mAnimationSet.setAnimationListener(new AnimationSet3D.AnimationSet3DListener () {
                    public void onAnimationEnd(AnimationSet3D animation) {
                        if (DEBUG) Logger.d("ContactsHero3D", "ExpandPreview onAnimationEnd ");
                        mAnimationSet.setAnimationListener(mAnimationEndListener);
                        destroy();
                    }
                });
                mAnimationSet.startNow();
            }
        }

        boolean isOverThreshold() {
            return mCanOpen;
        }

        boolean isPreviewing() {
            return mIsPreviewing;
        }

        boolean allowContactAction() {
            return mAllowContactAction;
        }

        private boolean expandToEvent(MotionEvent ev) {
            float y = PickManager.convert2Dto3DY(mRenderTarget, ev.getY());
            boolean didSomething;
            // Movement under 5 units counts as none. The method returns false so the touch can
            // still become a long press.
            if (Math.abs(y - mStartY) < 5) {
                /* if you havent moved, allow long press */
                mAllowContactAction = true;
                didSomething = false;
            } else {
                mIsPreviewing = true;
                // Past the touch slop the gesture counts as an expand, not a contact tap. Between
                // 5 units and the slop it previews but still allows the contact action.
                if (Math.abs(y - mStartY) > mTouchSlop) {
                    mAllowContactAction = false;
                } else {
                    mAllowContactAction = true;
                }
                // 120 units of vertical travel is a full expansion. A 60-unit move gives ±0.5.
                // Values are clamped to [-1, 1], and reaching either end sets mCanOpen.
                float percentDrag = (y - mStartY) / 120;
                if (!mAllowContactAction) {
                    /* if you expand, you can't long click */
                    mWorkspaceView.setLongClickable(false);
                }
                if (percentDrag < -1) {
                    mCanOpen = true;
                    percentDrag = -1;
                } else if (percentDrag > 1) {
                    mCanOpen = true;
                    percentDrag = 1;
                } else {
                    mCanOpen = false;
                }
                // Changes under 0.03 (about 3.6 units) skip re-animating. mLastPercent keeps the
                // last applied value, so small steps still add up.
                if (Math.abs(mLastPercent - percentDrag) < 0.03f) {
                    /* do not do anything if you move by a very small amount */
                    didSomething = true;
                } else {
                    mLastPercent = percentDrag;
                    int numShapes = mShapeInfos.length;

                    boolean expandVertical = mExpandedLayout.isPortrait();
                    /*
                     * initialize the offsets for the animations
                     */
                    for (int i = 0;i < numShapes;i++) {
                        Vector3f[] CONTACTSHERO_DRAG_DISPLACE_OFFSET =
                            expandVertical ? HomeConsts.CONTACTSHERO_DRAG_DISPLACE_PORTRAIT_OFFSET
                                           : HomeConsts.CONTACTSHERO_DRAG_DISPLACE_LANDSCAPE_OFFSET;

                        float[] CONTACTSHERO_DRAG_DISPLACE_ROTATION =
                            expandVertical ? HomeConsts.CONTACTSHERO_DRAG_DISPLACE_PORTRAIT_ROTATION
                                           : HomeConsts.CONTACTSHERO_DRAG_DISPLACE_LANDSCAPE_ROTATION;

                        // Goal position = collapsed position + offset × percent. Rotation is also
                        // proportional to percent. Both offset tables need at least numShapes
                        // entries.
                        mPositions[i].set(CONTACTSHERO_DRAG_DISPLACE_OFFSET[i]);
                        mPositions[i].multiplyLocal(percentDrag);
                        mPositions[i].addLocal(mCollapsedLayout.getPosition(i));
                        mRotations[i].setFromEuler(CONTACTSHERO_DRAG_DISPLACE_ROTATION[i] * percentDrag, 0, 0);

                        GotoAnimation anim = (GotoAnimation)mAnimationSet.getAnimation(getDragAnimationIndex(i));
                        anim.setGoal(mPositions[i], mRotations[i]);
                        anim.setDuration(100);
                    }
                    mAnimationSet.startNow();
                    // Reports the event as consumed only once the contact action is disabled.
                    didSomething = !mAllowContactAction;
                }
            }
            return didSomething;
        }

    }

    private class AddRemoveObject {
        Group mParent;
        Node mChild;

        AddRemoveObject(Group parent, Node child) {
            mParent = parent;
            mChild = child;
        }
    }

}
