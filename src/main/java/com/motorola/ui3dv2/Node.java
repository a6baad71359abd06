package com.motorola.ui3dv2;

import android.util.Log;

import com.motorola.ui3dv2.vecmath.Quaternion;
import com.motorola.ui3dv2.vecmath.Transform3D;
import com.motorola.ui3dv2.vecmath.Vector3f;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Nodes makeup the scene graph. Nodes are attached to Group nodes to form
 * the scene graph hierarchy. All Nodes in the scene graph
 * have an associated local transform and an updated world transform.
 */
public abstract class Node {
    static final private String TAG = "Node";

    private static final boolean LOCAL_LOGD = false;

    /// All Nodes have an optional parent Group instance
    protected Group mParent;

    /// World transform
    Transform3D mWorldTransform = new Transform3D();

    /// Local transform
    Transform3D mLocalTransform = null;

    /// Name of the node
    protected String mName = null;

    // Object for storing user properties
    private HashMap<String, Object> mUserProperties = null;

    // Live state of the tree
    protected boolean mIsLive = false;

    // The World this tree is live in.  Only non-null while the tree is live
    protected World3D mCurrentWorld = null;

    // transform dirty variable
    protected boolean transformIsDirty = false;

    // List of all the behavior objects associated with this transform group
    // Since this is a protected member we create this to be null if no
    // behavior needs to be added. This variablen will say null and only be
    // created if the AddBehavior method is called.
    // WARNING: There is code in SetLive() that depend on this.
    private List<Behavior> mBehaviors = null;

    // Whether this node is visible/is currently in the tree
    protected boolean mIsVisible = true;

    // Whether all of the parents of this leaf is visible
    // if false this leaf will not render. 
    // use isVisible() to find if the leaf is actually rendering. 
    protected boolean mAllParentsVisible = true;

    // Whether this node is marked for destruction
    protected boolean mIsDestroyed = false;

    /**
     * Set a custom user propeerty on this node
     *
     * @param name user property name
     * @param property user property value
     */
    public void setUserProperty(String name, Object property) {
        // The map is created on first use; getUserProperty copes with it still being null.
        if (mUserProperties == null) {
            mUserProperties = new HashMap<String, Object>();
        }
        mUserProperties.put(name, property);
    }

    /**
     * Get a custom user propeerty on this node
     *
     * @param name user property name
     * @return the object or null if not set
     */
    public Object getUserProperty(String name) {
        // Null means either never set or explicitly set to null; the two cannot be told apart.
        return mUserProperties == null ? null : mUserProperties.get(name);
    }

    // ********************************** Transform Methods ********************************************

    /**
     * Return the transform relative to the Node's parent
     * @param ret if non-null will take the value of the Node's transform
     * @return the transform relative to the Node's parent
     */
    public Transform3D getTransform(Transform3D ret) {
        // A supplied ret is reused to avoid allocating; a new Transform3D is made only when ret is
        // null.
        if (ret == null) {
            ret = new Transform3D(mLocalTransform);
        } else {
            ret.set(mLocalTransform);
        }

        return ret;
    }

    /**
     * Set the transform relative to the Node's parent
     * @param transform the new local transform, or null to clear it
     */
    public void setTransform(Transform3D transform) {
        // A live node must be changed on the render manager's commit thread. The check runs only
        // while live because mCurrentWorld is null otherwise.
        if(mIsLive) mCurrentWorld.getRenderManager().commitThreadCheck();

        // A null local transform reads back from the local getters as zero translation, identity
        // rotation and scale 1.
        if (transform == null) {
            mLocalTransform = null;

            // Mark this transform dirty.
            transformChanged();
        } else {

            // An existing local transform is overwritten in place instead of allocating a new one.
            if ( mLocalTransform == null) {
                mLocalTransform = new Transform3D(transform);
            } else {
                mLocalTransform.set(transform);
            }

            // Mark this transform dirty.
            transformChanged();
        }
    }

    /**
     * Set the node's <b>world</b> translation
     * @param worldTranslation the translation in world coordinates 
     */
    public void setWorldTranslation(Vector3f worldTranslation) {
        if(mIsLive) mCurrentWorld.getRenderManager().commitThreadCheck();
        // Compute the parent coordinate
        Vector3f translation = new Vector3f();
        // Requires a parent. Only the parent's world translation is subtracted, e.g. target (5, 0,
        // 0) under a parent at (2, 0, 0) stores (3, 0, 0).
        getParent().getWorldTranslation(translation);
        worldTranslation.subtract(translation, translation);

        // The local setters create the local transform on demand, starting from a fresh
        // Transform3D.
        if (mLocalTransform == null) {
            mLocalTransform = new Transform3D();
        }

        mLocalTransform.setTranslation(translation);

        transformChanged();
    }

