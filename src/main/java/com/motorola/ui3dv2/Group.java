/*
 * An interior scene-graph node holding an ordered list of child nodes. It passes liveness,
 * visibility, transform dirtiness and world-transform recomputation down to them. Adding a child
 * to a live group makes the child live at once, and removing one detaches it and makes it not
 * live. On a live group, every public structural change first runs the render manager's thread
 * check. Serialization writes the child count and then each child through IOManager; read
 * reattaches the children as addChild does, without touching liveness.
 */
package com.motorola.ui3dv2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class Group extends Node {

    /**
     * Children are kept in insertion order; getChild indexes and removeChild(int) depend on it.
     */
    private ArrayList<Node> mChildren = null;

    // // // // // // // // // // // // // // // // //
    // INITIALIZERS // // // // // // // // // // // //
    // // // // // // // // // // // // // // // // //

    public Group() {
        mChildren = new ArrayList<Node>();
    }
    
    public Group(int initialExpectedChildrenCount) {
        mChildren = new ArrayList<Node>(initialExpectedChildrenCount);
    }

    // // // // // // // // // // // // // // // // //
    // METHODS // // // // // // // /// // // // // // 
    // // // // // // // // // // // // // // // // //

    public void addChild(Node child) {
    	// A null child is ignored without error.
    	if (child != null) {
            // A node can have only one parent, so it has to be removed from its old group first.
            if (child.getParent() != null) {
                throw new RuntimeException("Child already attached to a parent node");
            }
            if (mIsLive) {
                mCurrentWorld.getRenderManager().commitThreadCheck();
            }
            mChildren.add(child);
            child.setParent(this);
            // The child counts as visible only if this group and all its ancestors are visible.
            child.setParentIsVisible(mIsVisible & mAllParentsVisible);
            // The child goes live with a null GL handle.
            if (mIsLive) {
                // if we are already live, add this recursively
                child.setLive(mIsLive, null, mCurrentWorld);
            }
        }
    }

    public void removeChild(Node child) {
        if (mIsLive) {
            mCurrentWorld.getRenderManager().commitThreadCheck();
        }
        // The parent link is cleared and liveness dropped whether or not the list held the child.
        mChildren.remove(child);
        child.setParent(null);
        child.setLive(false, null, mCurrentWorld);
    }

    public Node removeChild(int i) {
        if (mIsLive) {
            mCurrentWorld.getRenderManager().commitThreadCheck();
        }
        // An index outside the list throws IndexOutOfBoundsException from ArrayList before any
        // detaching happens.
        Node result = mChildren.remove(i);
        if (result != null) {
            result.setParent(null);
            result.setLive(false, null, mCurrentWorld);
        }
        return result;
    }

    /**
     * Move a child node from this group into another group.
     * 
     * @param childNode
     * @param newParentNode
     */
    void reparentTo(Node childNode, Group newParentNode) {
    	// Unlike addChild, this leaves liveness and inherited visibility as they are and runs no
    	// thread check. The child must already be in this group's list for the move to keep both
    	// lists consistent.
    	this.mChildren.remove(childNode);
    	newParentNode.mChildren.add(childNode);
    	childNode.setParent(newParentNode);
    }

    
    public void removeAll() {
        if (mIsLive) {
            mCurrentWorld.getRenderManager().commitThreadCheck();
        }
        Node node = null;
        // Every child is detached and made not live first; the list is cleared only after the
        // loop.
        for (int i=0, n=mChildren.size(); i<n; i++) {
            node = mChildren.get(i);
            node.setParent(null);
            node.setLive(false, null, mCurrentWorld);
        }
        mChildren.clear();
    }

    public int getNumChildren() {
        return mChildren.size();
    }

    public Node getChild(int index) {
        return mChildren.get(index);
    }


    @Override
    public void destroy() {
        // The mIsDestroyed guard means a second call neither repeats super.destroy nor walks the
        // children again.
        if (!mIsDestroyed) {
            super.destroy();
            // Iterate over a copy of the children list.
            for (Node node : new ArrayList<Node>(mChildren)) {
                node.destroy();
            }
        }
    }

    // // // // // // // // // // // // // // // // //
    // UTILS // // // // // // // // // // // // // //
    // // // // // // // // // // // // // // // // //

    @Override
    public void setVisible(boolean visible) {
        // Children are updated only when the flag really changes, and they receive the combined
        // flag of this group and its ancestors.
        if (mIsVisible != visible) {
            super.setVisible(visible);
            for (int i = mChildren.size() - 1; i >= 0; i--) {
                mChildren.get(i).setParentIsVisible(mIsVisible & mAllParentsVisible);
            }
        }
    }

    @Override
    public boolean isVisible() {
        return mIsVisible && mAllParentsVisible;
    }

    @Override
    protected void setParentIsVisible(boolean allParentsVisible) {
        super.setParentIsVisible(allParentsVisible);
        // This recursion passes a hidden ancestor down through the whole subtree.
        for (int i = mChildren.size() - 1; i >= 0; i--) {
            mChildren.get(i).setParentIsVisible(mIsVisible & mAllParentsVisible);
        }
    }

    @Override
    protected void transformChanged() {
        // A group that is already dirty skips the walk, so repeated transform changes don't cross
        // the subtree again.
        if (!transformIsDirty) {
            super.transformChanged();
            for (int i = mChildren.size() - 1; i >= 0; i--) {
                mChildren.get(i).transformChanged();
            }
        }
    }

    @Override
    void computeWorldTransform() {
        // The group's own transform is computed before its children, so they can build on it.
        super.computeWorldTransform();
        for (int i = mChildren.size() - 1; i >= 0; i--) {
            mChildren.get(i).computeWorldTransform();
        }
    }

    @Override
    protected void setLive(boolean live, GL10 gl, World3D world) {
        super.setLive(live, gl, world);
        // Unlike addChild, there is no equality guard here, so every call reaches all children.
        for (int i = 0, n = mChildren.size(); i < n; i++) {
            mChildren.get(i).setLive(live, gl, world);
        }
    }

    @Override
    public void write(DataOutputStream out, IOManager world) throws IOException {
        // make sure all super members saved
        super.write(out, world);

        // now save group members
        out.writeInt(mChildren.size());
        for (Node node : mChildren) {
            world.write(out, node);
        }
    }

    @Override
    public void read(DataInputStream in, IOManager world) throws IOException {
        // first make sure we load all super members
        super.read(in, world);
        // Read in the same order write produced: the count first, then one node per child.
        int numChildren = in.readInt();
        for (int i = 0; i < numChildren; i++) {
            // Each entry has to deserialize to a Node; anything else throws ClassCastException.
            Node child = (Node)world.read(in);
            mChildren.add(child);
            child.setParent(this);
            child.setParentIsVisible(mIsVisible & mAllParentsVisible);
        }
    }
    
	@Override
	public Class<Group> getWriteClass() {
		return Group.class;
	}
}
