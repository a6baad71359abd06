/*
 * Draws and animates the resize frame around a rectangle in a 3D scene: a nine-patch background,
 * four corner quads and four handle quads, all children of this group. The public methods pass
 * requests to the inner Animator, a behavior registered with the world. On each armed frame its
 * compute interpolates positions and colours, and its commit writes them onto the nodes, their
 * materials and the nine-patch size. showTimer must come before the other requests, because it
 * sets the drag node that commit attaches the group to; hide fades everything out, and the last
 * commit detaches the group. resizeHitTest picks among the touchable shapes and returns the drag
 * action stored on the one hit.
 */
package com.motorola.blur.home.dnd;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.SystemClock;

import com.motorola.blur.home.R;
import com.motorola.blur.home.util.Logger;
import com.motorola.ui3dv2.ArmingCondition;
import com.motorola.ui3dv2.BehaviorImpl;
import com.motorola.ui3dv2.BehaviorManager;
import com.motorola.ui3dv2.BlendState;
import com.motorola.ui3dv2.BlendState.BlendFactor;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.MaterialState;
import com.motorola.ui3dv2.NinePatchGeometryBuffers;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.RenderTarget;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.Texture2DState;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.android.renderer.Es2BitmapTextureImage;
import com.motorola.ui3dv2.utils.Look11ShaderState;
import com.motorola.ui3dv2.utils.Look11ShaderState.ShaderId;
import com.motorola.ui3dv2.utils.QuadShape;
import com.motorola.ui3dv2.vecmath.Quaternion;
import com.motorola.ui3dv2.vecmath.Transform3D;
import com.motorola.ui3dv2.vecmath.Vector3f;
import com.motorola.ui3dv2.vecmath.Vector4f;

import java.util.ArrayList;
import java.util.BitSet;

public class ResizeGroup extends Group {
    
    static final String TAG = "Launcher:RG";
    static final boolean DEBUG = true;
    
    public static final float Z_GROUP_OFFSET = 1f;      // move us closer to camera to avoid depth test fighting
    public static final float Z_BASE_CORNER = 0.5f;     // coordinates of base corners, relative to Z_GROUP_OFFSET
    /**
     * Corner i sits at Z_BASE_CORNER plus i times this, giving 0.5, 1.0, 1.5 and 2.0 for BL, TL,
     * TR and BR. All of these are below Z_HANDLE_OFFSET (2.1), so no two corners share a depth and
     * the handles draw in front of every corner.
     */
    public static final float Z_CORNER_EXTRA = 0.5f;    // offset on Z for each successive corner
    public static final float Z_HANDLE_OFFSET = 2.1f;
    
    static final String PROP_DRAG_ACTION = "PROP_DRAG_ACTION";
    
    /**
     * Worked example: with a 200-wide rect and a 60-wide handle, the handle centre is at (200 - 60
     * + 35) / 2 = 87.5 from the middle instead of 70, so it sits 17.5 further out on each side.
     */
    private static final float HANDLE_OFFSET = 35f;     // how much the handles stick out beyond
    private static final float CORNER_OFFSET = 0f;      // the corners of the ninepatch itself
    private static final float RESIZE_BG_MARGIN = 50f;

    @SuppressWarnings("serial")
    public static class Color4f extends Vector4f {
        
        public Color4f() {
            super(0, 0, 0, 0);
        }
        
        public Color4f(float red, float green, float blue, float alpha) {
            super(red, green, blue, alpha);
        }

        public final float getRed() {
            return getX();
        }
        
        public final float getGreen() {
            return getY();
        }
        
        public final float getBlue() {
            return getZ();
        }
        
        public final float getAlpha() {
            return getW();
        }
        
        public final void setRed(float r) {
            setX(r);
        }

        public final void setGreen(float g) {
            setY(g);
        }
        
        public final void setBlue(float b) {
            setZ(b);
        }

        public final void setAlpha(float a) {
            setW(a);
        }
        
        public void apply(MaterialState material) {
            material.setMaterialColor(getRed(), getGreen(), getBlue(), getAlpha());
        }
        
