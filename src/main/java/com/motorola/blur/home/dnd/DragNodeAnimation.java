package com.motorola.blur.home.dnd;

import com.motorola.ui3dv2.Camera;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.vecmath.Transform3D;
import com.motorola.ui3dv2.vecmath.Vector3f;

/**
 * This manages drag | drop of a node from one point to another, and all the
 * groups, positions, etc, etc that happened.
 * 
 */
public class DragNodeAnimation extends NodeAnimation {
    protected static final boolean DEBUG = false;
    private static final String TAG = "Launcher:DragNodeAnim";
    protected Node mDragNode = null;
    protected Group mDragNodeParent = null;
    /**
     * Set only once initDrag has reparented the node. isInitialized() also needs the base class to
     * agree.
     */
    private boolean mInitialized = false;

    /**
     * Create a DragNodeAnimation whereas the target is affected by all the drag
     * calls, not the node.
     * 
     * @param target The group the dragged node is reparented to
     */
    public DragNodeAnimation(final World3D world, final Camera camera,
            final DragGroup target) {
        super(world, camera, target);
    }

    /**
     * The goal is set to the current translation and scale, so the animation starts at rest. A
     * destroyed animation is left untouched.
     */
    @Override
    protected void doInitialize() {
        if (mDestroyed) {
            return;
        }
        mGoalTranslation.set(mCurrentTranslation);
        mGoalScale = mCurrentScale;
        initPPZScale();
    }

    /**
     * Moves dragNode under the target group without changing where it appears. The node's original
     * translation, scale and rotation are kept for the end of the drag. Its translation and scale
     * are replaced by the given values. The combined transform is moved into the target's parent
     * space, and its z is replaced by dragTargetStartZ.
     */
    public void initDrag(Node dragNode, Vector3f dragNodeTranslation,
            float dragNodeScale, final float dragTargetStartZ) {
        // The whole hand-over runs under this object's lock.
        synchronized (this) {
            dragNode.getLocalTranslation(mOriginalTranslation);
            mOriginalScale = dragNode.getLocalScale();
            dragNode.getLocalRotation(mOriginalRotation);
            mDragNode = dragNode;
            mDragNodeParent = mDragNode.getParent();

            // Do the math to compute the new target transformation to
            // transform existing dragNode from existing dragNode's local
            // coordinate space to the new dnd target
            //
            Transform3D dragNodeTransform = new Transform3D();
            mDragNode.getTransform(dragNodeTransform);
            dragNodeTransform.setTranslation(dragNodeTranslation);
            dragNodeTransform.setScale(dragNodeScale);

            // setup to apply the existing dragNode's parent transform
            // (in order to hang correctly off the new dnd parent)
            Transform3D dragNodeParentTransform = new Transform3D();
            mDragNode.getParent().getWorldTransform(dragNodeParentTransform);

            // now transform to make the dragNode a valid, world related
            // value - we will have to realign to the new dnd parent
            dragNodeParentTransform.multLocal(dragNodeTransform);

            // now on to the new dnd parent...
            Transform3D dragTargetParentTransform = new Transform3D();
            mTarget.getParent().getTransform(dragTargetParentTransform);

            // invert so that we get the new dnd parent back to world
            // space
            dragTargetParentTransform.invertLocal();

            // transform dragNode into local coordinate space
            dragTargetParentTransform.multLocal(dragNodeParentTransform);

            // and now we've got our transformation properly in local
            // coordinate space
            //
            // extract the translation and then clobber the z coordinate
            // with the desired z value, where the intent is that
            // mDragTarget will be animating from.
            //
            // Then we'll set the transform's translation back to our
            // tempTranslation that represents the properly scaled x/y
            // and likely bogus Z, because we have to do this for the
            // animation to use the fix for the z value.
            //
            dragTargetParentTransform.getTranslation(mTempTranslation);
            // Only z is replaced; x and y keep the computed placement.
            mTempTranslation.setZ(dragTargetStartZ);
            dragTargetParentTransform.setTranslation(mTempTranslation);

            // this will be our new mDragTarget transform
            //

            // get prepared for the reparenting...
            // Here is where we setup our dragNode so that its legitimately a
            // child of mDragTarget. The Animation runs by animating on
            // mDragTarget
            mDragNode.setTransform(new Transform3D()); // reset to identity
            mTarget.setTransform(dragTargetParentTransform); // now dragTarget
                                                             // has the movement

            // ...reparented!
            mDragNode.reparentTo((Group) mTarget);

            mInitialized = true;

            // The NodeAnimation pending init code must happen after
            // we've setup the reparent, otherwise it will do the work
            // against the original source node with the wrong scale
            if (mBehaviorManager != null) {
                mTarget.getTransform(this.getTransform());
                mTarget.getLocalTranslation(mCurrentTranslation);
                mStartTranslation.set(mCurrentTranslation);

                mTarget.getLocalRotation(mCurrentRotation);
                mStartRotation.set(mCurrentRotation);

                mCurrentScale = mTarget.getLocalScale();
                mStartScale = mCurrentScale;
                if (mGoalScale == mStartScale) {
                    mScaling = false;
                } else {
                    mScaling = true;
                }
                doInitialize();
                mInitialized = true;
                processPendingInit();
            }// end if
        }
    }

    /**
     * Finalize this drag. If it was not started yet, nothing will happen.
     * 
     * @param dragNode
     */
    public void finalizeDrag(final Node dragNode, final Vector3f translation,
            float scale) {
        // Only the node currently being dragged is handled. Any other node, including null, is
        // ignored here.
        if (isDragging(dragNode)) {
            // Ensure the node is in the corrected parent and has the correct
            // transforms from having been dragged
            if (mDragNode.getParent() == mTarget) {
                mDragNode.reparentTo(mDragNodeParent);
            }
            mDragNode.setLocalTransform(translation, ZERO_ROTATION);
            mDragNode.setLocalScale(scale);
            finalizeDrag(dragNode);
        }
    }

    /**
     * This always cancels the animation. Drag state is cleared only when dragNode is the node
     * being dragged.
     */
    public void finalizeDrag(final Node dragNode) {
        cancel();
        if (isDragging(dragNode)) {
            mDragNode = null;
            mDragNodeParent = null;
        }
    }

    /**
     * Is the drag set up and the animation initialized
     * 
     * @return
     */
    @Override
    public boolean isInitialized() {
        return mInitialized && super.isInitialized();
    }

    /**
     * Is the target the node
     * 
     * @param node
     * @return
     */
    public boolean isDragging(Node node) {
        // A null node never counts as being dragged, even when nothing is being dragged.
        return node != null && mDragNode == node;
    }

    /**
     * Are we dragging anything
     * 
     * @return
     */
    public boolean isDragging() {
        return mDragNode != null;
    }
}
