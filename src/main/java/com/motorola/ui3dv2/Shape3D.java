package com.motorola.ui3dv2;

import android.util.Log;

import com.motorola.ui3dv2.State.RenderStates;
import com.motorola.ui3dv2.renderer.R_Camera;
import com.motorola.ui3dv2.renderer.R_Node;
import com.motorola.ui3dv2.renderer.R_Shape3D;
import com.motorola.ui3dv2.renderer.R_State;
import com.motorola.ui3dv2.utils.BoundingSphereShape3D;
import com.motorola.ui3dv2.vecmath.Bounds;
import com.motorola.ui3dv2.vecmath.Sphere;
import com.motorola.ui3dv2.vecmath.Vector3f;
import com.motorola.ui3dv2.vecmath.Vector4f;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 *  The Shape3D Node generally represents visible items that have renderable data.It sometimes contains render
 *  states which define how the shape is rendered, i.e. :-texture ,blending etc.
 */
public class Shape3D extends Node {
    /**
     * Renderer-side peer. It is created in the constructor, dropped in destroy(), and recreated in
     * setLive() if the shape goes live again.
     */
    protected R_Shape3D mRenderObject;

    /**
     * Only one buffer set is held, even though the renderer is told the pass mask. The previous
     * set's referrer count is released before a new one replaces it.
     */
    private GeometryBuffers mGeometryBuffers = null;

    /**
     * A bounding sphere that tracks the geometry bounds of this shape.
     */
    private BoundingSphereShape3D mDebugBoundingSphere = null;

    private HashMap<State.RenderStates, State>[] mNodeRenderStates;
    // one state map per render pass, indexed by the pass bit

    private Bounds mBoundingSphereWorld;
    /**
     * True whenever mBoundingSphereWorld may not match the current world transform.
     * getWorldBounds() recomputes lazily and clears it.
     */
    private boolean mBoundingSphereDirty;

    // Region tracking information
    // Bit 0 -- Frustum planes/region test (R_RENDERER API)
    // Higher bits -- Custum regions defined by derived classes

    private int mCurrentRegionMask;

    /**
     * The listeners interested in touch events on this Shape3D.
     */
    private CopyOnWriteArrayList<OnTouchListener> mTouchListeners;

    /**
     * Flag set to indicate whether Shape will be picked during hitTest.
     */
    protected boolean mIsTouchable;

    /** {@hide} */
    public Shape3D() {
        super();
        // Eight slots match the eight bits the pass loops test. Each slot's map is created only
        // when a state is first added to that pass, so any slot may be null.
        mNodeRenderStates = new HashMap[RenderManager.RENDER_MASK_BITS];
        // Starts dirty so the first getWorldBounds() computes the world sphere instead of
        // returning the empty one.
        mBoundingSphereDirty = true;
        mBoundingSphereWorld = new Sphere();
        mCurrentRegionMask = 0;

        mIsTouchable = false;

        // create the renderobject
        mRenderObject = World3D.getRenderNodeFactory().createShape3D(this);
    }

    /**
     * Sets the texture applied to the Shape3D. Null means no texture in the
     * pass
     * @param textureState : The texture state to apply. Null means no texture
     *            in the pass
     */
    public void setTexture(TextureState textureState) {
        setTexture(textureState, RenderManager.AUTO_MASK);
    }

    /**
     * Sets the texture state for a particular pass for the Shape3D's render
     * pipeline.
     * @param textureState : The texture state to apply. Null means no texture
     *            in the pass
     * @param passMask : A PassMask to identify which pass this state is
     *            affecting.
     */
    public void setTexture(TextureState textureState, int passMask) {
        setTextureImpl(textureState, passMask, RenderStates.TEXTURE2D_STATE0);
    }

    /**
     * Gets the texture state for a particular pass for the Shapes render
     * pipeline.
     * @param passMask : A PassMask to identify which pass this state is
     *            affecting.
     * @return the texture
     */
    public TextureState getTexture(int passMask) {
        return (TextureState) this.getRenderState(RenderStates.TEXTURE2D_STATE0, passMask);
    }

    /**
     * Sets the texture applied to the Shape3D. Null means no texture in the
     * pass
     * @param textureState : The texture state to apply. Null means no texture
     *            in the pass
     */
    public void setTexture1(TextureState textureState) {
        setTexture1(textureState, RenderManager.AUTO_MASK);
    }

    /**
     * Sets the texture state for a particular pass for the Shape3D's render
     * pipeline.
     * @param textureState : The texture state to apply. Null means no texture
     *            in the pass
     * @param passMask : A PassMask to identify which pass this state is
     *            affecting.
     */
    public void setTexture1(TextureState textureState, int passMask) {
        setTextureImpl(textureState, passMask, RenderStates.TEXTURE2D_STATE1);
    }