        /**
         * Writes the blend into this instance rather than into a new one, and returns this. i = 0
         * gives a, and i = 1 gives b exactly.
         */
        public Color4f lerp(Color4f a, Color4f b, float i) {
            assert i >= 0 && i <= 1.0;
            float ax = a.getRed();
            float ay = a.getGreen();
            float az = a.getBlue();
            float aw = a.getAlpha();
            float bx = b.getRed();
            float by = b.getGreen();
            float bz = b.getBlue();
            float bw = b.getAlpha();
            setRed(ax  + (bx - ax) * i);
            setGreen(ay + (by - ay) * i);
            setBlue(az + (bz - az) * i);
            setAlpha(aw + (bw - aw) * i);
            return this;
        }
        
        /**
         * Exact float comparison. commit relies on compute copying the goal with set() at t == 1,
         * which makes this true when a fade finishes.
         */
        public boolean equals(Color4f rhs) {
            return (getRed() == rhs.getRed()) 
                && (getGreen() == rhs.getGreen()) 
                && (getBlue() == rhs.getBlue())
                && (getAlpha() == rhs.getAlpha());
        }
    };

    /**
     * Animator.mState moves STARTING -> WAITING on the first commit, to RESIZING in startResize,
     * to HIDING in hide, and back to CHILLING once the hide fade ends and the group is detached.
     */
    private static final int STATE_CHILLING = 0;   // adicted to the couch
    private static final int STATE_STARTING = 1;   // starting up
    private static final int STATE_WAITING  = 2;   // added to scene, waiting for action
    private static final int STATE_RESIZING = 3;   // resizing
    private static final int STATE_HIDING   = 4;   // finishing up
    
    /**
     * Milliseconds, compared against SystemClock.uptimeMillis(). DURATION_VISIBILITY works out to
     * 50.
     */
    public static final long DURATION_TRANSLATE = 30;
    public static final long DURATION_FADE = 250;
    public static final long DURATION_VISIBILITY = DURATION_FADE/5;
    
    /**
     * Corner tables are indexed alike: 0 BL, 1 TL, 2 TR, 3 BR. Each corner gets its own rotation,
     * x/y sign and drag action.
     */
    private static final float[] sCornerRotation = { 0f, 90f, 180f, 270f };
    
    static final String sNameGroup = "ResizeGroup";
    static final String sNameBG = "ResizeBackground";
    static final String sNameCorner = "ResizeCorner";
    static final String sNameHandle = "ResizeHandle";
    static final String[] sNameCorners = {"BL", "TL", "TR", "BR"};
    
    /**
     * Node index layout: 0 is this group, 1 the background, 2-5 the corners and 6-9 the handles,
     * in sCornerDirX order.
     */
    static final int NUM_CHILDREN = 9;
    static final int NUM_NODES = 1 + NUM_CHILDREN;
    static final int INDEX_GROUP = 0;
    static final int INDEX_BG = 1;
    static final int INDEX_CORNERS = 2;
    static final int INDEX_HANDLES = 6;

    static final int[] sCornerDirX = { -1, -1, 1, 1 };
    static final int[] sCornerDirY = { -1, 1, 1, -1 };
    static final int[] sCornerDragAction = {
        DragController.DRAG_ACTION_BOTTOM_LEFT,
        DragController.DRAG_ACTION_TOP_LEFT,
        DragController.DRAG_ACTION_TOP_RIGHT,
        DragController.DRAG_ACTION_BOTTOM_RIGHT,
    };
    
    /**
     * Scratch values shared by every instance. Each use sets them fully before reading them.
     */
    static final Quaternion mTempRotation = new Quaternion();
    static final Transform3D mTempTransform = new Transform3D();
    static final Vector3f mTempVector = new Vector3f();
    
    static final Color4f sColorVisible = new Color4f(1.0f, 1.0f, 1.0f, 1.0f);
    static final Color4f sColorHidden = new Color4f(0.0f, 0.0f, 0.0f, 0.0f);
    static final Color4f sColorRed = new Color4f(1.0f, 0.0f, 0.0f, 1.0f);
    static final Color4f sColorRedBg = new Color4f(1.0f, 0.0f, 0.0f, 0.5f);
    
    /**
     * Per-node colour used by showTimer. The null at index 0 skips the group, which has no
     * material; the background and corners start hidden and only the handles fade in.
     */
    static final Color4f[] sTimerColors = new Color4f[] {
        null,
        sColorHidden,
        sColorHidden,
        sColorHidden,
        sColorHidden,
        sColorHidden,
        sColorVisible,
        sColorVisible,
        sColorVisible,
        sColorVisible,
    };

