/*
 * Schedules Behavior callbacks for a World3D using two ListMgr buffers: requests from any thread
 * go into the mNext buffer under a lock on mListMgr, and doCompute swaps the buffers so the one
 * just filled becomes mCurrent. doCompute then runs compute on every armed entry and queues it for
 * commit, and doCommit runs commit on those same entries, so doCommit relies on doCompute having
 * filled mCurrent first. Frustum and shape conditions park behaviors in per-camera and per-shape
 * maps until postCondition moves them into the compute list. Pending initialize and uninitialize
 * requests are applied by doInitialize.
 */
package com.motorola.ui3dv2;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BehaviorManager implements ArmingControl {

    private static final String TAG = "BehaviorManager";
    private static final boolean LOCAL_LOGD = false;

    /**
     * Pairs a behavior with the condition that armed it; that condition is what compute and commit
     * receive.
     */
    class BehaviorInfo {
        Behavior mBehavior;
        ArmingCondition mCurrentArmingCondition;

        public BehaviorInfo(Behavior behavior, ArmingCondition condition) {
            mBehavior = behavior;
            mCurrentArmingCondition = condition;
        }
    }

    /**
     * Every new-frame arming uses this one shared instance rather than the condition object the
     * caller passed.
     */
    public static final NewFrameCondition NEW_FRAME_CONDITION = new NewFrameCondition();
    private World3D mWorld;
    /**
     * One buffer's worth of work; mNewFrame only guards against queuing the same behavior twice
     * for one frame.
     */
    class ListMgr {
        Set<Behavior> mNewFrame = new HashSet<Behavior>();
        List<BehaviorInfo> mCommitList = new ArrayList<BehaviorInfo>();
        List<BehaviorInfo> mComputeList = new ArrayList<BehaviorInfo>();
        ArrayList<Behavior> mPendingInit = new ArrayList<Behavior>();
        ArrayList<Behavior> mPendingUninit = new ArrayList<Behavior>();
    }

    private BehaviorManager.ListMgr[] mListMgr = new ListMgr[2];
    /**
     * mNext and mCurrent start at 0 and 1, become 1 and 0 after the first doCompute, then 0 and 1
     * again, so they always name different buffers.
     */
    private int mNext = 0;
    private int mCurrent = 1;
    /**
     * Waiting lists keyed by camera and by shape; entries stay here until postCondition fires for
     * that key.
     */
    private HashMap<Camera, List<BehaviorInfo>> mFrustumChange = new HashMap<Camera, List<BehaviorInfo>>();
    private HashMap<Shape3D, List<BehaviorInfo>> mShapeChange = new HashMap<Shape3D, List<BehaviorInfo>>();
    private final Handler mHandler;

    public BehaviorManager(World3D world) {
        mListMgr[0] = new ListMgr();
        mListMgr[1] = new ListMgr();
        mWorld = world;
        // The Handler binds to the Looper of the thread that constructs the manager.
        mHandler = new Handler();
    }

    public Handler getHandler() {
        return mHandler;
    }

    public void commitThreadCheck() {
        mWorld.getRenderManager().commitThreadCheck();
    }

    public boolean hasArmedBehaviors() {
        synchronized (mListMgr) {
            // Looks at the buffer still collecting work, i.e. what the next doCompute will run.
            return mListMgr[mNext].mComputeList.size() != 0;
        }
    }

    void postCondition(ArmingCondition condition) {
        switch (condition.getCondition()) {
            case FRUSTUM_CHANGE: {
                synchronized (mListMgr) {
                    Camera c = ((FrustumChangeCondition) condition).getCamera();
                    // Removing the list makes each arming one-shot: a behavior must call
                    // setArmingCondition again to wait for the next change of this camera.
                    List<BehaviorInfo> l = mFrustumChange.remove(c);
                    if (l != null) {
                        final int count = l.size();
                        for (int i = 0; i < count; i++) {
                            // Replaces the stored condition with the posted instance so compute
                            // and commit receive the actual event.
                            l.get(i).mCurrentArmingCondition = condition;
                        }
                        mListMgr[mNext].mComputeList.addAll(l);
                        mWorld.requestRender();
                        // addAll copied the entries into the compute list, so clearing the
                        // detached list leaves that list intact.
                        l.clear();
                    }
                }
                break;
            }
            case SHAPE_FRUSTUM_CHANGE: {
                synchronized (mListMgr) {
                    Shape3D s = ((ShapeFrustumChangeCondition) condition).getShape();
                    List<BehaviorInfo> l = mShapeChange.remove(s);
                    if (l != null) {
                        final int count = l.size();
                        for (int i = 0; i < count; i++) {
                            l.get(i).mCurrentArmingCondition = condition;
                        }
                        mListMgr[mNext].mComputeList.addAll(l);
                        mWorld.requestRender();
                        l.clear();
                    }
                }
                break;
            }
            default:
                // Only the two change conditions can be posted; any other kind throws.
                throw new RuntimeException("Unimplemented postCondition " +
                        condition.getCondition());
        }
    }

    public void initializeBehavior(Behavior c) {
        if (c != null) {
            synchronized (mListMgr) {
                // Removing from the opposite list means the last request for a behavior before
                // doInitialize wins; only initialize asks for a render.
                mListMgr[mNext].mPendingUninit.remove(c);
                mListMgr[mNext].mPendingInit.add(c);
                mWorld.requestRender();
            }
        }
    }

    public void uninitializeBehavior(Behavior c) {
        if (c != null) {
            synchronized (mListMgr) {
                mListMgr[mNext].mPendingInit.remove(c);
                mListMgr[mNext].mPendingUninit.add(c);
            }
        }
    }

    /**
     * Set the arming condition.
     * 
     * @param c The {@link Behavior}.
     * @param a The condition to arm for.
     */
    @Override
    public void setArmingCondition(Behavior c, ArmingCondition a) {
        synchronized (mListMgr) {
            switch (a.getCondition()) {
                case FRUSTUM_CHANGE: {
                    Camera cam = ((FrustumChangeCondition) a).getCamera();
                    List<BehaviorInfo> l = mFrustumChange.get(cam);
                    if (l == null) {
                        l = new ArrayList<BehaviorInfo>();
                        mFrustumChange.put(cam, l);
                    }
                    l.add(new BehaviorInfo(c, a));
                    break;
                }
                case SHAPE_FRUSTUM_CHANGE: {
                    Shape3D shape = ((ShapeFrustumChangeCondition) a).getShape();
                    List<BehaviorInfo> l = mShapeChange.get(shape);
                    if (l == null) {
                        l = new ArrayList<BehaviorInfo>();
                        mShapeChange.put(shape, l);
                    }
                    l.add(new BehaviorInfo(c, a));
                    break;
                }
                case NEW_FRAME: {
                    // Keeps one entry per behavior per frame, e.g. two calls in the same frame
                    // queue it once; the set is cleared at each buffer swap.
                    if (!mListMgr[mNext].mNewFrame.contains(c)) {
                        mListMgr[mNext].mComputeList.add(new BehaviorInfo(c, NEW_FRAME_CONDITION));
                        mListMgr[mNext].mNewFrame.add(c);
                        mWorld.requestRender();
                    }
                    break;
                }
                default:
                    throw new RuntimeException("Unimplemented arming condition " + a.getCondition());
            }
        }
    }

    void addBehaviors(Collection<Behavior> c) {
        synchronized (mListMgr) {
            mListMgr[mNext].mPendingUninit.removeAll(c);
            mListMgr[mNext].mPendingInit.addAll(c);
        }
    }

    void removeBehaviors(Collection<Behavior> c) {
        synchronized (mListMgr) {
            mListMgr[mNext].mPendingInit.removeAll(c);
            mListMgr[mNext].mPendingUninit.addAll(c);
        }
    }

    /**
     * Runs uninitialize requests first, as initialize(null), then initialize(this) for new ones,
     * and returns how many were initialized, e.g. 2 pending inits and 1 uninit return 2. The lock
     * is held during the callbacks; Java monitors are reentrant, so a behavior that arms itself
     * from initialize does not block.
     */
    int doInitialize() {
        synchronized (mListMgr) {
            final int uninitisize = mListMgr[mNext].mPendingUninit.size();
            for (int i = 0; i < uninitisize; i++) {
                mListMgr[mNext].mPendingUninit.get(i).initialize(null);
            }
            mListMgr[mNext].mPendingUninit.clear();
            final int initsize = mListMgr[mNext].mPendingInit.size();
            for (int i = 0; i < initsize; i++) {
                mListMgr[mNext].mPendingInit.get(i).initialize(this);
            }
            mListMgr[mNext].mPendingInit.clear();
            return initsize;
        }
    }

    public void doCompute(long maxTime) {
        synchronized (mListMgr) {
            // Clearing the new-frame marks of the buffer about to run lets those behaviors arm
            // again for the following frame in the other buffer.
            mListMgr[mNext].mNewFrame.clear();
            mCurrent = mNext;
            mNext = (mNext + 1) % 2;
        }
        // The swap happened under the lock, so arming done from now on, including from compute,
        // lands in the new mNext buffer rather than in the list being iterated here.
        final int mRunningSize = mListMgr[mCurrent].mComputeList.size();
        for (int i = 0; i < mRunningSize; i++) {
            BehaviorInfo p = mListMgr[mCurrent].mComputeList.get(i);

            p.mBehavior.compute(p.mCurrentArmingCondition);
            mListMgr[mCurrent].mCommitList.add(p);
        }
        mListMgr[mCurrent].mComputeList.clear();

    }

    public void doCommit() {
        // Works on the buffer doCompute just ran, committing entries in the order they were
        // computed.
        final int commitSize = mListMgr[mCurrent].mCommitList.size();
        for (int i = 0; i < commitSize; i++) {
            BehaviorInfo p = mListMgr[mCurrent].mCommitList.get(i);
            try {
                p.mBehavior.commit(p.mCurrentArmingCondition);
            } catch (RuntimeException e) {
                // Logs which behavior class failed, then rethrows so the failure still propagates
                // to the caller.
                Log.e(TAG, "Exception from Behavior " + p.mBehavior.getClass().getName());
                throw e;
            }
        }
        mListMgr[mCurrent].mCommitList.clear();

    }

    /**
     * Discards queued compute and commit entries and new-frame marks in both buffers.
     */
    void onStop() {
        mListMgr[0].mCommitList.clear();
        mListMgr[1].mCommitList.clear();
        mListMgr[0].mComputeList.clear();
        mListMgr[1].mComputeList.clear();
        mListMgr[0].mNewFrame.clear();
        mListMgr[1].mNewFrame.clear();
        mListMgr[0].mPendingInit.clear();
        mListMgr[1].mPendingUninit.clear();
    }

}