    /**
     * Gets the texture state for a particular pass for the Shapes render
     * pipeline.
     * @param passMask : A PassMask to identify which pass this state is
     *            affecting.
     * @return the texture
     */
    public TextureState getTexture1(int passMask) {
        return (TextureState) this.getRenderState(RenderStates.TEXTURE2D_STATE1, passMask);
    }

    /**
     * Sets the texture applied to the Shape3D. Null means no texture in the
     * pass
     * @param textureState : The texture state to apply. Null means no texture
     *            in the pass
     */
    public void setTexture2(TextureState textureState) {
        setTexture2(textureState, RenderManager.AUTO_MASK);
    }

    /**
     * Sets the texture state for a particular pass for the Shape3D's render
     * pipeline.
     * @param textureState : The texture state to apply. Null means no texture
     *            in the pass
     * @param passMask : A PassMask to identify which pass this state is
     *            affecting.
     */
    public void setTexture2(TextureState textureState, int passMask) {
        setTextureImpl(textureState, passMask, RenderStates.TEXTURE2D_STATE2);
    }

    /**
     * Gets the texture state for a particular pass for the Shapes render
     * pipeline.
     * @param passMask : A PassMask to identify which pass this state is
     *            affecting.
     * @return the texture
     */
    public TextureState getTexture2(int passMask) {
        return (TextureState) this.getRenderState(RenderStates.TEXTURE2D_STATE2, passMask);
    }

    /**
     * Sets the texture applied to the Shape3D. Null means no texture in the
     * pass
     * @param textureState : The texture state to apply. Null means no texture
     *            in the pass
     */
    public void setTexture3(TextureState textureState) {
        setTexture3(textureState, RenderManager.AUTO_MASK);
    }

    /**
     * Sets the texture state for a particular pass for the Shape3D's render
     * pipeline.
     * @param textureState : The texture state to apply. Null means no texture
     *            in the pass
     * @param passMask : A PassMask to identify which pass this state is
     *            affecting.
     */
    public void setTexture3(TextureState textureState, int passMask) {
        setTextureImpl(textureState, passMask, RenderStates.TEXTURE2D_STATE3);
    }

    /**
     * Gets the texture state for a particular pass for the Shapes render
     * pipeline.
     * @param passMask : A PassMask to identify which pass this state is
     *            affecting.
     * @return the texture
     */
    public TextureState getTexture3(int passMask) {
        return (TextureState) this.getRenderState(RenderStates.TEXTURE2D_STATE3, passMask);
    }

    /**
     * The slot kind is written onto the texture state before adding, because addRenderState() keys
     * each pass map by getRenderState(). The same TextureState class can therefore fill any of the
     * four texture slots.
     */
    private void setTextureImpl(TextureState textureState, int passMask, RenderStates state) {
        if (textureState == null) {
            this.removeRenderState(state, passMask);
        } else {
            textureState.setRenderState(state);
            this.addRenderState(textureState, passMask);
        }
    }

    /**
     * Sets the shader material applied to the Shape3D. Null means no material
     * in the pass
     * @param material : The Shader state to apply. Null means no material in
     *            the pass
     */
    public void setShader(ShaderState material) {
        setShader(material, RenderManager.AUTO_MASK);
    }

    /**
     * Sets the shader material for a particular pass for the Shape3D's render
     * pipeline.
     * @param material : The Shader state to apply. Null means no material in
     *            the pass
     * @param passMask : A PassMask to identify which pass this state is
     *            affecting.
     */
    public void setShader(ShaderState material, int passMask) {
        if (material == null) {
            this.removeRenderState(RenderStates.SHADER_STATE, passMask);
        } else {
            this.addRenderState(material, passMask);
        }
    }

    /**
     * Gets the shader material for a particular pass for the Shapes render
     * pipeline.
     * @param passMask : A PassMask to identify which pass this state is
     *            affecting.
     * @return the material
     */
    public ShaderState getShader(int passMask) {
        return (ShaderState) this.getRenderState(RenderStates.SHADER_STATE, passMask);
    }

    /**
     * Sets the blend state applied to the Shape3D. Null means no blend state
     * in the pass
     * @param blend : The Blending state to apply. Null means no blend state in
     *            the pass
     */
    public void setBlend(BlendState blend) {
        setBlend(blend, RenderManager.AUTO_MASK);
    }