    /**
     * Shapes the hit test may pick: the background and the four handles, each added by
     * setDragAction.
     */
    ArrayList<Shape3D> mShapeList = new ArrayList<Shape3D>(NUM_CHILDREN);
    Node[] mNodes = new Node[NUM_NODES];
    MaterialState[] mMaterials = new MaterialState[NUM_NODES];

    NinePatchGeometryBuffers mGeometry;
    private Animator mAnim;
    
    /**
     * Bitmap widths read in the constructor. translateShapes uses them to pull corners and handles
     * inward so that they stay inside the rect edges.
     */
    float mCornerSize, mHandleSize;
    Rect m2dRect = new Rect();
    /**
     * Corner index lit while resizing, set by startResize. -1 matches no corner, so
     * setCornerColors hides all four.
     */
    int mResizeCorner = -1;
    
    /**
     * Builds all nine child shapes once and registers the Animator with the world, so later
     * requests only change goals and never create nodes.
     */
    public ResizeGroup(Context context, World3D world) {
        super(NUM_CHILDREN);
        setName(sNameGroup);
        
        mNodes[INDEX_GROUP] = this;
        
        mAnim = new Animator();
        world.addBehavior(mAnim);
        
        Resources r = context.getResources();

        // Get bitmap info
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Only the image bounds are decoded here, to size the geometry. The background uses its
        // width for both dimensions.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(r, R.drawable.look11_resize_bg, options);
        float bgSize = options.outWidth;
        BitmapFactory.decodeResource(r, R.drawable.look11_resize_corner, options);
        mCornerSize = options.outWidth;
        float cornerHeight = options.outHeight;
        BitmapFactory.decodeResource(r, R.drawable.look11_resize_handle, options);
        mHandleSize = options.outWidth;
        float handleHeight = options.outHeight;
        // The same options object is handed to every texture image below, so it must stop asking
        // for bounds only.
        options.inJustDecodeBounds = false;
        
        // Create shader states
        Look11ShaderState defShader = Look11ShaderState.getShaderState(ShaderId.DEFAULT, world);
        Look11ShaderState psShader = Look11ShaderState.getShaderState(ShaderId.NINEPATCH_DEFAULT, world);

        // Create bg shape
        Shape3D shape = new Shape3D();
        shape.setName(sNameBG);
        shape.setShader(psShader);
        shape.setTexture(new Texture2DState(new Es2BitmapTextureImage(R.drawable.look11_resize_bg, options)));
        // Nine-patch with a 50-unit margin on both axes. The Animator later resizes it through
        // mGeometry instead of moving it.
        shape.setGeometryBuffers(mGeometry = new NinePatchGeometryBuffers(RESIZE_BG_MARGIN, RESIZE_BG_MARGIN, bgSize, bgSize, 0, 0, 1, 1));
        shape.setBlend(new BlendState(BlendFactor.GL_SRC_ALPHA, BlendFactor.GL_ONE_MINUS_SRC_ALPHA));
        mMaterials[INDEX_BG] = new MaterialState();
        shape.setMaterial(mMaterials[INDEX_BG]);
        // The background is touchable with drag action 0, so a hit on it returns 0 from
        // resizeHitTest.
        setDragAction(shape, 0);
        mNodes[INDEX_BG] = shape;
        addChild(shape);
        
        // Create corners
        for (int i = 0; i < 4; ++i) {
            // Create shapes
            QuadShape corner = new QuadShape(mCornerSize, cornerHeight, new Texture2DState(new Es2BitmapTextureImage(R.drawable.look11_resize_corner, options)), 0, 0, 1, 1);
            corner.setLocalScale(1f);
            QuadShape handle = new QuadShape(mHandleSize, handleHeight, new Texture2DState(new Es2BitmapTextureImage(R.drawable.look11_resize_handle, options)), 0, 0, 1, 1);
        
            String cid = sNameCorners[i];
            corner.setName(sNameCorner + cid);
            handle.setName(sNameHandle + cid);
            
            // Initialize transform
            mTempRotation.set(sCornerRotation[i], 0, 0, 1);
            mTempVector.set(0, 0, Z_BASE_CORNER);
            corner.setLocalRotation(mTempRotation);
            handle.setLocalRotation(mTempRotation);

            corner.setShader(defShader);     // shared
            handle.setShader(defShader);
            
            corner.setBlend(new BlendState(BlendFactor.GL_SRC_ALPHA, BlendFactor.GL_ONE_MINUS_SRC_ALPHA));
            handle.setBlend(new BlendState(BlendFactor.GL_SRC_ALPHA, BlendFactor.GL_ONE_MINUS_SRC_ALPHA));

            // Each shape gets its own MaterialState, so its colour can fade on its own while the
            // shaders are shared.
            mMaterials[INDEX_CORNERS + i] = new MaterialState();
            corner.setMaterial(mMaterials[INDEX_CORNERS + i]);
            
            mMaterials[INDEX_HANDLES + i] = new MaterialState();
            handle.setMaterial(mMaterials[INDEX_HANDLES + i]);
            
            // Only the handles are registered for touch; the corners are purely visual.
            setDragAction(handle, sCornerDragAction[i]);
            
            mNodes[INDEX_CORNERS + i] = corner;
            mNodes[INDEX_HANDLES + i] = handle;
            
            addChild(corner);
            addChild(handle);
        }
    }
    
