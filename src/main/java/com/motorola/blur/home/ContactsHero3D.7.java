package com.motorola.blur.home;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.animation.AnimationUtils;

import com.motorola.blur.home.dnd.NodeAnimation;
import com.motorola.blur.home.ui3dv2.AnimationSet3DHelper;
import com.motorola.blur.home.ui3dv2.MaterialStateToAnimation;
import com.motorola.blur.home.util.Logger;
import com.motorola.ui3dv2.ArmingCondition;
import com.motorola.ui3dv2.Camera;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.MaterialState;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.PickManager;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.android.ActivityRenderTarget;
import com.motorola.ui3dv2.android.utils.ViewShape;
import com.motorola.ui3dv2.animation.AnimationSet3D;
import com.motorola.ui3dv2.utils.GraphUtils;
import com.motorola.ui3dv2.vecmath.Vector3f;

/**
 * Entry point for the 3D Contacts Hero.
 */
public class ContactsHero3D extends Monopolizer
        implements OverlayProvider {

    ///////////////////////////////////////////////////////////////////////////
    // Statics
    ///////////////////////////////////////////////////////////////////////////

    /** Debug flag */
    private static boolean DEBUG = HomeConfig.LOGD;

    ///////////////////////////////////////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Deferring the updating of the Model UI. This is set during a drag
     * operation.
     */
    private boolean mDeferRefresh = false;

    /**
     * Indicates that swapping and animating of the items is currently in
     * progress.
     */
    private boolean mSwitchingAnimation = false;

    /**
     * Widget hider. Non-null when animating widget hiding/showing
     */
    private WidgetHider mWidgetHider;

    private BounceInterpolator mBounceInterpolator;

    /**
     * Suppress scroll operation. This is set when a drag operation starts.
     */
    private boolean mSuppressScroll = false;

    /**
     * The behavior used to animate from one state to the next.
     */
    private AnimationSet3D mAnimationSet;
    private World3D mWorld;
    private ActivityRenderTarget mRenderTarget;

    /**
     * Information about each item in the system. There will be several stored
     * here along with information about their state.
     */
    private static class ExtraInfo {
        /**
         * Shape index
         */
        int mShapeIndex;
        /**
         * Animation index for goto animation
         */
        int mAnimationIndex;
        /**
         * Animation index for shape material animation
         */
        int mMaterialAnimationIndex;
        /**
         * Grid position
         */
        int mX, mY;
        /**
         * Indicator for a blank space.
         */
        boolean mIsBlank;

        /**
         * Constructor
         * 
         * @param shapeIndex Shape index.
         * @param animationIndex Animation Index.
         * @param materialAnimationIndex Material Animation Index.
         * @param x Grid space of x-axis.
         * @param y Grid space of y-axis
         * @param isBlank Boolean to set mIsBlank.
         */
        ExtraInfo(int shapeIndex, int animationIndex, int materialAnimationIndex, int x, int y,
                boolean isBlank) {
            mShapeIndex = shapeIndex;
            mAnimationIndex = animationIndex;
            mMaterialAnimationIndex = materialAnimationIndex;
            mX = x;
            mY = y;
            mIsBlank = isBlank;
        }
    }

    /**
     * The animation responsible for dragging an item around.
     */
    private class ContactAnimation extends NodeAnimation {
        /** The z-position threshold to say that this animation has finished */
        private float mPPZThreshold;

        /** True if this animation has been initialized, false otherwise */
        private boolean mInitialized;

        /** Scratch variable used in the compute function */
        private Vector3f mCalculation = new Vector3f();

        /** Start time. */
        private long mStartTime;

        /** Previous time. */
        private long mPreviousTime;

        private VelocityTracker mVelocityTracker;
        private float mLastX;
        private float mLastY;
        private long mLastDragTime;

        /** True if this animation is currently bouncing */
        private boolean mBouncing = false;

        /**
         * This is set during compute and keeps track of whether the animation
         * should end or not. This is only used when bouncing.
         */
        private boolean mLastCompute = false;

        private float mBounceFactor;

        private float mItemOffset;

        /**
         * Constructor of the class.
         * 
         * @param world The world that the animation is in
         * @param camera The camera that we're animating against
         * @param target The Shape3D that this animation will be attached to
         */
        ContactAnimation(World3D world, Camera camera, Shape3D target) {
            super(world, camera, target);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void doInitialize() {
            // Snapshot the current transform as both original and goal, so a compute that runs
            // before any setGoal leaves the shape where it is.
            mOriginalTranslation.set(mCurrentTranslation);
            mOriginalScale = mCurrentScale;
            mOriginalRotation.set(mCurrentRotation);
            mGoalTranslation.set(mCurrentTranslation);
            mGoalRotation.set(mCurrentRotation);

            // The pixel perfect scale is initialized one loop later from a
            // OneShotBehavior.
            mInitialized = true;
            // initPPZScale runs one world loop later from this one-shot behavior, while
            // mInitialized is already true, so dragTo can run before it and scale with whatever
            // mPPZScale holds at that point.
            mWorld.addBehavior(new GraphUtils.OneShotBehavior() {
                public void commit(ArmingCondition reason) {
                    ContactAnimation.this.initPPZScale();
                }
            });
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isInitialized() {
            return mInitialized;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void checkDestroyed() {
        }

        private void initDrag() {
            mVelocityTracker = VelocityTracker.obtain();
        }

        private void dragTo(final MotionEvent ev) {
            // Events that arrive before initialization are queued on mPendingList and replayed
            // through dragTo, rather than dropped.
            synchronized (this) {
                if (!isInitialized()) {
                    if (DEBUG) {
                        Logger.d("ContactsHero3D", "ContactAnimation.dragTo not initialized");
                    }
                    mPendingList.add(new Runnable() {
                        public void run() {
                            ContactAnimation.this.dragTo(ev);
                        }
                    });
                    return;
                }
            }

            // Both flags are set before the throttle checks, so throttled or tiny moves still keep
            // refresh deferred and scrolling suppressed.
            ContactsHero3D.this.mDeferRefresh = true;
            // scrolling is suppressed during the drag
            ContactsHero3D.this.mSuppressScroll = true;

            // throttle drag updates
            long time = AnimationUtils.currentAnimationTimeMillis();
            // At most one update per 10 ms, which is about 100 per second.
            if (time - mLastDragTime < 10) {
                return;
            }
            mLastDragTime = time;

            float x = PickManager.convert2Dto3DX(ContactsHero3D.this.mRenderTarget, ev.getX());
            float y = PickManager.convert2Dto3DY(ContactsHero3D.this.mRenderTarget, ev.getY());

            // ignore moves of less than one unit in both directions
            if (Math.abs(x - mLastX) < 1 && Math.abs(y - mLastY) < 1) {
                return;
            }

            mLastX = x;
            mLastY = y;

            // initDrag must have run first; the tracker is null before that and after endDrag. The
            // 1000 makes velocities per second.
            mVelocityTracker.addMovement(ev);
            mVelocityTracker.computeCurrentVelocity(1000);

            // x and y are scaled by mPPZScale; z keeps the goal depth.
            mTempTranslation.setX(mPPZScale * x);
            mTempTranslation.setY(mPPZScale * y);
            // the z does not change on a drag
            mTempTranslation.setZ(mGoalTranslation.getZ());

            // The velocity is passed to getRotation with this scale to tilt the item while it
            // moves.
            float velocityScale = 400;
            getRotation(mVelocityTracker.getXVelocity(), mVelocityTracker.getYVelocity(),
                    velocityScale, mTempRotation);

            // set the goal and the duration. the amount of rotation off of
            // the goal can be changed with the velocityScale parameter
            // above.
            setGoal(mTempTranslation, mTempRotation, mGoalScale);
            // A zero offset and a 25 ms duration make each update chase the finger almost at once;
            // the next accepted move replaces the goal.
            setStartOffset(0);
            setDuration(25);

            ContactsHero3D.this.mAnimationSet.startNow();
        }

        private void endDrag() {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }

        /**
         * Switches compute to the bounce branch. mBounceFactor goes back to 0 so the bounce runs
         * from its start.
         */
        void setBounceInterpolator(float itemOffset) {
            mBouncing = true;
            mItemOffset = itemOffset;
            mBounceFactor = 0;
        }

        void setNotBouncing() {
            mBouncing = false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void compute(float interpolatedTime) {
            // The bounce branch steps by wall-clock deltaTime and uses interpolatedTime only to
            // detect the end.
            if (mBouncing) {
                if (interpolatedTime >= 1.0f) {
                    mLastCompute = true;
                }

                // handle last compute
                if (mLastCompute) {
                    // finish up here.
                    mCurrentTranslation.set(mGoalTranslation);
                    mCurrentRotation.set(mGoalRotation);
                    mTransform.setTranslation(mCurrentTranslation);
                    mTransform.setRotation(mCurrentRotation);
                    cancel();
                    reset();
                    mLastCompute = false;
                    return;
                }

                if (hasEnded()) {
                    return;
                }

                // calculate elapsed time.
                long time = AnimationUtils.currentAnimationTimeMillis();
                // Seconds since the previous frame. setStartTime resets mPreviousTime, so the
                // first frame measures from the start time.
                float deltaTime = (time - mPreviousTime) / 1000.0f;
                mPreviousTime = time;

                // compute the bounce interpolation
                float bounceInterpolationValue = 0.0f;
                // For example, itemOffset 0.5 gives speed 2.0. The factor then grows by 4.0 per
                // second and the dip lasts 0.25 s.
                float bounceSpeed = 1.5f + mItemOffset;
                if (mBounceFactor < 1.0f) {
                    mBounceFactor += bounceSpeed * 2.0f * deltaTime;
                    // Clamped at 1. After that the branch is skipped and bounceInterpolationValue
                    // stays 0.
                    if (mBounceFactor > 1.0f) {
                        mBounceFactor = 1.0f;
                    }
                    float gravityFactor = ContactsHero3D.this.mBounceInterpolator
                            .getInterpolation(mBounceFactor);
                    // gravityFactor 1 gives -12, and the 10x below turns that into a z offset of
                    // -120.
                    bounceInterpolationValue = ContactsHero3D.lerp(0.0f, -12.0f, gravityFactor);
                }

                // This is just a convenient number 12 that affords something
                // quick but not instant.
                float weight = 12.0f * deltaTime * bounceSpeed;
                float maxRotation = 12.0f * deltaTime;

                synchronized (this) {

                    boolean last = true;

                    // handle translation
                    mStartTranslation.set(mCurrentTranslation);
                    mCurrentTranslation.lerp(mStartTranslation, mGoalTranslation, weight);
                    
                    // use bounce interpolation calculated above 
                    // use 10.0 to make the bounce height or fall depth
                    mCurrentTranslation.addLocal(0.0f, 0.0f, 10.0f * bounceInterpolationValue);
                    mTransform.setTranslation(mCurrentTranslation);

                    // subtract current translation against the goal
                    mCalculation.set(mGoalTranslation);
                    mCalculation.subtractLocal(mCurrentTranslation);

                    // xy threshold is hard coded to 1 pixel
                    if (Math.abs(mCalculation.getX()) > 1 || Math.abs(mCalculation.getY()) > 1
                            || Math.abs(mCalculation.getZ()) > mPPZThreshold) {
                        last = false;
                    }

                    // handle rotation
                    mStartRotation.set(mCurrentRotation);
                    mCurrentRotation.slerp(mCurrentRotation, mGoalRotation, maxRotation);
                    mTransform.setRotation(mCurrentRotation);

                    float dw = mCurrentRotation.getW() - mGoalRotation.getW();
                    float dx = mCurrentRotation.getX() - mGoalRotation.getX();
                    float dy = mCurrentRotation.getY() - mGoalRotation.getY();
                    float dz = mCurrentRotation.getZ() - mGoalRotation.getZ();

                    // threshold of 0.1 on the quaternion components
                    if (!last && dw > 0.1f || dx > 0.1f || dy > 0.1f || dz > 0.1f) {
                        last = false;
                    }

                    // if we are done then we go to the next iteration and it
                    // will finish
                    // out without the interpolation
                    if (last) {
                        mLastCompute = true;
                    }
                }
            } else {
                // Snap to the goal before super.compute so the final frame lands exactly on it.
                if (interpolatedTime >= 1.0f) {
                    mCurrentTranslation.set(mGoalTranslation);
                    mCurrentRotation.set(mGoalRotation);
                    mCurrentScale = mGoalScale;
                }
                super.compute(interpolatedTime);
            }

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setStartTime(long startTimeMillis) {
            mStartTime = startTimeMillis;
            mPreviousTime = startTimeMillis;
            mLastCompute = false;
            // 1% of the pixel-perfect z, sign dropped. For example, -500 gives 5.
            mPPZThreshold = Math.abs(mCamera.getPixelPerfectZ() * 0.01f);
            super.setStartTime(startTimeMillis);
        }
    }

    /**
     * Walks grid cells in row-major order. With 4 columns, next() from (3,0) gives (0,1).
     */
    private static class Gridifier {
        int mNextX;
        int mNextY;
        Layout mLayout;

        Gridifier(Layout layout, int x, int y) {
            mNextX = x;
            mNextY = y;
            mLayout = layout;
        }

        void next() {
            mNextX += 1;
            if (mNextX >= mLayout.mColumns) {
                mNextX = 0;
                mNextY += 1;
            }
        }

        int getX() {
            return mNextX;
        }

        int getY() {
            return mNextY;
        }

        /**
         * The shape must carry an ExtraInfo under "contactshero-extrainfo"; only its mX and mY are
         * overwritten.
         */
        void setGrid(Shape3D shape) {
            ExtraInfo info = (ExtraInfo)shape.getUserProperty("contactshero-extrainfo");
            info.mX = getX();
            info.mY = getY();
        }
    }

    /**
     * Rather than an array of integers, return this so we can see the intention
     * of the drop.
     */
    static class DropPosition {
        /** The index to drop at */
        int mDropIndex;

        /** True if dropping after that index */
        boolean mDropAfter;

        /**
         * True if moving items to the right
         */
        boolean mMoveRight;

        /**
         * Constructor of the class.
         * 
         * @param index The index of where to drop
         * @param after True if we should drop after the specified index, false
         *            if before
         * @param moveRight True if we're moving items to the right, false if we
         *            aren't.
         */
        DropPosition(int index, boolean after, boolean moveRight) {
            mDropIndex = index;
            mDropAfter = after;
            mMoveRight = moveRight;
        }
    }

    /**
     * Animates the panel's cells. On expand, mWidgetRoot comes forward to z 0 at scale 1, and the
     * other cells are pushed back and faded.
     */
    private class WidgetHider {
        private WorkspacePanelView mPanelView;
        private HSShadowedViewShape mWidgetRoot;
        private boolean mExpanding;
        private int[] mWidgetAnimationIndices;
        private int[] mWidgetMaterialAnimationIndices;
        private int[] mWidgetMaterialSleeveAnimationIndices;
        private AnimationSet3D mWidgetAnimationSet;
        private Vector3f[] mWidgetPositions;
        private float[] mWidgetScales;
        private World3D mWorld;

        WidgetHider(WorkspacePanelView panelView,
                HSShadowedViewShape widgetRoot,
                World3D world) {
            mPanelView = panelView;
            mWidgetRoot = widgetRoot;
            mWorld = world;
            initialize();
        }

        /**
         * Clearing the outer mWidgetHider means the next hide or show needs a new hider.
         */
        private synchronized void destroy() {
            if (DEBUG) {
                Logger.d("ContactsHero3D", "WidgetHider.destroy");
            }
            mWorld.removeBehavior(mWidgetAnimationSet);
            mWidgetAnimationSet = null;
            mWidgetHider = null;
        }

        /**
         * The arrays are sized to the child count at this point. moveWidgets indexes them by the
         * current count, so the cell group must not grow while this hider lives.
         */
        private void initialize() {
            if (mWidgetAnimationSet == null) {
                Group g = mPanelView.getCellGroup();
                int numWidgets = g.getNumChildren();
                mWidgetAnimationSet = new AnimationSet3D();
                mWidgetAnimationSet
                        .setAnimationListener(new AnimationSet3D.AnimationSet3DListener() {
                            public void onAnimationEnd(AnimationSet3D animation) {
                                if (DEBUG) {
                                    Logger.d("ContactsHero3D",
                                            "WidgetHider.onAnimationEnd mExpanding=" + mExpanding
                                                    + " switching=" + mSwitchingAnimation);
                                }
                                // keep the hider while expanded or while a switching animation runs
                                if (!mExpanding && !mSwitchingAnimation) {
                                    WidgetHider.this.destroy();
                                }
                            }
                        });
                mWidgetAnimationIndices = new int[numWidgets];
                mWidgetMaterialAnimationIndices = new int[numWidgets];
                mWidgetMaterialSleeveAnimationIndices = new int[numWidgets];

                for (int i = 0; i < numWidgets; i++) {
                    // -1 means "no material animation"; moveWidgets skips those slots.
                    mWidgetMaterialAnimationIndices[i] = -1;
                    mWidgetMaterialSleeveAnimationIndices[i] = -1;
                }

                for (int i = 0; i < numWidgets; i++) {
                    Node n = g.getChild(i);
                    mWidgetAnimationIndices[i] = AnimationSet3DHelper.addGotoAnimation(
                            mWidgetAnimationSet, n);
                    MaterialState material;
                    // mWidgetRoot and children that are not HSShadowedViewShape get only the goto
                    // animation, no material fade.
                    if (n instanceof HSShadowedViewShape && n != mWidgetRoot) {
                        HSShadowedViewShape hs = (HSShadowedViewShape)n;
                        if (hs.getNode() instanceof WidgetDecompViewShape) {
                            WidgetDecompViewShape wd = (WidgetDecompViewShape)hs.getNode();
                            material = wd.getBodyShape().getMaterial(36);
                            if (material != null) {
                                mWidgetMaterialAnimationIndices[i] = AnimationSet3DHelper
                                        .addMaterialAnimationForMaterial(
                                                mWidgetAnimationSet, material);
                            } else {
                                Logger.e("ContactsHero3D", "WidgetHider.initialize failed to set a widget body material child=" + i);
                            }
                            material = wd.getSleeveShape().getMaterial(36);
                            if (material != null) {
                                mWidgetMaterialSleeveAnimationIndices[i] = AnimationSet3DHelper
                                        .addMaterialAnimationForMaterial(mWidgetAnimationSet, material);
                            } else {
                                Logger.e("ContactsHero3D", "WidgetHider.initialize failed to set a widget sleeve material child=" + i);
                            }
                        } else {
                            ViewShape s = hs.getViewShape();
                            material = s.getMaterial(36);
                            if (material != null) {
                                mWidgetMaterialAnimationIndices[i] = AnimationSet3DHelper
                                        .addMaterialAnimationForMaterial(mWidgetAnimationSet, material);
                            } else {
                                Logger.e("ContactsHero3D", "WidgetHider.initialize failed to set a widget material child=" + i);
                            }
                        }
                    }
                }
                // The set is added to the world once, here, and removed only in destroy.
                mWorld.addBehavior(mWidgetAnimationSet);
            }
        }

        /**
         * The render manager's thread check runs before any goal changes.
         */
        private synchronized void moveWidgets(boolean expanding, boolean immediate) {
            Logger.d("ContactsHero3D", "WidgetHider.moveWidgets expanding=" + expanding);

            // check the thread of the world's render manager
            mWorld.getRenderManager().commitThreadCheck();

            Group g = mPanelView.getCellGroup();
            int numWidgets = g.getNumChildren();
            // Positions and scales are captured only on the first call. Every later collapse
            // returns to those first values, even if moveWidgets is called more than once.
            if (mWidgetPositions == null) {
                mWidgetPositions = new Vector3f[numWidgets];
                mWidgetScales = new float[numWidgets];
                for (int i = 0; i < numWidgets; i++) {
                    Node n = g.getChild(i);
                    mWidgetPositions[i] = new Vector3f();
                    n.getLocalTranslation(mWidgetPositions[i]);
                    mWidgetScales[i] = n.getLocalScale();
                }
            }
            // "immediate" still uses a 1 ms animation, not a direct jump.
            long animationTime = immediate ? 1 : 350;
            Vector3f translation = new Vector3f();
            float scale;
            float material;
            mExpanding = expanding;
            for (int i = 0; i < numWidgets; i++) {
                HSShadowedViewShape n = (HSShadowedViewShape)g.getChild(i);
                int animationIndex = mWidgetAnimationIndices[i];
                if (n == mWidgetRoot) {
                    if (expanding) {
                        translation.set(mWidgetPositions[i]);
                        translation.setZ(0.0f);
                        scale = 1.0f;
                    } else {
                        translation.set(mWidgetPositions[i]);
                        scale = mWidgetScales[i];
                    }
                } else {
                    int materialAnimationIndex = mWidgetMaterialAnimationIndices[i];
                    int sleeveIndex = mWidgetMaterialSleeveAnimationIndices[i];
                    if (expanding) {
                        translation.set(mWidgetPositions[i]);
                        // The other cells go 1000 units further back while mWidgetRoot comes
                        // forward.
                        translation.addLocal(0.0f, 0.0f, -1000.0f);
                        scale = 1.0f;
                        // Only this fourth goal value differs between expand (0) and collapse (1);
                        // the first three stay 1.
                        material = 0.0f;
                    } else {
                        translation.set(mWidgetPositions[i]);
                        scale = mWidgetScales[i];
                        material = 1.0f;
                    }
                    if (materialAnimationIndex != -1) {
                        MaterialStateToAnimation m = (MaterialStateToAnimation)mWidgetAnimationSet
                                .getAnimation(materialAnimationIndex);
                        AnimationSet3DHelper.setGoal(m, 1.0f, 1.0f,
                                                     1.0f, material, 0, animationTime);
                    }
                    if (sleeveIndex != -1) {
                        MaterialStateToAnimation m = (MaterialStateToAnimation)mWidgetAnimationSet
                                .getAnimation(sleeveIndex);
                        AnimationSet3DHelper.setGoal(m, 1.0f, 1.0f,
                                                     1.0f, material, 0, animationTime);
                    }
                }
                // Rotation is null, so only translation and scale are given for each cell.
                AnimationSet3DHelper.setGoal(mWidgetAnimationSet, animationIndex,
                                             translation, null, scale, 0, animationTime);
            }
            // When this set ends, its listener destroys the hider unless it is expanded or
            // mSwitchingAnimation is set.
            mWidgetAnimationSet.startNow();
        }
    }
}
