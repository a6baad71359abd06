package com.motorola.ui3dv2.utils;

import android.graphics.RectF;

import com.motorola.ui3dv2.ArmingCondition;
import com.motorola.ui3dv2.BehaviorImpl;
import com.motorola.ui3dv2.BehaviorManager;
import com.motorola.ui3dv2.Camera;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.vecmath.Transform3D;
import com.motorola.ui3dv2.vecmath.Vector3f;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Helpers that queue scene-graph changes as one-shot behaviors on the world, so the changes are
 * applied when the world runs its behaviors, not at call time.
 */
public class GraphUtils {

    public static void addChild(final World3D world, final Group parent, final Node child) {
        // Arguments are checked on the caller's thread. The change itself happens on the next
        // frame.
        if (parent == null) {
            throw new IllegalArgumentException();
        }
        if (child == null) {
            throw new IllegalArgumentException();
        }
        world.addBehavior(new OneShotBehavior() {
            @Override
            public void commit(ArmingCondition reason) {
                parent.addChild(child);
            }         
        });
    }

    public static void addChild(final World3D world, final Group parent, final Node child, final Transform3D childWorldTransform) {
        world.addBehavior(new OneShotBehavior() {
            @Override
            public void commit(ArmingCondition reason) {

                // Local transform = inverse(parent transform) × childWorldTransform. It is
                // computed on the frame the child is attached, using the parent's transform as it
                // is then.
                Transform3D parentWorldTransform = new Transform3D();
                parent.getTransform(parentWorldTransform);
                parentWorldTransform.invertLocal();
                parentWorldTransform.multLocal(childWorldTransform);

                child.setTransform(parentWorldTransform);

                parent.addChild(child);
            }         
        });
    }

    public static void removeChild(final World3D world, final Group parent, final Node child) {
        if (child == null || parent == null) {
            throw new IllegalArgumentException();
        }
        world.addBehavior(new OneShotBehavior() {
            @Override
            public void commit(ArmingCondition reason) {
                // Skipped if the child was moved or removed before the frame ran.
                if (child.getParent() == parent) {
                    parent.removeChild(child);
                }
            }         
        });        
    }

    /**
     * Removes a child from the parent and also destroys to resources used by the node (for example textures, geometry, etc.).
     * The Node should not be used anymore, after this operation had been performed.
     * 
     * @param world World to do the operation
     * @param parent Parent of the node. Can be null if the node does not have a parent
     * @param child Node to be destroyed
     */
    public static void removeAndDestroyChild(final World3D world, final Group parent, final Node child) {
        if (child == null) {
            throw new IllegalArgumentException();
        }
        world.addBehavior(new OneShotBehavior() {
            @Override
            public void commit(ArmingCondition reason) {
                // A root graph (no parent given and none attached) is removed from the world and
                // destroyed one frame later, not in this commit.
                if (parent == null && child.getParent() == null) {
                    world.removeGraph(child);
                    world.addBehavior(new OneShotBehavior() {
                        @Override
                        public void commit(ArmingCondition reason) {
                            child.destroy();
                        }
                    });
                }
                else if (parent != null && child.getParent() == parent) {
                    parent.removeChild(child);
                    child.destroy();
                }
            }         
        });        
    }

    /**
     * Removes all the children from a node and also destroys to resources used by the node (for example textures, geometry, etc.).
     * The Nodes should not be used anymore, after this operation had been performed.
     * 
     * @param world World to do the operation
     * @param parent node that will have the children removed
     */
    public static void removeAndDestroyAllChildren(final World3D world, final Group parent) {
        world.addBehavior(new OneShotBehavior() {
            @Override
            public void commit(ArmingCondition reason) {
                // The count is taken once and index 0 is removed each time, because each removal
                // shifts the remaining children down.
                final int count = parent.getNumChildren();
                for (int i = 0; i < count; i++) {
                    Node node = parent.removeChild(0);
                    if (node != null) {
                        node.destroy();
                    }
                }
            }         
        });        
    }

    public static void setShapeTouchable(final World3D world, final Shape3D shape, final boolean touchable) {
        world.addBehavior(new OneShotBehavior() {
            @Override
            public void commit(ArmingCondition reason) {
                shape.setTouchable(touchable);
            }
        });
    }
    
    public static void setShapeVisible(final World3D world, final Shape3D shape, final boolean visible) {
        world.addBehavior(new OneShotBehavior() {
            @Override
            public void commit(ArmingCondition reason) {
                shape.setVisible(visible);
            }
        });
    }
    
    public static void setShapeTouchListener(final World3D world, final Shape3D shape, final com.motorola.ui3dv2.Shape3D.OnTouchListener l) {
        world.addBehavior(new OneShotBehavior() {
            @Override
            public void commit(ArmingCondition reason) {
                shape.setOnTouchListener(l);
            }
        });
    }

