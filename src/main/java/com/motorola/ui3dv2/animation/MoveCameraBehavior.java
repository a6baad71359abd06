package com.motorola.ui3dv2.animation;

import android.os.SystemClock;

import com.motorola.ui3dv2.ArmingCondition;
import com.motorola.ui3dv2.ArmingControl;
import com.motorola.ui3dv2.BehaviorImpl;
import com.motorola.ui3dv2.BehaviorManager;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.vecmath.Transform3D;
import com.motorola.ui3dv2.vecmath.Vector3f;

/**
 * This thing adds a component to the view point group that moves the view point.
 * It can be used for things like panning around or swiping.
 */
public class MoveCameraBehavior extends BehaviorImpl {
    private static final String TAG = "MoveCameraBehavior";
    private static final boolean LOCAL_LOGD = false;
    
    // Needed to trigger the re-compute in case we need to animate over time.
    private long mStartTime;
    private long mDuration;
    
    private final Vector3f mStart = new Vector3f();
    private final Vector3f mCurrent = new Vector3f();
    private final Vector3f mEnd = new Vector3f();
    /** False until the first moveTo, so the first target always counts as a change. */
    private boolean mHasTarget = false;
    
    private final Group mCameraGroup;
    private final Transform3D mCameraGroupTransform = new Transform3D();

    public MoveCameraBehavior(Group cameraGroup) {
        mCameraGroup = cameraGroup;
    }
    
    /**
     * Moves along x only; y and z of the target are 0.
     */
    public void moveToX(int x, long duration) {
        Vector3f end = new Vector3f(x, 0, 0);
        moveTo(end, duration);
    }
    
    /**
     * A target within epsilon of the current target is ignored, so repeated calls with the same
     * target do not restart the timer. Otherwise the move restarts from the current position, not
     * from the previous start.
     */
    public synchronized void moveTo(Vector3f end, long duration) {
        if (!mHasTarget || !end.epsilonEquals(mEnd)) {
            mHasTarget = true;
            mStartTime = SystemClock.uptimeMillis();
            mDuration = duration;
            
            mStart.set(mCurrent);
            mEnd.set(end);
            this.setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
        }
    }

    @Override
    public void commit(ArmingCondition reason) {
        synchronized (this) {
            mCameraGroupTransform.setTranslation(mCurrent);
            mCameraGroup.setTransform(mCameraGroupTransform);

            // compute clamps progress at 1, so mCurrent reaches mEnd and re-arming stops.
            if (!mCurrent.epsilonEquals(mEnd)) {
                // Re arm for more work
                setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
            }
        }
    }
    
    @Override
    public void initialize(ArmingControl behaviorManager) {
        super.initialize(behaviorManager);
        // Start from the group's existing translation so the first commit does not make it jump.
        mCameraGroup.getLocalTranslation(mStart);
        mCurrent.set(mStart);
    }

    @Override
    public void compute(ArmingCondition trigger) {
        long currentTime = SystemClock.uptimeMillis();
        // Fraction of the duration elapsed: 250 ms into a 500 ms move gives 0.5.
        float timePercentage = (float)(currentTime - mStartTime) / (float)mDuration;
        if (timePercentage > 1.0f) {
            timePercentage = 1.0f;
        }
        // Interpolates in place into mCurrent.
        mCurrent.lerp(mStart, mEnd, timePercentage);
    }
}