    /**
     * Sets the blend state for a particular pass for the Shape3D's render
     * pipeline.
     * @param blend : The Blending state to apply. Null means no blend state in
     *            the pass
     * @param passMask : A PassMask to identify which pass this state is
     *            affecting.
     */
    public void setBlend(BlendState blend, int passMask) {
        if (blend == null) {
            this.removeRenderState(RenderStates.BLEND_STATE, passMask);
        } else {
            this.addRenderState(blend, passMask);
        }
    }

    /**
     * Gets the blend state for a particular pass for the Shapes render
     * pipeline.
     * @param passMask : A PassMask to identify which pass this state is
     *            affecting.
     * @return the blend
     */
    public BlendState getBlend(int passMask) {
        return (BlendState) this.getRenderState(RenderStates.BLEND_STATE, passMask);
    }

    /**
     * Sets the lighting state applied to the Shape3D. Null means no lights state
     * in the pass
     * @param light : The lighting state to apply. Null means no light state in
     *            the pass
     */
    public void setLights(LightState light) {
        setLights(light, RenderManager.AUTO_MASK);
    }

    /**
     * Sets the lighting state for a particular pass for the Shape3D's render
     * pipeline.
     * @param light : The lighting state to apply. Null means no lighting state
     *            in the pass
     * @param passMask : A PassMask to identify which pass this state is
     *            affecting.
     */
    public void setLights(LightState light, int passMask) {
        if (light == null) {
            this.removeRenderState(RenderStates.LIGHT_STATE, passMask);
        } else {
            this.addRenderState(light, passMask);
        }
    }

    /**
     * Gets the lighting state for a particular pass for the Shapes render
     * pipeline.
     * @param passMask : A PassMask to identify which pass this state is
     *            affecting.
     * @return the lights
     */
    public LightState getLights(int passMask) {
        return (LightState) this.getRenderState(RenderStates.LIGHT_STATE, passMask);
    }

    /**
     * Sets the material applied to the Shape3D. Null means no MaterialState in
     * the pass
     * @param material : The material state to apply. Null means no
     *            MaterialState in the pass
     */
    public void setMaterial(MaterialState material) {
        setMaterial(material, RenderManager.AUTO_MASK);
    }

    /**
     * Sets the material for a particular pass for the Shape3D's render
     * pipeline.
     * @param material : The material state to apply. Null means no
     *            MaterialState in the pass
     * @param passMask : A PassMask to identify which pass this state is
     *            affecting.
     */
    public void setMaterial(MaterialState material, int passMask) {
        if (material == null) {
            this.removeRenderState(RenderStates.MATERIAL_STATE, passMask);
        } else {
            this.addRenderState(material, passMask);
        }
    }

    /**
     * Gets the material state for a particular pass for the Shapes render
     * pipeline.
     * @param passMask : A PassMask to identify which pass this state is
     *            affecting.
     * @return the MaterialState
     */
    public MaterialState getMaterial(int passMask) {
        return (MaterialState) this.getRenderState(RenderStates.MATERIAL_STATE, passMask);
    }

    /**
     * Sets the RENDER state applied to the Shape3D. Null means no render state
     * in the pass
     * @param renderState : The RENDER state to apply. Null means no render
     *            state in the pass
     */
    public void setRenderState(RenderState renderState) {
        setRenderState(renderState, RenderManager.AUTO_MASK);
    }

    /**
     * Sets the RENDER state for a particular pass for the Shape3D's render
     * pipeline.
     * @param renderState : The RENDER state to apply. Null means no render
     *            state in the pass
     * @param passMask : A PassMask to identify which pass this state is
     *            affecting.
     */
    public void setRenderState(RenderState renderState, int passMask) {
        if (renderState == null) {
            this.removeRenderState(RenderStates.RENDER_STATE, passMask);
        } else {
            this.addRenderState(renderState, passMask);
        }
    }

    /**
     * Gets the RENDER state state for a particular pass for the Shapes render
     * pipeline.
     * @param passMask : A PassMask to identify which pass this state is
     *            affecting.
     * @return the RenderState
     */
    public RenderState getRenderState(int passMask) {
        return (RenderState) this.getRenderState(RenderStates.RENDER_STATE, passMask);
    }

    /**
     * Sets the geometry buffers that contain the vertex, normal, texels and
     * index arrays.Calling this method will replace any previous geometry
     * buffers
     * @param buffers : The geometry buffers that contain the vertex, normal,
     *            texels and index arrays.
     */
    public void setGeometryBuffers(GeometryBuffers buffers) {
        setGeometryBuffers(buffers, RenderManager.AUTO_MASK);
    }