    /**
     * Makes the shape pickable, tags it with the action that resizeHitTest returns, and adds it to
     * the pick list.
     */
    private void setDragAction(Shape3D shape, int action) {
        shape.setTouchable(true);
        shape.setUserProperty(PROP_DRAG_ACTION, action);
        mShapeList.add(shape);
    }

    /**
     * Attaches the frame to parent on the next commit, placed for r at once, with handles fading
     * in.
     */
    public void showTimer(Group parent, Rect r) {
        m2dRect.set(r);
        mAnim.showTimer(parent, r);
    }
    
    public void startResize(int action) {
        mAnim.startResize(action);
    }
    
    /**
     * Animates towards r. legal = false turns the corners red and the background semi-transparent
     * red.
     */
    public void moveTo(Rect r, boolean legal) {
        m2dRect.set(r);
        mAnim.moveTo(r, legal);
    }

    public void hide() {
        mAnim.hide();
    }
    
    /**
     * Frame-driven animator. Requests are synchronized with compute and commit, so goals set from
     * another thread are never half-read. Each request re-arms it for a new frame, and commit
     * keeps re-arming until both translation and fade have finished.
     */
    class Animator extends BehaviorImpl {
        /**
         * Per-node start, current and goal values. For INDEX_BG the vector holds width and height,
         * not a position.
         */
        private Vector3f[] mStartPos = new Vector3f[NUM_NODES];
        private Vector3f[] mCurrentPos = new Vector3f[NUM_NODES];
        private Vector3f[] mGoalPos = new Vector3f[NUM_NODES];
        private Color4f[] mStartColor = new Color4f[NUM_NODES];
        private Color4f[] mCurrentColor = new Color4f[NUM_NODES];
        private Color4f[] mGoalColor = new Color4f[NUM_NODES];
        private int mState = STATE_CHILLING;

        /**
         * Zero means that animation is idle; interpolate returns 0 for it and hasEnded checks
         * both.
         */
        private long mTranslateStartTime;
        private long mFadeStartTime;
        private long mFadeDuration;
        /**
         * Parent the group is attached to on the first commit after showTimer.
         */
        private Group mDragNode;
        /**
         * Rect of the last request, used to skip unchanged moves and to compute the centre delta.
         */
        private Rect mLastRect = new Rect();
        private boolean mLastLegal;
        
        /**
         * Nodes whose position or colour commit must still write. The bits are cleared once their
         * animation finishes.
         */
        private BitSet mTranslating = new BitSet(NUM_NODES);
        private BitSet mFading = new BitSet(NUM_NODES);
        
        Animator() {
            for (int i = 0; i < NUM_NODES; ++i) {
                mStartPos[i] = new Vector3f();
                mCurrentPos[i] = new Vector3f();
                mGoalPos[i] = new Vector3f();
                // The group has no material, so it never gets colours. Every colour loop skips
                // index 0.
                if (i != INDEX_GROUP) {
                    mStartColor[i] = new Color4f();
                    mCurrentColor[i] = new Color4f();
                    mGoalColor[i] = new Color4f();
                }
            }
        }
        