    /**
     * Set the node's <b>local</b> translation
     * @param translation the translation in local coordinates 
     */
    public void setLocalTranslation(Vector3f translation) {
        if(mIsLive) mCurrentWorld.getRenderManager().commitThreadCheck();
        if (mLocalTransform == null) {
            mLocalTransform = new Transform3D();
        }

        mLocalTransform.setTranslation(translation);

        transformChanged();
    }

    /**
     * Set the node's <b>local</b> rotation
     * @param rotation the rotation in local coordinates 
     */
    public void setLocalRotation(Quaternion rotation) {
        if(mIsLive) mCurrentWorld.getRenderManager().commitThreadCheck();
        if (mLocalTransform == null) {
            mLocalTransform = new Transform3D();
        }

        // Only the rotation is replaced; translation and scale are kept.
        mLocalTransform.setRotation(rotation);

        transformChanged();
    }

    /**
     * Set the node's <b>local</b> scale. This function only supports uniform scale
     * @param scale the scale in local coordinates 
     */
    public void setLocalScale(float scale) {
        if(mIsLive) mCurrentWorld.getRenderManager().commitThreadCheck();
        if (mLocalTransform == null) {
            mLocalTransform = new Transform3D();
        }

        // One factor for all axes; non-uniform scale cannot be set here.
        mLocalTransform.setScale(scale);

        transformChanged();
    }

    /**
     * Set the node's <b>local</b> transform
     * @param translation the translation in local coordinates 
     * @param rotation the rotation in local coordinates 
     */
    public void setLocalTransform(Vector3f translation, Quaternion rotation) {
        if(mIsLive) mCurrentWorld.getRenderManager().commitThreadCheck();
        if (mLocalTransform == null) {
            mLocalTransform = new Transform3D();
        }
        // Translation and rotation are replaced; scale is kept.
        mLocalTransform.setTranslation(translation);
        mLocalTransform.setRotation(rotation);

        transformChanged();
    }

    /**
     * Get the node's <b>local</b> translation
     * @param result the object that will receive the result
     * @return the translation in local coordinates 
     */
    @ShowInEditor
    public Vector3f getLocalTranslation(Vector3f result) {
        if(mIsLive) mCurrentWorld.getRenderManager().commitThreadCheck();
        // No local transform yet: report the origin, matching how a null transform is treated.
        if (mLocalTransform == null) {
            result.set(0, 0, 0);
            return result;
        }
        return mLocalTransform.getTranslation(result);
    }

    /**
     * Get the node's <b>local</b> rotation
     * @param result the object that will receive the result
     * @return the rotation in local coordinates 
     */
    @ShowInEditor
    public Quaternion getLocalRotation(Quaternion result) {
        if(mIsLive) mCurrentWorld.getRenderManager().commitThreadCheck();
        if (mLocalTransform == null) {
            result.setIdentity();
            return result;
        }
        return mLocalTransform.getRotation(result);
    }

    /**
     * Get the node's <b>local</b> scale
     * @return the scale in local coordinates 
     */
    @ShowInEditor
    public float getLocalScale() {
        if(mIsLive) mCurrentWorld.getRenderManager().commitThreadCheck();
        return mLocalTransform == null ? 1.0f : mLocalTransform.getScale();
    }

    /**
     * Get the node's <b>world</b> translation
     * @param result the object that will receive the result 
     * @return the translation in world coordinates 
     */
    @ShowInEditor
    public Vector3f getWorldTranslation(Vector3f result) {
        if(mIsLive) mCurrentWorld.getRenderManager().commitThreadCheck();
        // World values come from the last computeWorldTransform pass and may lag local changes
        // until then.
        return mWorldTransform.getTranslation(result);
    }

    /**
     * Get the node's <b>world</b> rotation
     * @param result the object that will receive the result 
     * @return the rotation in world coordinates 
     */
    @ShowInEditor
    public Quaternion getWorldRotation(Quaternion result) {
        if(mIsLive) mCurrentWorld.getRenderManager().commitThreadCheck();
        return mWorldTransform.getRotation(result);
    }

    /**
     * Get the node's <b>world</b> scale
     * @return the scale in world coordinates 
     */
    @ShowInEditor
    public float getWorldScale() {
        if(mIsLive) mCurrentWorld.getRenderManager().commitThreadCheck();
        return mWorldTransform.getScale();
    }