    /**
     * Sets the geometry buffers that contain the vertex, normal, texels and
     * index and for a particular pass for the Shape3D's render pipeline.
     * Calling this method will replace any previous geometry buffers for this
     * pass
     * @param geometry : The geometry buffers that contain the vertex, normal,
     *            texels and index arrays.
     * @param passMask : A PassMask to identify which pass this state is
     *            affecting.
     */
    public void setGeometryBuffers(GeometryBuffers geometry, int passMask) {

        // Once live, changes must come from the thread the render manager checks for. Before that,
        // no check is made.
        if (mIsLive)
            mCurrentWorld.getRenderManager().commitThreadCheck();
        // Releases the previous buffers' reference first, so the count stays correct when buffers
        // are swapped.
        if (mGeometryBuffers != null) {
            if (mIsLive) {
                mGeometryBuffers.setLive(false, null, mCurrentWorld);
            }
            mGeometryBuffers.removeReferringShape3D(this);
        }

        mGeometryBuffers = geometry;
        mRenderObject.setGeometryBuffers(geometry.mRenderObject, passMask);
        mGeometryBuffers.addReferringShape3D(this);
        // Buffers set on a live shape are made live at once. Otherwise they go live with the shape
        // in setLive().
        if (mIsLive) {
            mGeometryBuffers.setLive(mIsLive, null, mCurrentWorld);
        }
    }

    /**
     * Gets the GeometryBuffers associated with this Shape. A null return value
     * indicates no Buffers have been set
     * @return the GemeotryBuffers
     */
    public GeometryBuffers getGeometryBuffers() {
        return mGeometryBuffers;
    }

    /** {@hide} */
    @Override
    public void destroy() {
        // A live shape is only logged and left intact, so it must be taken out of the scene first.
        if (mIsLive) {
            Log.e("Shape3D", "destroy() called on live Shape");
            return;
        }
        // A second call returns here, so the reference counts below are released only once.
        if (mIsDestroyed)
            return;

        super.destroy();

        // Not live here, so this only clears the flag and touches no pick manager.
        setTouchable(false);
        // Drops this shape's reference on every attached State, so State.destroy() can free a
        // renderer object that no shape uses any more.
        removeAllStates();

        if (mRenderObject != null)
            mRenderObject.destroy();
        if (mTouchListeners != null) {
            mTouchListeners.clear();
        }

        if (mGeometryBuffers != null) {
            mGeometryBuffers.removeReferringShape3D(this);
        }

        mGeometryBuffers = null;
        mDebugBoundingSphere = null;
        mBoundingSphereWorld = null;
        mWorldTransform = null;
        mRenderObject = null;
    }

    /** {@hide} */
    public R_Node getRenderObject() {
        return mRenderObject;
    }

    /**
     * Adds a State to the Shape3D for a particular pass in a Shapes render
     * pipeline
     * @param renderState : the RenderState to add
     * @param passMask : A PassMask to identify which pass this state is
     *            affecting.
     * @return always null
     */
    State addRenderState(State renderState, int passMask) {
        if (mIsLive)
            mCurrentWorld.getRenderManager().commitThreadCheck();
        // Masks of 0, below -1 or above 256 fall back to 36. -1 passes the check and sets all
        // eight bits.
        if (passMask == 0 || passMask < -1 || passMask > 256) {
            Log.e("State.addRenderState", "Invalid pass mask, setting to AUTO_MASK");
            passMask = RenderManager.AUTO_MASK;
        }

        int bit = 1;
        // Only bits 0 to 7 are tested, one per pass slot. For example, 36 adds the state to slots
        // 2 and 5.
        for (int i = 0; i < RenderManager.RENDER_MASK_BITS; i++) {

            if ((passMask & bit) != 0) {
                if (mNodeRenderStates[i] == null) {
                    mNodeRenderStates[i] = new HashMap();
                }
                // A pass holds one state per kind, so adding a second of the same kind replaces
                // the first and releases its reference.
                State oldState = mNodeRenderStates[i].put(renderState.getRenderState(), renderState);
                if (oldState != null)
                    oldState.removeReferringShape3D(this);
                renderState.addReferringShape3D(this);
                if (mIsLive) {
                    // The new state goes live before the old one is taken down. If the same object
                    // is added again, its live count goes +1 then -1, so it never drops to zero
                    // and is never torn down in between.
                    mRenderObject.setState(renderState.mRenderObject, renderState.getRenderState().ordinal(), i);
                    renderState.setLive(true, null, mCurrentWorld);
                    if (oldState != null) {
                        oldState.setLive(false, null, mCurrentWorld);
                    }
                }
            }
            bit <<= 1;
        }

        return null;
    }

