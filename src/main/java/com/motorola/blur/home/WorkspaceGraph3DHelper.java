/*
 * Keeps one shared helper that queues changes to a 3D scene graph and applies them later from
 * behaviors registered with the world, not at the call site. Callers queue adds, removes and
 * highlight changes under list locks, and each queueing call arms its behavior for a new frame.
 * The behavior's commit then drains the queue. Adds and removes wait for frustumSet: until it is
 * called they are only queued, and the update behavior is otherwise armed by the camera's
 * frustum-change condition. createInstance must run before getInstance returns anything but null,
 * and destroyInstance clears the shared instance along with its world and camera references.
 */
package com.motorola.blur.home;

import android.util.Log;

import com.motorola.ui3dv2.ArmingCondition;
import com.motorola.ui3dv2.BehaviorImpl;
import com.motorola.ui3dv2.BehaviorManager;
import com.motorola.ui3dv2.Camera;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.RenderManager;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.utils.Look11ShaderState;
import com.motorola.ui3dv2.utils.QuadShape;
import com.motorola.ui3dv2.vecmath.Transform3D;
import com.motorola.ui3dv2.vecmath.Vector3f;

import java.util.ArrayList;

public class WorkspaceGraph3DHelper {
    private static WorkspaceGraph3DHelper sInstance = null;
    private static final Object syncObject = new Object();

    /**
     * Queues visibility changes for highlight shapes and applies them in commit in the order they
     * were queued; if a shape is shown and then hidden before the next frame, it ends hidden.
     */
    class HighlightBehavior extends BehaviorImpl {
        class Task {
            HSShadowedViewShape mShape;
            boolean mAdd;

            public Task(HSShadowedViewShape shape, boolean add) {
                mShape = shape;
                mAdd = add;
            }
        }

        private ArrayList<Task> tasks = new ArrayList<Task>();

        public void changeHighlight(HSShadowedViewShape shape, boolean add) {
            synchronized (tasks) {
                tasks.add(new Task(shape, add));
            }
            // Armed for a new frame on every call, with no frustum check, unlike
            // UpdateGraphBehavior.
            setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
        }

        @Override
        public void commit(ArmingCondition reason) {
            synchronized (tasks) {
                for (Task t : tasks) {
                    t.mShape.getHighlightShape().setVisible(t.mAdd);
                }
                // Cleared while the lock is still held, so a task added by another thread cannot
                // slip in between applying and clearing and be dropped.
                tasks.clear();
            }
        }
    }

    /**
     * Item add/remove, and relayout related behavior
     *
     */
    class UpdateGraphBehavior extends BehaviorImpl {
        /**
         * One queued operation. mPanelPosition is null for removals and is read only for
         * additions, so addChild needs a non-null panelPosition.
         */
        class AddRemoveData {
            Group mParent;
            HSShadowedViewShape mChild;
            WorkspacePanelView.PanelPosition mPanelPosition;

            public AddRemoveData(Group parent, HSShadowedViewShape child,
                    WorkspacePanelView.PanelPosition panelPosition) {
                mParent = parent;
                mChild = child;
                mPanelPosition = panelPosition;
            }
        }
        private final ArrayList<AddRemoveData> addList = new ArrayList<AddRemoveData>();
        private final ArrayList<AddRemoveData> removeList = new ArrayList<AddRemoveData>();

        /**
         * False until frustumSet is called; while it is false, addChild and removeChild queue work
         * without arming the behavior.
         */
        boolean mFrustumSet = false;

        /**
         * Arms at once, so anything queued before the frustum was known is applied on the next
         * frame.
         */
        public void frustumSet() {
            mFrustumSet = true;
            setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
        }

        public void addChild(Group parent, HSShadowedViewShape child, WorkspacePanelView.PanelPosition panelPosition) {
            synchronized (addList) {
                addList.add(new AddRemoveData(parent, child, panelPosition));
            }

            armIfFrustumSet();
        }

        public void removeChild(Group parent, HSShadowedViewShape child) {
            removeChild(parent, child, true /* callArm */);
        }

        /**
         * Passing callArm as false lets removeChildren queue many removals and arm only once at
         * the end.
         */
        public void removeChild(Group parent, HSShadowedViewShape child, boolean callArm) {
            synchronized (removeList) {
                removeList.add(new AddRemoveData(parent, child, null /* panelPosition */));
            }

           if (callArm) {
               armIfFrustumSet();
           }
        }

        /**
         * Drops queued additions that have not been committed yet; queued removals are kept.
         */
        public void clearPendingAddList() {
            synchronized (addList) {
                addList.clear();
            }
        }