    public static void removeShapeTouchListener(final World3D world, final Shape3D shape, final com.motorola.ui3dv2.Shape3D.OnTouchListener l) {
        world.addBehavior(new OneShotBehavior() {
            @Override
            public void commit(ArmingCondition reason) {
                shape.removeOnTouchListener(l);
            }
        });
    }


    /**
     * Queues the behavior and blocks until it has run, or until timeout ms pass (0 waits with no
     * limit). Returns false if the world cannot render, on timeout, or on interrupt. A canceled
     * behavior does nothing when it runs later.
     */
    public static boolean runSynchronousBehavior(World3D world, OneShotSynchronousBehavior behavior, int timeout) {
        if (!world.canRender())
            return false;
        
        boolean timedout = false;
        // The lock is taken before queuing, so commit cannot signal before this thread is waiting.
        // await releases the lock while blocked.
        behavior.lock();
        try {
            world.addBehavior(behavior);
            timedout = behavior.await(timeout) == false;
            if (timedout) {
                // Marked canceled while the lock is still held, so a commit arriving late sees the
                // flag and skips doCommit.
                behavior.canceled();
            }
        } catch (InterruptedException e) {
            behavior.canceled();
            return false;
        } finally {
            behavior.unlock();
        }
        return !timedout;
    }
    
    /**
     * Round up to next higher power of 2 (return v if it's already a power
     * of 2).
     */
    public static int nearestPowerOf2(int v) {
        // Examples: 5 gives 8, 8 gives 8, and 0 or any negative input gives 1.
        int res = 1;
        while(res < v) res<<=1;
        return res;
    }
    
    /**
     * Computes 2D coordinates in pixels based on the given width and height (in pixels) of the shape.
     * @param currentCamera camera to be used in the transformation
     * @param shape shape to be projected in Screen Space
     * @param width width (in pixels) of the shape
     * @param height height (in pixels) of the shape
     * @param outRect upper left and bottom right screen space corners returned
     */
    public static void getRect2D(Camera currentCamera, Shape3D shape, float width, float height, RectF outRect) {
        // Corners are built in object space around the shape's origin. For a 200×100 shape they
        // are (-100, 50, 0) and (100, -50, 0), and both are then projected to screen space.
        float h = height / 2;
        float w = width / 2;
        float hInverse = -h;
        float wInverse = -w;

        Vector3f soLeftTop     = new Vector3f(wInverse, h, 0);
        Vector3f soRightBottom = new Vector3f(w, hInverse, 0);

        Vector3f ssLeftTop = new Vector3f();
        Vector3f ssRightBottom = new Vector3f();

        shape.project(currentCamera, soLeftTop, ssLeftTop);
        shape.project(currentCamera, soRightBottom, ssRightBottom);

        outRect.left = ssLeftTop.getX();
        outRect.top = ssLeftTop.getY();

        outRect.right = ssRightBottom.getX();
        outRect.bottom = ssRightBottom.getY();
    }
    
    /**
     * Computes 2D coordinates in pixels based on the width and height of the shape.
     * @param currentCamera camera to be used in the transformation
     * @param shape shape to be projected in Screen Space
     * @param outRect upper left and bottom right screen space corners returned
     */
    public static void getRect2D(Camera currentCamera, QuadShape shape, RectF outRect) {
        getRect2D(currentCamera, shape, shape.getWidth(), shape.getHeight(), outRect);
    }
    
    /*
     * Behavior wrapper class, that sets the default Behavior trigger as NEW_FRAME, making a single Behavior be performed in the next frame
     */
    public static abstract class OneShotBehavior extends BehaviorImpl {

        public OneShotBehavior() {
            setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
        }

        @Override
        public abstract void commit(ArmingCondition reason);   
    }

    /**
     * Helper class to help the synchronous call of a behavior
     */
    public static abstract class OneShotSynchronousBehavior extends OneShotBehavior{
        /**
         * One lock per behavior guards the canceled flag and pairs commit's signal with the
         * caller's await.
         */
        final ReentrantLock lock = new ReentrantLock();
        final Condition condition = lock.newCondition();
        private boolean canceled = false;

        public void lock() {
            lock.lock();
        }

        public void unlock() {
            lock.unlock();
        }

        public boolean await(int timeout) throws InterruptedException {
            boolean result = false;
            // A timeout of 0 waits without limit and always reports success.
            if (timeout == 0) {
                condition.await();
                result = true;
            } else {
                result = condition.await(timeout, TimeUnit.MILLISECONDS);
            }
            return result;
        }

        public void signal() {
            condition.signal();
        }

        public void canceled() {
            canceled = true;
        }

        public abstract void doCommit(ArmingCondition reason);

        @Override
        public void commit(ArmingCondition reason) {
            // signal() must be called while this lock is held, and the canceled flag is read under
            // the same lock the caller uses to cancel.
            lock();
            try {
                if (!canceled) {
                    doCommit(reason);
                    signal();
                }                
            } finally {
                unlock();
            }
        }

    }
}