        /**
         * Sets goal positions for r. immediate jumps start and current to the goal; otherwise the
         * move restarts from wherever the nodes are now, so a move interrupted mid-animation stays
         * smooth.
         */
        private void translateShapes(Rect r, boolean immediate) {
            // Center the shape
            float dx = r.exactCenterX() - mLastRect.exactCenterX();
            float dy = mLastRect.exactCenterY() - r.exactCenterY();   // scene y is up from the bottom of screen
            // Example: last centre (100, 200) and new centre (130, 180) give dx = 30 and dy = 20,
            // so the group moves right 30 and up 20 in scene units.
            mGoalPos[INDEX_GROUP].addLocal(dx, dy, 0);
            
            // Resize the bg
            float w = r.width();
            float h = r.height();
            // This is the background size, which commit passes to the nine-patch geometry.
            mGoalPos[INDEX_BG].set(w, h, 0);
            
            // Move the corners
            for (int i = 0; i < 4; ++i) {
                int ic = INDEX_CORNERS + i;
                int ih = INDEX_HANDLES + i;
                float z = i * Z_CORNER_EXTRA;
                int cx = sCornerDirX[i];
                int cy = sCornerDirY[i];
                // Example: w = 200, h = 100 and a 40-wide corner put BL at (-80, -30) and TR at
                // (80, 30).
                float cornerX = cx * (w-mCornerSize + CORNER_OFFSET) / 2;
                float cornerY = cy * (h-mCornerSize + CORNER_OFFSET) / 2;
                mGoalPos[ic].set(cornerX, cornerY, Z_BASE_CORNER + z);
                float handleX = cx * (w-mHandleSize + HANDLE_OFFSET) / 2;
                float handleY = cy * (h-mHandleSize + HANDLE_OFFSET) / 2;
                mGoalPos[ih].set(handleX, handleY, Z_HANDLE_OFFSET);
            }
            
            // Start the move
            for (int i = 0; i < NUM_NODES; ++i) {
                // For immediate moves nothing is interpolated: showTimer leaves
                // mTranslateStartTime untouched, and the next commit writes these positions once
                // and then clears mTranslating.
                if (immediate) {
                    mStartPos[i].set(mGoalPos[i]);
                    mCurrentPos[i].set(mGoalPos[i]);
                }
                else {
                    mStartPos[i].set(mCurrentPos[i]);
                }
            }
            // Every node is flagged, including the group, so commit rewrites all translations.
            mTranslating.set(0, NUM_NODES);
        }
        
        /**
         * Sets corner and background colour goals from the current colours. Handles are left
         * alone.
         */
        private void setCornerColors(boolean legal) {
            for (int i = 0; i < 4; ++i) {
                int ic = INDEX_CORNERS + i;
                Color4f goal = mGoalColor[ic];
                if (!legal) {
                    goal.set(sColorRed);
                }
                else if (i == mResizeCorner) {
                    goal.set(sColorVisible);
                }
                else {
                    goal.set(sColorHidden);
                }
                mStartColor[ic].set(mCurrentColor[ic]);
                // Corners already at their goal are not flagged. The background is always flagged,
                // even when unchanged.
                if (!goal.equals(mCurrentColor[ic])) {
                    mFading.set(ic);
                }
            }
            mGoalColor[INDEX_BG].set(legal?sColorVisible:sColorRedBg);
            mStartColor[INDEX_BG].set(mCurrentColor[INDEX_BG]);
            mFading.set(INDEX_BG);
        }
        
        /**
         * The group's goal delta computed by translateShapes is discarded, because the STARTING
         * commit resets the group to (0, 0, Z_GROUP_OFFSET). mLastRect is only updated afterwards,
         * so later moves are relative to r.
         */
        synchronized void showTimer(Group drag, Rect r) {
            translateShapes(r, true);
            for (int i = 0; i < NUM_NODES; ++i) {
                Color4f color = sTimerColors[i];
                if (color != null) {
                    mGoalColor[i].set(color);
                    mStartColor[i].set(sColorHidden);
                    mCurrentColor[i].set(sColorHidden);
                    mFading.set(i);
                }
            }
            long now = SystemClock.uptimeMillis();
            mFadeStartTime = now;
            mFadeDuration = DURATION_VISIBILITY;
            mDragNode = drag;
            mLastRect.set(r);
            // Starting legal means a first moveTo with legal = true triggers no recolour.
            mLastLegal = true;
            mState = STATE_STARTING;
            setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
        }