    /**
     * Gets the RenderState associate with a particular state and pass mask
     * @param renderState : A RenderState enum identifying which render state
     *            the user wants to access.
     * @param passMask : A PassMask to identify which pass this state is
     *            affecting.
     * @return The first RenderState associated with the anyPass and RenderState
     *         enum. null if this slot is empty.
     */
    State getRenderState(RenderStates renderState, int passMask) {
        // Only the lowest set bit is used. For 36 this reads slot 2. A mask of 0 runs to 8 and
        // yields null.
        int i = 0;
        while (((passMask >> i) & 1) == 0 && (i < RenderManager.RENDER_MASK_BITS))
            i++;

        return i == RenderManager.RENDER_MASK_BITS ? null : (mNodeRenderStates != null && mNodeRenderStates[i] != null) ? mNodeRenderStates[i]
                .get(renderState) : null;
    }

    /**
     * Removes the State of the given kind used by a Shape3D for the passes in a
     * Shapes render pipeline
     * @param state : the RenderState enum used to identify the state to
     *            remove.
     * @param passMask : A PassMask to identify which passes this state
     *            is affecting
     */
    void removeRenderState(RenderStates state, int passMask) {
        if (mIsLive)
            mCurrentWorld.getRenderManager().commitThreadCheck();

        int bit = 1;
        for (int i = 0; i < RenderManager.RENDER_MASK_BITS; i++) {

            // Passes that never had a state are skipped. The mask is not range-checked as it is in
            // addRenderState().
            if (((passMask & bit) != 0) && (mNodeRenderStates[i] != null)) {
                State s = mNodeRenderStates[i].remove(state);
                if (s != null)
                    s.removeReferringShape3D(this);
                if (mIsLive) {
                    // While live, the renderer slot is cleared even when no state of that kind was
                    // stored.
                    mRenderObject.setState(null, state.ordinal(), i);
                    if (s != null)
                        s.setLive(false, null, mCurrentWorld);
                }
            }
            bit <<= 1;
        }
    }

    /**
     * Releases references only and does not change any state's live count. It is called from
     * destroy(), which runs only when the shape is not live.
     */
    private void removeAllStates() {
        for (int i = 0; i < RenderManager.RENDER_MASK_BITS; i++) {
            if (mNodeRenderStates[i] != null) {
                for (State state : mNodeRenderStates[i].values()) {
                    if (state != null)
                        state.removeReferringShape3D(this);
                }
                mNodeRenderStates[i].clear();
            }
        }
    }

    /** {@hide} */
    @Override
    protected void setLive(boolean isLive, GL10 gl, World3D world) {

        // Repeated calls with the same value are ignored, so states' live counts are raised or
        // lowered once per transition.
        if (mIsLive == isLive) {
            return;
        }

        // Runs first so mIsLive and mCurrentWorld reflect the new status before the render and
        // pick managers are used below.
        super.setLive(isLive, gl, world);

        // create renderobject if we are adding otherwise allow the current one
        // to be cleaned-up if needs be
        if (isLive && mRenderObject == null) {
            mRenderObject = World3D.getRenderNodeFactory().createShape3D(this);
        }

        if (mGeometryBuffers != null) {
            mGeometryBuffers.setLive(isLive, gl, mCurrentWorld);
        }

        if (isLive) {

            // The renderer receives a full [pass][kind] table indexed by RenderStates ordinal.
            // Empty kinds stay null, and passes without a map stay unset.
            R_State[][] renderStates = World3D.getRenderNodeFactory().createStatePassArray(mNodeRenderStates.length);
            for (int i = 0; i < mNodeRenderStates.length; i++) {
                HashMap<RenderStates, State> stateMap = mNodeRenderStates[i];
                if (stateMap != null) {
                    renderStates[i] = World3D.getRenderNodeFactory().createStateArray(State.STATE_COUNT);
                    for (RenderStates k : RenderStates.values()) {
                        State state = stateMap.get(k);
                        R_State rState = null;
                        if (state != null) {
                            // Each attached state's live count rises once per live shape using it,
                            // so a State shared by several shapes stays live until the last one
                            // leaves.
                            state.setLive(isLive, gl, mCurrentWorld);
                            rState = state.mRenderObject;
                        }
                        renderStates[i][k.ordinal()] = rState;
                    }
                }
            }
            mRenderObject.setStates(renderStates);
            // Touchability set while not live is registered here, since setTouchable() only
            // records the flag in that case.
            if (mIsTouchable)
                mCurrentWorld.getPickManager().addPickable(this);
            mCurrentWorld.getRenderManager().setLive(mRenderObject, isLive, gl);
        } else {
            mCurrentWorld.getPickManager().removePickable(this);

            // The render object leaves the render manager before its states are taken down, so it
            // is not rendered with states that are no longer live.
            mCurrentWorld.getRenderManager().setLive(mRenderObject, isLive, gl);
            for (int i = 0; i < mNodeRenderStates.length; i++) {
                HashMap<RenderStates, State> stateMap = mNodeRenderStates[i];
                if (stateMap != null) {
                    for (RenderStates k : RenderStates.values()) {
                        State state = stateMap.get(k);
                        if (state != null) {
                            state.setLive(isLive, gl, mCurrentWorld);
                        }
                    }
                }
            }
            mRenderObject.setStates((R_State[][]) null);
        }
    }