        /**
         * Queues each HSShadowedViewShape child of parent for removal, walking from the last index
         * to the first, so commit removes them in reverse child order; children of other types
         * stay. Holding the parent's lock keeps its child list steady during the walk. Nothing is
         * detached here, only later in commit.
         */
        public void removeChildren(Group parent) {
            Log.d("WorkspaceGraph3DHelper", "removeChildren begins");
            synchronized (parent) {
                Log.d("WorkspaceGraph3DHelper", "synchronized begins");
                boolean callArm = false;
                for (int j = parent.getNumChildren() - 1; j >= 0; j--) {
                    Node child = parent.getChild(j);
                    if (child instanceof HSShadowedViewShape) {
                        removeChild(parent, (HSShadowedViewShape)child, false);
                        callArm = true;
                    }
                }

                // Arms once, and only if at least one child was queued; a parent with no matching
                // children arms nothing.
                if (callArm) {
                    armIfFrustumSet();
                }
                Log.d("WorkspaceGraph3DHelper", "synchronized ends");
            }
            Log.d("WorkspaceGraph3DHelper", "removeChildren ends");
        }

        private void armIfFrustumSet() {
            synchronized(this) {
                if (mFrustumSet) {
                    setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
                }
            }
        }

        /**
         * Removals run before additions in each commit; each removed child is detached from its
         * parent and then destroyed.
         */
        @Override
        public void commit(ArmingCondition reason) {
            // remove children
            synchronized (removeList) {
                for (AddRemoveData data : removeList) {
                    data.mParent.removeChild(data.mChild);
                    data.mChild.destroy();
                }
                removeList.clear();
            }

            // add children
            synchronized (addList) {
                for (AddRemoveData data : addList) {
                    // adjust panel icon position
                    data.mPanelPosition.mParentWorldZ = mCamera.getPixelPerfectZ();
                    Vector3f childPos = data.mPanelPosition.getPanelTranslation();
                    data.mChild.setLocalTranslation(childPos);
                    data.mChild.setLocalScale(data.mPanelPosition.getPanelScale());

                    QuadShape shape = data.mChild.getShadowShape();
                    if (shape != null) {
                        // The shadow quad gets a newly constructed Transform3D, replacing any
                        // earlier transform, before the position from getShadowPosition is
                        // applied.
                        Transform3D transform = new Transform3D();
                        Vector3f translation2 = data.mChild.getShadowPosition();
                        shape.setTransform(transform);
                        shape.setLocalTranslation(translation2);
                    }

                    shape = data.mChild.getHighlightShape();
                    if (shape != null) {
                        // The highlight quad gets a fixed offset and scale relative to its icon,
                        // and the DEFAULT_ADD shader.
                        shape.setLocalTranslation(new Vector3f(0.0f, 15.0f, -5.0f));
                        shape.setLocalScale(1.5f);
                        shape.setShader(Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.DEFAULT_ADD,
                                mWorld), RenderManager.AUTO_MASK);
                    }

                    // The child is attached to its parent only after its placement, shadow and
                    // highlight setup are done.
                    data.mParent.addChild(data.mChild);
                }
                addList.clear();
            }
        }
    }

    private World3D mWorld;
    private Camera mCamera;

    private UpdateGraphBehavior mUpdateBehavior;
    private HighlightBehavior mHightlightBehavior;

    public final static WorkspaceGraph3DHelper createInstance(World3D world, Camera camera) {
        synchronized(syncObject) {
            // Only the first call builds the helper; later calls return the existing one and
            // ignore their world and camera arguments.
            if (sInstance == null) {
                sInstance = new WorkspaceGraph3DHelper(world, camera);
            }
            return sInstance;
        }
    }

    public final static void destroyInstance() {
        sInstance.mWorld = null;
        sInstance.mCamera = null;
        sInstance = null;
    }

    /**
     * Returns null before createInstance has run and after destroyInstance.
     */
    public final static WorkspaceGraph3DHelper getInstance() {
        return sInstance;
    }

    WorkspaceGraph3DHelper(World3D world, Camera camera) {
        mWorld = world;
        mCamera = camera;

        mUpdateBehavior = new UpdateGraphBehavior();
        mHightlightBehavior = new HighlightBehavior();

        // Both behaviors are registered with this world once, when the helper is built.
        mWorld.addBehavior(mUpdateBehavior);
        mWorld.addBehavior(mHightlightBehavior);

        // arm when frustum changes
        mUpdateBehavior.setArmingCondition(camera.getFrustumChangeCondition());
    }

    public UpdateGraphBehavior getUpdateGraphBehavior() {
        return mUpdateBehavior;
    }

    public HighlightBehavior getHighlightBehavior() {
        return mHightlightBehavior;
    }
}