        /**
         * Lights the corner whose drag action matches and fades the background in.
         */
        synchronized void startResize(int action) {
            for (int i = 0; i < 4; ++i) {
                // If no corner matches, mResizeCorner keeps its previous value.
                if (action == sCornerDragAction[i]) {
                    mResizeCorner = i;
                    break;
                }
            }
            mGoalColor[INDEX_BG].set(sColorVisible);
            setCornerColors(true);
            long now = SystemClock.uptimeMillis();
            mFadeStartTime = now;
            mFadeDuration = DURATION_VISIBILITY;
            mState = STATE_RESIZING;
            setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
        }
        
        /**
         * Restarts only the parts that changed. Translation takes DURATION_TRANSLATE and a colour
         * change DURATION_FADE, each measured from now and starting from the current values.
         */
        synchronized void moveTo(Rect r, boolean legal) {
            boolean start = false;
            long now = SystemClock.uptimeMillis();
            if (!r.equals(mLastRect)) {
                translateShapes(r, false);
                start = true;
                mTranslateStartTime = now;
                mLastRect.set(r);
            }
            if (legal != mLastLegal) {
                setCornerColors(legal);
                start = true;
                mFadeStartTime = now;
                mFadeDuration = DURATION_FADE;
                mLastLegal = legal;
            }
            // With nothing changed, no arming is needed: a running animation re-arms itself in
            // commit.
            if (start) {
                setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
            }
        }
        
        /**
         * Fades every shape to transparent over DURATION_VISIBILITY. Once both start times are
         * zero, commit detaches the group.
         */
        synchronized void hide() {
            for (int i = 0; i < NUM_NODES; ++i) {
                if (i == INDEX_GROUP) {
                    continue;
                }
                mStartColor[i].set(mCurrentColor[i]);
                mGoalColor[i].set(sColorHidden);
            }
            // Bit 0 is cleared because the group has no colour to fade.
            mFading.set(0, NUM_NODES);
            mFading.clear(0);
            mFadeStartTime = SystemClock.uptimeMillis();
            mFadeDuration = DURATION_VISIBILITY;
            mState = STATE_HIDING;
            setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
        }
        
        /**
         * Fraction of duration elapsed, capped at 1. Example: start 1000, now 1015 and duration 30
         * give 0.5. It returns 0 when idle, when the clock is behind start, or when the duration
         * is not positive, and callers treat 0 as nothing to do.
         */
        private float interpolate(long now, long start, long duration) {
            return (start <= 0 || start > now || duration <= 0) ? 0 : Math.min(1f, (now - start) / (float) duration);
        }

        /**
         * True once both the translate and fade animations have snapped to their goals and zeroed
         * their start times.
         */
        private boolean hasEnded() {
            return mTranslateStartTime == 0 && mFadeStartTime == 0;
        }
        
        /**
         * Updates only the current values; commit applies them. At t == 1 each animation snaps
         * exactly to its goal and zeroes its start time, which ends it.
         */
        @Override
        public synchronized void compute(ArmingCondition reason) {
            long now = SystemClock.uptimeMillis();
            float t;
            
            // Translation interpolators
            t = interpolate(now, mTranslateStartTime, DURATION_TRANSLATE);
            if (t != 0) {
                if (t == 1) {
                    for (int i = 0; i < NUM_NODES; ++i) {
                        if (mTranslating.get(i)) {
                            mCurrentPos[i].set(mGoalPos[i]);
                        }
                    }
                    mTranslateStartTime = 0;
                }
                else {
                    for (int i = 0; i < NUM_NODES; ++i) {
                        if (mTranslating.get(i)) {
                            mCurrentPos[i].lerp(mStartPos[i], mGoalPos[i], t);
                        }
                    }
                }
            }
            
            // Color interpolators
            t = interpolate(now, mFadeStartTime, mFadeDuration);
            if (t != 0) {
                if (t == 1) {
                    for (int i = 0; i < NUM_NODES; ++i) {
                        if (mFading.get(i)) {
                            mCurrentColor[i].set(mGoalColor[i]);
                        }
                    }
                    mFadeStartTime = 0;
                }
                else {
                    for (int i = 0; i < NUM_NODES; ++i) {
                        if (mFading.get(i)) {
                            mCurrentColor[i].lerp(mStartColor[i], mGoalColor[i], t);
                        }
                    }
                }
            }
        }
        