    /***************************************************************************
     * Computes the world transform for this node and, while live, passes it to
     * the render object.
     * @see #mWorldTransform
     **************************************************************************/
    @Override
    protected void computeWorldTransform() {
        // Work is done only when the transform changed. The result reaches the renderer only while
        // live, and setLive() does not push it again.
        if (transformIsDirty) {
            super.computeWorldTransform();
            if (mRenderObject != null) {
                if ((mWorldTransform != null) && (mIsLive)) {
                    mRenderObject.setWorldTransform(mWorldTransform.getMatrix());
                }
            }
            // Mark sphere as dirty since we just re-computed the world
            // transform.
            mBoundingSphereDirty = true;
        }
    }

    /**
     * Adds debug bounds to this shape.
     */
    protected void addDebugBounds() {
        // A debug sphere is added only for a touchable, live shape with a parent and sphere-shaped
        // local bounds. It is attached as a sibling under the parent, not as a child of this
        // shape.
        if (mDebugBoundingSphere == null) {
            if (mIsTouchable && mIsLive) {
                Group parent = getParent();
                if (parent != null) {
                    Bounds localBounds = mGeometryBuffers.getBounds();

                    if (localBounds instanceof Sphere) {
                        float radius = ((Sphere) localBounds).getRadius();
                        mDebugBoundingSphere = new BoundingSphereShape3D(this, radius, 0x0000FFFF);
                        parent.addChild(mDebugBoundingSphere);
                    }
                }
            }
        }
    }

    /**
     * Removes debug bounds from this shape.
     */
    protected void removeDebugBounds() {
        if (mDebugBoundingSphere != null) {
            final Group parent = getParent();
            // Without a parent the reference is kept, so a later call can still remove it.
            if (parent != null) {
                parent.removeChild(mDebugBoundingSphere);
                mDebugBoundingSphere = null;
            }
        }
    }

    /**
     * Returns this node's bounds in world, or null if the local bounds are not
     * a sphere.
     */
    public Bounds getWorldBounds() {
        // If the local bounds are missing or not a sphere, null is returned and the flag stays
        // set, so the check repeats on every call.
        if (mBoundingSphereDirty) {
            Bounds localBounds = (mGeometryBuffers == null) ? null : mGeometryBuffers.getBounds();
            if ((localBounds == null) || !(localBounds instanceof Sphere)) {
                return null;
            }

            // Passes the largest axis scale of the world transform along with the matrix. A single
            // radius cannot follow non-uniform scaling on each axis.
            mBoundingSphereWorld.set(localBounds, mWorldTransform.getMatrix(), mWorldTransform.calculateMaxScale());
            mBoundingSphereDirty = false;
        }
        return mBoundingSphereWorld;
    }

    /**
     * Gets the current frustum state for this node. This method is package
     * private and GL thread-only. ShapeFrustumChangeConditions are posted when
     * this node's frustum state change.
     * @param sight the current camera
     * @return the region mask set bits, if no set bits the shape feature is
     *         culled.
     */
    int getFrustumState(R_Camera sight) {
        ShapeFrustumChangeCondition.FrustumState newFrustumState;
        // Get the region bits mask from the shape. Base class will compute Bit
        // 0 here, derived classes the higher bits
        final int regionMask = mRenderObject.getFrustumState(sight);

        // Bit 0 comes from the renderer's frustum test, and higher bits may come from derived
        // regions. Any set bit counts as INSIDE.
        if (regionMask == 0)
            newFrustumState = ShapeFrustumChangeCondition.FrustumState.OUTSIDE;
        else
            newFrustumState = ShapeFrustumChangeCondition.FrustumState.INSIDE;
        // A condition is posted only when the mask moves between zero and non-zero. A change from
        // 1 to 3 posts nothing, but 1 to 0 posts OUTSIDE.
        if (newFrustumState != (mCurrentRegionMask == 0 ? ShapeFrustumChangeCondition.FrustumState.OUTSIDE
                : ShapeFrustumChangeCondition.FrustumState.INSIDE)) {
            mCurrentWorld.getBehaviorManager().postCondition(new ShapeFrustumChangeCondition(this, newFrustumState));
        }
        mCurrentRegionMask = regionMask;
        return mCurrentRegionMask;
    }

