/*
 * Moves a 3D scene node toward goal positions, rotations and scales during drag-and-drop, building
 * on GotoAnimation. Calls made before the behavior is armed (isInitialized tests mBehaviorManager)
 * are queued as Runnables in mPendingList, and initialize replays them through processPendingInit.
 * trackMotionBy turns screen drag deltas into world translation with mPPZScale, clamps the result
 * to an optional bounding rect, and tilts the node by an amount taken from drag velocity. After
 * destroy, the public motion calls throw IllegalStateException and commit does nothing. The
 * scratch fields are reused across calls and are not guarded by the lock.
 */
package com.motorola.blur.home.dnd;

import android.graphics.RectF;

import com.motorola.blur.home.util.Logger;
import com.motorola.ui3dv2.ArmingCondition;
import com.motorola.ui3dv2.ArmingControl;
import com.motorola.ui3dv2.Camera;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.animation.GotoAnimation;
import com.motorola.ui3dv2.vecmath.Quaternion;
import com.motorola.ui3dv2.vecmath.Vector3f;

import java.util.ArrayList;

public abstract class NodeAnimation extends GotoAnimation {
    protected static final float MAX_ROTATION = 35f;
    protected static final float MAX_VELOCITY = 400f;
    protected static final float MAX_MOVEMENT = 200f;
    protected static final int MOVEMENT_DURATION = 400;
    protected static final int TRACKING_DURATION = 25;
    protected static final float TRACKING_THRESHOLD = 0.2f;
    protected static final int SCALING_DURATION = 50;
    protected static final Quaternion ZERO_ROTATION =
            new Quaternion(0, 0, 0);
    /**
     * Scratch values overwritten by initPPZScale, trackMotionBy and setGoal; their contents are
     * meaningful only within one call.
     */
    protected Vector3f mTempTranslation =
            new Vector3f();
    protected Vector3f mTempVector = new Vector3f();
    protected Quaternion mTempRotation =
            new Quaternion();
    /**
     * Pose that returnToOriginal animates back to and that getOriginalZ reports.
     */
    protected Vector3f mOriginalTranslation =
            new Vector3f();
    protected Quaternion mOriginalRotation =
            new Quaternion();
    protected float mOriginalScale = 1f;
    /**
     * World units per screen pixel at the node's depth; for example, a summed Z of 500 against a
     * pixel perfect Z of 1000 gives 0.5, so a 10 pixel drag moves 5 units.
     */
    protected float mPPZScale = 1f;
    /**
     * Drag not yet applied; trackMotionBy adds to it and resets it to zero after each animation it
     * starts.
     */
    protected float mDeltaX = 0;
    protected float mDeltaY = 0;
    private static final String TAG = "Launcher.NodeAnim";

    /**
     * Y grows upward here, so top is above bottom; a rect with zero width or height, including the
     * default empty one, turns clamping off.
     */
    protected RectF mBoundingRectF = new RectF();

    protected ArrayList<Runnable> mPendingList =
            new ArrayList<Runnable>();
    protected boolean mDestroyed = false;
    protected World3D mWorld = null;
    protected Camera mCamera = null;

    public NodeAnimation(World3D world, Camera camera, Node target) {
        super(target);
        mWorld = world;
        mCamera = camera;
    }

    @Override
    public void initialize(ArmingControl behaviorManager) {
        super.initialize(behaviorManager);
        if (DEBUG) {
            Logger.d(TAG, this, ":INITIALIZE called behaviorManager=", behaviorManager);
        }
        // The queue checks in the motion methods take the same lock, so no call can be queued
        // after the replay has finished.
        synchronized (this) {
            doInitialize();
            // Initializing with a null manager marks the animation destroyed.
            if (behaviorManager != null) {
                mDestroyed = false;
            } else {
                mDestroyed = true;
            }
            // Replays queued calls in the order they were made; with a null manager nothing is
            // replayed and the queue is kept.
            processPendingInit();
        }
    }

    /**
     * Computes the scale between the node's accumulated Z position and the
     * camera's pixel perfect Z.
     */
    protected void initPPZScale() {
        mTarget.getLocalTranslation(mTempTranslation);
        float nodeZ = mTempTranslation.getZ();
        Group parent = mTarget.getParent();
        // Adds each ancestor's local Z to get the node's depth in the root frame, ignoring
        // ancestor rotation and scale.
        while (parent != null) {
            parent.getLocalTranslation(mTempTranslation);
            nodeZ += mTempTranslation.getZ();
            parent = parent.getParent();
        }
        mPPZScale = nodeZ / mCamera.getPixelPerfectZ();
    }

    protected void doInitialize() {
        initPPZScale();
    }

    protected boolean processPendingInit() {
        boolean ret = false;
        if (isInitialized()) {
            if (mPendingList.size() > 0) {
                for (Runnable runnable : mPendingList) {
                    runnable.run();
                }
                // Replayed calls see isInitialized true and run directly, so none of them
                // re-queues itself before the clear.
                mPendingList.clear();
            }
            ret = true;
        }
        return ret;
    }

    protected void checkDestroyed() {
        if (mDestroyed) {
            throw new IllegalStateException("NodeAnimation (" + this + ") is destroyed!");
        }
    }