    // ********************************** Naming Methods ********************************************

    /**
     * Set the name of the node. Names can be used to track and locate scene graph objects.
     * @param name newly assigned name
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * get the name of the node.
     * @return name of node
     */
    @ShowInEditor
    public String getName() {
        return mName;
    }

    // ********************************** Hierarchy Methods ********************************************

    /**
     * Return the parent Group.
     *
     * @return Node parent for this Node object
     */
    public Group getParent() {
        return mParent;
    }

    /**
     * Set the parent for this Node.
     *
     * @param g the new parent for this Node
     */
    void setParent(Group g) {
        mParent = g;
    }

    /**
     * Set the visibility of the node
     * @param visible True to make the node visible
     */
    public void setVisible(boolean visible) {
        // Only the node's own flag; the ancestor part arrives through setParentIsVisible from the
        // parent.
        if(mIsLive) mCurrentWorld.getRenderManager().commitThreadCheck();
        mIsVisible = visible;
    }

    /**
     * Get the visibility of the node
     * @return True if the node is visible
     */
    @ShowInEditor
    public boolean isVisible() {
        // Rendering needs both this node's flag and every ancestor's visibility.
        return mIsVisible && mAllParentsVisible;
    }

    /**
     * MUST NOT be called by users. Use to notify child node of its Parents visibility
     * If any of the nodes parents are not visible then it will also not be visible.
     */
    protected void setParentIsVisible(boolean isVisible) {
        mAllParentsVisible = isVisible;
    }

    /**
     * Reparent the Node to a new parent. If the Node is in a scene graph,
     * it's removed from that scene graph and added to the newParent Group.
     * This does not change the local coordinates, but might transform position
     * or orientation with respect to the geometry origin.
     *
     * @param newParent the new parent for this Node
     */
    public void reparentTo(Group newParent) {
        if(mIsLive) mCurrentWorld.getRenderManager().commitThreadCheck();
        // While live, the old parent moves the child directly and both groups must exist. The
        // world transform depends on the new parent, so it is marked dirty.
        if (mIsLive) {
            if (mParent == null || newParent == null) {
                throw new IllegalArgumentException("Current parent and new parent must not be null");
            }

            mParent.reparentTo(this, newParent);
            transformChanged();
        } else {
            // Not live: detach only logs when there is no parent, so a parentless node can still
            // be added to newParent.
            detach();
            newParent.addChild(this);
        }
    }

    /**
     * Detach this node from the scene graph, leaving it as the root node of
     * the scene graph.
     */
    public void detach() {
        if(mIsLive) mCurrentWorld.getRenderManager().commitThreadCheck();
        // Detaching a root node is not an error; it only logs.
        if (mParent == null) {
            Log.e("Node", "Detach called with null parent");
        } else {
            mParent.removeChild(this);
        }
    }

    /**
     * Remove Node from scene graph and mark this node as destroyed. Node
     * can no longer be reparented to any scene graph. If your intent is
     * to move the Node to another scene graph, use detach().
     */
    public void destroy() {
        // Remove itself from parent Group...
        if (!mIsDestroyed && mParent != null) {
            // A second destroy() skips removeChild, and so does a node without a parent.
            mParent.removeChild(this);
        }

        // last thing since parent uses this flag...
        mIsDestroyed = true;
    }

    /**
     * Mark this node as dirty. This will cause any node that has a transform that depended on this
     * node's transform to update its world transform the next frame.
     */
    protected void transformChanged() {
        // Only flags the node; the world transform is recomputed later in computeWorldTransform.
        transformIsDirty = true;
    }

    /**
     * This is used internally to compute the world transform
     */
    void computeWorldTransform() {
        // Compute tranform...
        if (transformIsDirty == true) {
            // Reads the parent's world transform as it is now, so the parent must be computed
            // before its children in the same pass.
            transformIsDirty = false;

            if (mParent == null) {
                // A root's world transform is its local transform.
                mWorldTransform.set( mLocalTransform );
            } else {
                // If the parents transform is the identity then we can just use this node's transform as is
                if ( mParent.mWorldTransform.isIdentity()) {
                    // Skips the matrix multiply when the parent contributes nothing.
                    mWorldTransform.set( mLocalTransform );
                } else {
                    // The product is written into mWorldTransform and also assigned from the
                    // return value.
                    mWorldTransform = mParent.mWorldTransform.mult( mLocalTransform, mWorldTransform);
                }
            }
        }
    }