    /**
     * Gets the current frustum regionmask for this node. The bitmask is sued to
     * determine where the shape is within (if at all) the Frustum.
     * @return the region mask set bits associated with the Shape.
     */
    int getRegionMask() {
        return mCurrentRegionMask;
    }

    // --------------------- touchable stuff for picking 

    /**
     * Converts a 3-dimensional point in the local coordinate space of this
     * Shape3D into a 3-dimensional point in pixel coordinates of the specified
     * viewpoint.
     * <p>
     * <b> Important: This method must only be called while the Shape3D is live
     * (meaning that it has been added to a scene) and while running on the
     * thread responsible for the render cycle (the rendering thread). The call
     * will not properly be executed outside of these boundaries and will return
     * false. </b>
     * @param currentCamera Camera through which to project the point.
     * @param inLocalSpace 3-dimensional point in local coordinates of the
     *            Shape3D.
     * @param outPixel Result of the projection operation. The X value represent
     *            the horizontal axis and the Y value represent the vertical
     *            axis. The Z value represents the depth of the projected point.
     * @return returns true if the operation succeeded.
     */
    public boolean project(Camera currentCamera, Vector3f inLocalSpace, Vector3f outPixel) {
        if (mIsLive)
            mCurrentWorld.getRenderManager().commitThreadCheck();

        // A null render object (after destroy) or a null camera gives false without projecting.
        return (mRenderObject == null || currentCamera == null) ? false : mRenderObject.project(
                currentCamera.mRenderObject, inLocalSpace, outPixel);
    }

    /**
     * Verifies whether a 3-dimensional ray intersects with the Shape3D. Always
     * false while the shape is not touchable.
     * @param currentCamera Camera through which the ray is defined.
     * @param lineStart Position of the ray in local coordinates.
     * @param lineDir Direction vector for the ray.
     */
    public boolean hitTest(Camera currentCamera, Vector4f lineStart, Vector4f lineDir) {
        // Untouchable shapes never report a hit, whatever the geometry.
        if (!mIsTouchable)
            return false;

        return (mRenderObject == null || currentCamera == null) ? false : mRenderObject.hitTest(
                currentCamera.mRenderObject, lineStart, lineDir);
    }

    /**
     * Verifies whether a 3-dimensional ray intersects with the Shape3D.
     * @param currentCamera Camera through which the ray is defined.
     * @param lineStart Position of the ray in local coordinates.
     * @param lineDir Direction vector for the ray.
     * @param uvtResult receives the u, v, t values of the hit
     * @param xyzResult receives the x, y, z values of the hit
     */
    public boolean hitTest(Camera currentCamera, Vector4f lineStart, Vector4f lineDir, float[] uvtResult,
            float[] xyzResult) {

        // Unlike the three-argument overload, this one runs whether or not the shape is touchable.
        return (mRenderObject == null || currentCamera == null) ? false : mRenderObject.hitTest(
                currentCamera.mRenderObject, lineStart, lineDir, uvtResult, xyzResult);
    }

    /**
     * Registers an OnTouchListener that fires whenever a MotionEvent3D is
     * dispatched to the node. The first listener makes the node touchable.
     * @param l The OnTouchListener that will receive MotionEvent3D.
     */
    public void setOnTouchListener(OnTouchListener l) {
        if (mIsLive)
            mCurrentWorld.getRenderManager().commitThreadCheck();

        // Null listeners are rejected rather than silently ignored.
        if (l == null) {
            throw new IllegalArgumentException();
        }
        // The first listener makes the shape touchable. Adding the same listener again is ignored,
        // so it is called once per event.
        if (mTouchListeners == null) {
            mTouchListeners = new CopyOnWriteArrayList<OnTouchListener>();
            setTouchable(true);
        }
        if (!mTouchListeners.contains(l)) {
            mTouchListeners.add(l);
        }
    }