    @Override
    public boolean isInitialized() {
        return mBehaviorManager != null;
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    public void setBoundingRect(RectF rectF) {
        mBoundingRectF.set(rectF);
    }

    protected void getRotation(float deltaX, float deltaY, float maxDelta,
            Quaternion outRotation) {
        // No motion sets all four components to zero.
        if (deltaX == 0 && deltaY == 0) {
            outRotation.set(0, 0, 0, 0);
        } else {
            mTempVector.set(deltaX, deltaY, 0);
            float velocity = mTempVector.length();
            // Speed is capped at maxDelta; velocity (300, 400) has length 500 and gives scale 1,
            // so the first component is 35, while (0, 200) gives 0.5 and 17.5. The other three
            // components come from the negated deltas.
            float scale = Math.min(velocity, maxDelta) / maxDelta;
            outRotation.set(MAX_ROTATION * scale, -deltaY, -deltaX, 0f);
        }
    }

    public float getOriginalZ() {
        return mOriginalTranslation.getZ();
    }

    public float getOriginalScale() {
        return mOriginalScale;
    }

    public void trackMotionBy(final float dx, final float dy, final float velocityX,
            final float velocityY) {
        // The destroyed check runs outside the lock, before the call can be queued.
        checkDestroyed();
        synchronized (this) {
            if (!isInitialized()) {
                mPendingList.add(new Runnable() {
                    public void run() {
                        trackMotionBy(dx, dy, velocityX, velocityY);
                    }
                });
                return;
            }
        }
        mDeltaX += dx;
        mDeltaY += dy;

        // With dx of 0.1 twice, the first call returns early and the second reaches 0.2 and moves;
        // small moves accumulate instead of being dropped.
        if (Math.abs(mDeltaX) < TRACKING_THRESHOLD &&
                Math.abs(mDeltaY) < TRACKING_THRESHOLD) {
            // Prevent flooding with too much events
            return;
        }

        // Deltas are added to the current goal, so successive drags build on each other. Y is
        // negated because screen Y grows downward.
        mTempTranslation.set(
                mGoalTranslation.getX() + mDeltaX * mPPZScale,
                mGoalTranslation.getY() + -mDeltaY * mPPZScale,
                mGoalTranslation.getZ());

        if (mBoundingRectF.top != mBoundingRectF.bottom &&
                mBoundingRectF.right != mBoundingRectF.left) {
            // Each axis is clamped on its own, so the node slides along an edge rather than
            // stopping.
            if (mTempTranslation.getY() > mBoundingRectF.top) {
                mTempTranslation.setY(mBoundingRectF.top);
            } else if (mTempTranslation.getY() < mBoundingRectF.bottom) {
                mTempTranslation.setY(mBoundingRectF.bottom);
            }
            if (mTempTranslation.getX() > mBoundingRectF.right) {
                mTempTranslation.setX(mBoundingRectF.right);
            } else if (mTempTranslation.getX() < mBoundingRectF.left) {
                mTempTranslation.setX(mBoundingRectF.left);
            }
        }

        // Tilt follows velocity rather than distance, so a slow drag barely rotates the node.
        getRotation(velocityX, velocityY, MAX_VELOCITY, mTempRotation);

        if (DEBUG)
            Logger.d(TAG, "trackMotionBy ", dx, ", ", dy, " translation=",
                    mTempTranslation, " ppzScale=", mPPZScale, " scale=", mGoalScale);
        animateTo(mTempTranslation, mTempRotation, mGoalScale, TRACKING_DURATION);
        // Cleared only after the accumulated delta has been applied.
        mDeltaX = 0;
        mDeltaY = 0;
    }

    public void animateTo(final float x, final float y, final float z, final float scale,
            final boolean rotate, final long duration) {
        checkDestroyed();
        synchronized (this) {
            if (!isInitialized()) {
                Logger.d(TAG, "not yet initialized!");
                mPendingList.add(new Runnable() {
                    public void run() {
                        animateTo(x, y, z, scale, rotate, duration);
                    }
                });
                return;
            }
        }
        // The goal and the duration must be set before startNow.
        setGoal(x, y, z, scale, rotate);
        setDuration(duration);
        startNow();
    }

    public void setGoal(float x, float y, float z, float scale, boolean rotate) {
        Quaternion goalRotation = null;
        if (rotate) {
            // The node jumps to a tilt written into mCurrentRotation and then animates back to
            // mOriginalRotation. Without rotate, a null rotation is passed to the superclass.
            goalRotation = mOriginalRotation;
            float deltaX = x - mCurrentTranslation.getX();
            float deltaY = y - mCurrentTranslation.getY();
            getRotation(deltaX, deltaY, MAX_MOVEMENT, mCurrentRotation);
        }
        mTempTranslation.set(x, y, z);
        super.setGoal(mTempTranslation, goalRotation, scale);
        if (DEBUG)
            Logger.d(TAG, this, " setGoal=(", mTempTranslation, ") scale=", scale);
    }

    public void returnToOriginal(long duration) {
        checkDestroyed();
        animateTo(mOriginalTranslation.getX(), mOriginalTranslation.getY(),
                mOriginalTranslation.getZ(),
                mOriginalScale, true, duration);
    }

    public void destroy() {
        // A second call does nothing. The animation is cancelled before it is flagged and removed
        // from the world.
        if (!mDestroyed) {
            cancel();
            mDestroyed = true;
            mWorld.removeBehavior(this);
        }
    }

    @Override
    public void commit(ArmingCondition reason) {
        // A commit arriving after destroy is ignored.
        if (!mDestroyed) {
            super.commit(reason);
        }
    }

    @Override
    public void animateTo(final Vector3f translation, final Quaternion rotation, final float scale,
            final long startDelay, final long duration) {
        // Queued here as well, so the tracking path that calls this overload is also deferred
        // until the animation is armed.
        synchronized (this) {
            if (!isInitialized()) {
                mPendingList.add(new Runnable() {
                    public void run() {
                        animateTo(translation, rotation, scale, startDelay, duration);
                    }
                });
                return;
            }
        }
        super.animateTo(translation, rotation, scale, startDelay, duration);
    }
}