    /**
     * Get the world transform matrix.
     *
     * @return local world transform of Node
     */
    public Transform3D getWorldTransform(Transform3D ret) {
        // Unlike getTransform, ret must not be null here.
        ret.set(mWorldTransform);

        return ret;
    }

    // ******************************** Process and Change State Methods ******************************

    /**
     * Change the state of the Node and any necessary children.
     * This is used internally to represent the process of adding or removing a node from a scene
     * graph hierarchy.
     * @param isLive denotes the state of the graph
     * @param gl ontext (cane be null if isLive is false)
     * @param world world that owns this node (can be null if isLive is false)
     */
    protected void setLive(boolean isLive, GL10 gl, World3D world) {
        World3D previousWorld = mCurrentWorld;
        mIsLive = isLive;
        // The world is stored as given, so getWorld3D returns null after leaving the tree if null
        // was passed.
        mCurrentWorld = world;

        // The behavior list stays null until addBehavior, so nodes without behaviors skip the
        // manager entirely.
        if (mBehaviors != null) {
            if (isLive == true) {
                world.getBehaviorManager().addBehaviors( mBehaviors );
            } else {
                World3D owner = (previousWorld != null) ? previousWorld : world;
                if (owner != null) {
                    owner.getBehaviorManager().removeBehaviors( mBehaviors );
                }
            }
        }

        if (isLive) {
            // Going live forces a recompute, since the parent chain may have changed while the
            // node was detached.
            transformIsDirty = true;
        }
    }

    /**
     * Inspect the Node's live state
     * This is used internally not ment to be overriden
     * @return boolean that denotes the state of the Node
     */
    boolean isLive() {
        return mIsLive;
    }

    /**
     * Return the World the Node is currently living in.
     * @return the World that the subgraph is currently living inside of, or null if it is not live.
     */
    public World3D getWorld3D() {
        return mCurrentWorld;
    }

    /**
     * Adds a behavior to this node
     * @param behavior to be added
     */
    public void addBehavior(Behavior behavior){
        if (mBehaviors == null) {
            mBehaviors = new LinkedList<Behavior>();
        }

        mBehaviors.add(behavior);

        // A behavior added while live is initialized at once; otherwise setLive registers it when
        // the node goes live.
        if ( mIsLive ) {
            mCurrentWorld.getBehaviorManager().initializeBehavior(behavior);
        }
    }

    /**
     * Removes a behavior from this node
     * @param behavior to be removed
     */
    public void removeBehavior(Behavior behavior) {
        mBehaviors.remove(behavior);

        if ( mIsLive ) {
            mCurrentWorld.getBehaviorManager().uninitializeBehavior(behavior);
        }
    }

    // ********************************** I/O Methods ********************************************

    public void write(DataOutputStream dos, IOManager ioManager) throws IOException {
        // Stream layout: name flag plus UTF name, local-transform flag plus transform, world
        // transform, visibility. read() must mirror this order exactly.
        if(mName == null) {
            dos.writeBoolean(false);
        } else {
            dos.writeBoolean(true);
            dos.writeUTF(mName);
        }

        if(mLocalTransform == null) {
            dos.writeBoolean(false);
        } else {
            dos.writeBoolean(true);
            mLocalTransform.write(dos, ioManager);
        }

        mWorldTransform.write(dos, ioManager);
        dos.writeBoolean(mIsVisible);
    }

    public void read(DataInputStream dis, IOManager ioManager) throws IOException {
        if(dis.readBoolean()) {
            mName = dis.readUTF();
        } else {
            mName = null;
        }

        if(dis.readBoolean()) {
            mLocalTransform = new Transform3D();
            mLocalTransform.read(dis, ioManager);
        } else {
            mLocalTransform = null;
        }

        // The stored world transform is loaded, but transformChanged marks it for recomputation
        // from the local transform.
        mWorldTransform.read(dis, ioManager);

        mIsVisible = dis.readBoolean();

        transformChanged();
    }

    /**
     * Get the class to use in computing the number of bytes in the stream.
     * @return the class used for writing this node
     */
    public abstract Class getWriteClass();

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();

        if (mName != null) {
            buf.append(mName + " : ");
        }

        String classname = this.getClass().getName();
        // Keeps the simple class name, e.g. "com.motorola.ui3dv2.Group" gives "Group", or "door :
        // Group" when named. Without a dot, lastIndexOf returns -1 and the whole name is kept.
        int start = classname.lastIndexOf('.');
        buf.append(classname.substring(start+1));

        return buf.toString();
    }
}
