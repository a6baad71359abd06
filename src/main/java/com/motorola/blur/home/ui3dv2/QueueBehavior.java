/*
 * Runs queued Runnables on frame commits instead of at once. queue appends under a lock on mQueue,
 * and update arms NEW_FRAME_CONDITION unless mDirty shows a frame is already pending. commit runs
 * up to COMMIT_SIZE tasks in arrival order and re-arms if any remain. For example, 25 tasks run as
 * 10, 10 and 5 over three frames.
 */
package com.motorola.blur.home.ui3dv2;

import com.motorola.ui3dv2.ArmingCondition;
import com.motorola.ui3dv2.BehaviorImpl;
import com.motorola.ui3dv2.BehaviorManager;

import java.util.ArrayList;

public class QueueBehavior extends BehaviorImpl {

    private static final String TAG = "Launcher:QueueBehavior";

    protected static final int COMMIT_SIZE = 10;

    protected ArrayList<Runnable> mQueue = new ArrayList<>();
    protected boolean mDirty = false;

    public void execute(Runnable r) {
        queue(r);
        update();
    }

    public void queue(Runnable r) {
        synchronized (mQueue) {
            mQueue.add(r);
        }
    }

    public void update() {
        if (!mDirty) {
            mDirty = true;
            setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
        }
    }

    @Override
    public void compute(ArmingCondition armingCondition) {
    }

    @Override
    public void commit(ArmingCondition armingCondition) {
        // limit the number of tasks run per frame; the rest wait for the next frame
        int size = COMMIT_SIZE;
        while (size > 0) {
            Runnable r;
            synchronized (mQueue) {
                if (mQueue.size() == 0) {
                    break;
                }
                r = mQueue.get(0);
                mQueue.remove(0);
            }
            // Runs outside the lock so other threads can keep queuing while a task runs.
            r.run();
            size--;
        }
        synchronized (mQueue) {
            if (mQueue.size() > 0) {
                setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
            } else {
                // Cleared only once the queue is empty, so the next update arms a new frame.
                mDirty = false;
            }
        }
    }
}