    /**
     * Removes an OnTouchListener from the node. Removing the last listener
     * makes the node untouchable.
     * @param l The OnTouchListener to remove.
     */
    public void removeOnTouchListener(OnTouchListener l) {
        if (mIsLive)
            mCurrentWorld.getRenderManager().commitThreadCheck();

        if (l == null) {
            throw new IllegalArgumentException();
        }
        if (mTouchListeners != null) {
            mTouchListeners.remove(l);
            // The list is dropped when it empties, and the shape becomes untouchable. The next
            // setOnTouchListener() therefore recreates the list and sets touchable again.
            if (mTouchListeners.isEmpty()) {
                mTouchListeners = null;
                setTouchable(false);
            }
        }
    }

    /**
     * Dispatches a MotionEvent3D received on this shape to all registered
     * OnTouchListeners, if the shape is touchable.
     * @param ev MotionEvent3D object indicating the touch, motion,
     *            release, or cancellation event.
     */
    public void dispatchTouchEvent(MotionEvent3D ev) {
        // Nothing is dispatched unless the shape has listeners and is touchable.
        // setTouchable(true) alone delivers no events.
        if (mTouchListeners != null && mIsTouchable) {
            for (final Shape3D.OnTouchListener l : mTouchListeners) {
                l.onTouch(this, ev);
            }
        }
    }

    /**
     * Enables or disables the node as a touchable target for hit testing. While
     * live, the shape is added to or removed from the pick manager.
     * @param touchable If true, the shape becomes pick-eligible, otherwise it
     *            is not.
     */
    public void setTouchable(boolean touchable) {
        if (mIsLive)
            mCurrentWorld.getRenderManager().commitThreadCheck();
        // While live, the pick manager is updated at once. Otherwise only the flag is stored, and
        // setLive() registers the shape later.
        if (mIsLive) {
            if (touchable)
                mCurrentWorld.getPickManager().addPickable(this);
            else
                mCurrentWorld.getPickManager().removePickable(this);
        }
        mIsTouchable = touchable;
    }

    /**
     * @return boolean
     */
    @ShowInEditor
    public boolean isTouchable() {
        return mIsTouchable;
    }

    public String toString() {
        StringBuffer ret = new StringBuffer(mName + "  " + this.hashCode() + "  " + mIsLive);
        for (int i = 0; i < mNodeRenderStates.length; i++) {
            HashMap<RenderStates, State> stateMap = mNodeRenderStates[i];

            if (stateMap != null) {
                for (RenderStates k : RenderStates.values()) {
                    State state = stateMap.get(k);
                    if (state != null) {
                        ret.append(i + "  " + k + "  " + state);
                    }
                }
            }
        }

        return ret.toString();
    }

    // --------------------- obj 
    /** {@hide} */
    @Override
    public void write(DataOutputStream dos, IOManager ioManager) throws IOException {
        super.write(dos, ioManager);
        // Field order here must match read(): Node data, then the touchable flag, then the states.
        dos.writeBoolean(mIsTouchable);
        writeStates(dos, ioManager);
    }

    /** {@hide} */
    @Override
    public void read(DataInputStream dis, IOManager ioManager) throws IOException {
        super.read(dis, ioManager);
        mIsTouchable = dis.readBoolean();
        readStates(dis, ioManager);
    }

    /**
     * Writes exactly one count per pass slot, zero for a pass with no map, followed by that pass's
     * states in enum order. readStates() relies on one count per slot.
     */
    private void writeStates(DataOutputStream dos, IOManager ioManager) throws IOException {
        for (int i = 0; i < mNodeRenderStates.length; i++) {
            HashMap<RenderStates, State> stateMap = mNodeRenderStates[i];
            if (stateMap != null) {
                dos.writeInt(stateMap.size());
                for (RenderStates k : RenderStates.values()) {
                    State s = stateMap.get(k);
                    if (s != null)
                        ioManager.writeState(dos, s);
                }
            } else {
                dos.writeInt(0);
            }
        }
    }

    private void readStates(DataInputStream dis, IOManager ioManager) throws IOException {
        int mask = 1;
        for (int i = 0; i < mNodeRenderStates.length; i++) {
            int size = dis.readInt();
            for (int j = 0; j < size; j++) {
                State s = ioManager.readState(dis);
                // Each state read goes only to pass slot i, because the mask has just that one bit
                // set. For example, slot 2 uses mask 4.
                this.addRenderState(s, mask);
            }
            mask <<= 1;
        }
    }

    /** {@hide} */
    @Override
    public Class getWriteClass() {
        return Shape3D.class;
    }

    /**
     * Interface for listeners interested in onTouch events.
     */
    public interface OnTouchListener {
        /**
         * Called when a touch event has occurred.
         * @param s The Shape3D on which the touch was detected.
         * @param ev The MotionEvent that was sent.
         */
        public void onTouch(Shape3D s, MotionEvent3D ev);
    }
}