        @Override
        public synchronized void commit(ArmingCondition reason) {
            // First commit after showTimer: places the group at the depth offset in front of its
            // siblings and attaches it to the drag node, reparenting if it already has another
            // parent.
            if (mState == STATE_STARTING) {
                // First commit before animating
                mTempVector.set(0, 0, Z_GROUP_OFFSET);
                mGoalPos[INDEX_GROUP].set(mTempVector);
                mStartPos[INDEX_GROUP].set(mTempVector);
                mCurrentPos[INDEX_GROUP].set(mTempVector);
                setLocalTranslation(mTempVector);
                
                // Add to drag parent
                Group parent = ResizeGroup.this.getParent();
                if (mDragNode != parent) {
                    if (parent != null) {
                        reparentTo(mDragNode);
                    }
                    else {
                        mDragNode.addChild(ResizeGroup.this);
                    }
                    Logger.d(TAG, "added ResizeGroup at ", mTempVector);
                }
                mState = STATE_WAITING;
            }
            
            // Move shapes
            for (int i = 0; i < NUM_NODES; ++i) {
                if (mTranslating.get(i)) {
                    // The background is resized instead of moved: mCurrentPos[INDEX_BG] holds its
                    // width and height.
                    if (i == INDEX_BG) {
                        float w = mCurrentPos[INDEX_BG].getX();
                        float h = mCurrentPos[INDEX_BG].getY();
                        mGeometry.setSize(w, h, 0, 0, 1, 1);
                    }
                    else {
                        mNodes[i].setLocalTranslation(mCurrentPos[i]);
                    }
                }
            }
            // Positions are written on the commit where the translation finishes, and only then
            // are the flags dropped.
            if (mTranslateStartTime == 0) {
                mTranslating.clear();
            }
            
            // Fade shapes
            for (int i = 0; i < NUM_NODES; ++i) {
                if (mFading.get(i)) {
                    Color4f color = mCurrentColor[i];
                    color.apply(mMaterials[i]);
                    // Relies on the exact snap in compute. Once the colour matches, its flag is
                    // cleared and the node's visibility is set.
                    if (color.equals(mGoalColor[i])) {
                        mFading.clear(i);
                        // Index 1 is the background, which stays visible even at zero alpha.
                        boolean visible = i == 1 || color.getAlpha() != 0;   // hide shape when done fading
                        mNodes[i].setVisible(visible);
                    }
                }
            }
            if (mFadeStartTime == 0) {
                mFading.clear();
            }
            
            final boolean ended = hasEnded();   // last pass for STATE_HIDING
            // Only a finished hide detaches the group. Other requests that end simply stop
            // re-arming until the next request.
            if (mState == STATE_HIDING && ended) {
                // Remove from old parent
                Group parent = ResizeGroup.this.getParent();
                if (parent != null) {
                    parent.removeChild(ResizeGroup.this);
                }
                mState = STATE_CHILLING;    // regular rest state
                Logger.d(TAG, "removed ResizeGroup from scene");
            }
            else if (!ended) {
                setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
            }
        }
    }

    /**
     * Picks among mShapeList only. Returns DRAG_ACTION_NONE for a miss, the stored Integer action
     * for a tagged shape (0 for the background, a corner action for a handle), and
     * DRAG_ACTION_MOVE if the property is not an Integer.
     */
    public int resizeHitTest(World3D world, RenderTarget target, int x, int y) {
        Shape3D pick = world.getPickManager().getTouchTarget(target, x, y, mShapeList);
        int action = DragController.DRAG_ACTION_NONE;
        if (pick != null) {
            Object actionProp = pick.getUserProperty(PROP_DRAG_ACTION);
            action = actionProp instanceof Integer ? ((Integer) actionProp).intValue() : DragController.DRAG_ACTION_MOVE;
        }
        return action;
    }

}
