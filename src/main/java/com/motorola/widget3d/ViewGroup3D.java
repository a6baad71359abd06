package com.motorola.widget3d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Interpolator;

import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.MotionEvent3D;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.PickManager;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.android.renderer.Es2BitmapTextureImage;
import com.motorola.ui3dv2.animation.GotoAnimation;
import com.motorola.ui3dv2.utils.QuadShape;
import com.motorola.ui3dv2.vecmath.Vector3f;

public class ViewGroup3D extends ViewGroup implements Shape3D.OnTouchListener, QuadGroup.OnAttachListener {
    /*
     *  Implementation note
     * 
     *  ViewGroup3D is a ViewGroup whose child views are rendered into textures
     *  of a 3D scene node (a QuadGroup) managed by the SceneManager.
     */
    
    private static final String TAG = "ViewGroup3D";
    private static final boolean LOCAL_LOGD = false;

    protected World3D mWorld;
    protected QuadGroup mNode;
    protected Scroller mScroller;
    protected SceneManager mSceneManager;
    private boolean mDisallowIntercept = false;
    
    private View.OnTouchListener mOnTouchListener;
    private float mRawX; // saved rawX from motion down event
    private float mRawY;
    protected View mTouchTarget = null;
    /**
     * -1 means there is no touch target.
     */
    protected int mTouchTargetChildIndex = -1; // index of mTouchTarget among the children
    
    private int[] mTmpLeftTop = new int[2];

    public ViewGroup3D(Context context) {
        super(context);
        init(context);
    }

    public ViewGroup3D(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }        
    

    public ViewGroup3D(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mSceneManager = SceneManager.getInstance();
        // Width and height are still 0 during construction. onLayout resizes the node once the
        // view has a real size.
        mNode = new QuadGroup(getWidth(), getHeight(), this);
        mNode.setOnAttachListener(this);
        mScroller = new Scroller();
        mNode.addChild(mScroller);
    }
    
    public final Group getNode() {
        return mNode;
    }
    
    public final Scroller getScroller() {
        return mScroller;
    }
    
    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        mOnTouchListener = l;
    }
    

    /** {@inheritDoc} */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
        mDisallowIntercept = disallowIntercept;
    }
    
    /**
     * Translates the event into the coordinate space of the 3D world surface view
     * and passes it to the {@link SceneManager}, which dispatches it to the scene.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the 3D context is invalid the event is reported as consumed, so nothing below this
        // group receives it.
        if (!SceneManager.isContext3DValid()) return true;
        final float x = ev.getX();
        final float y = ev.getY();
        getLocationInSurfaceView(mTmpLeftTop);
        // Shift the event from this view's coordinates into the surface view's, since the scene
        // manager picks against the whole surface. Example: a touch at (20, 15) in a view at (10,
        // 30) on the surface becomes (30, 45).
        ev.setLocation(mTmpLeftTop[0] + x, mTmpLeftTop[1] + y);
        boolean retVal = mSceneManager.dispatchTouchEvent(ev);
        
        // restore the original location
        ev.setLocation(x, y);
        return retVal;
    }
    
    public boolean dispatchTouchEventToSelf(MotionEvent ev) {
        if (LOCAL_LOGD) Log.d(TAG, "dispatchTouchEventToSelf:" + ev);
        // The listener is only consulted while this view is enabled. If it returns false,
        // onTouchEvent still runs.
        if (mOnTouchListener != null && isEnabled() && mOnTouchListener.onTouch(this, ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }
       
    boolean interceptTouchEvent(MotionEvent ev) {
        // The flag is read before it is cleared, so a disallow request still covers the final UP
        // or CANCEL of the gesture and is then reset for the next one.
        boolean disallowIntercept = mDisallowIntercept;
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mDisallowIntercept = false;
        }
        // While interception is disallowed, onInterceptTouchEvent is not called at all.
        return disallowIntercept ? false : onInterceptTouchEvent(ev);
    }
    
    
    /**
     * Called when a {@link Shape3D} of this group is touched.
     * 
     * For shapes other than this group's pick shape, the event is forwarded to the
     * child view of that shape, with the UV coordinates of the touch converted to
     * view coordinates and offset by the raw movement since the down event.
     */
    @Override
    public void onTouch(Shape3D shape, MotionEvent3D ev3d) {
        /*
         * Implementation Notes:
         * This method gets called for each ACTION_(DOWN|MOVE|UP|CANCEL), even when the touch
         * point moves outside of the shape/view, since the shape becomes the motion target
         * on ACTION_DOWN.
         * 
         * The raw position of the down event is saved, and the raw offset from it is added
         * to the touch position of later events.
         */
        
        final MotionEvent ev = (MotionEvent) ev3d.getNativeEvent();
        
        // we save these, to reset after we're done
        final float x = ev.getX();
        final float y = ev.getY();
        final int action = ev.getAction();
        
        float offsetX = 0;
        float offsetY = 0;
        if (action == MotionEvent.ACTION_DOWN) {
            PickManager pm = ev3d.getPickManager();
            // Making the shape the motion target keeps later MOVE/UP events coming here even after
            // the touch leaves the shape.
            pm.setMotionTarget(shape); // make sure we get all future move events
            if (shape != mNode.getPickShape()) {
                mTouchTarget = mSceneManager.getView(shape);
                mTouchTargetChildIndex = indexOfChild(mTouchTarget);
            } 
            else {
                mTouchTarget = null;
                mTouchTargetChildIndex = -1;                
            }
            if (mTouchTarget != null) {
                LayoutParams lp = (LayoutParams) mTouchTarget.getLayoutParams();
            }
            mRawX = ev.getRawX();
            mRawY = ev.getRawY();
        } else {
            // Offset of the pointer from where it went down, in raw screen pixels. Example: down
            // at rawX 100 and move at rawX 130 gives offsetX 30.
            offsetX = ev.getRawX() - mRawX;
            offsetY = ev.getRawY() - mRawY;
        }
        
        // these need to be applied all the time
        float width, height;
        if (shape != mNode.getPickShape()) {
            width = ((QuadShape) shape).getWidth();
            height = ((QuadShape) shape).getHeight();
        } else {
            width = mNode.getWidth();
            height = mNode.getHeight();
        }

        // Converts the UV of the hit into view pixels and adds the raw offset. Example: width 200,
        // U 0.25 and offsetX 30 give touchX 80.
        float touchX = offsetX + (width * ev3d.getU());
        float touchY = offsetY + (height * ev3d.getV());
        
        if (mTouchTarget == null) {
            if (LOCAL_LOGD) Log.d(TAG, "onTouch: self: " + action);
            dispatchTouchEventToSelf(ev);
        }
        else if (interceptTouchEvent(ev)) {
            if (LOCAL_LOGD) Log.d(TAG, "onTouch: intercept: " + action);
            // a cancel event is required since the view was actively touched
            // before being taken from it - only send if we've moved forward
            if (action != MotionEvent.ACTION_DOWN) {
                ev.setAction(MotionEvent.ACTION_CANCEL);
                ev.setLocation(touchX, touchY);
                mTouchTarget.dispatchTouchEvent(ev);
            }
            // Once the group has intercepted, later events of the gesture go to the group itself.
            mTouchTarget = null;
            mTouchTargetChildIndex = -1;                
        } else {
            if (LOCAL_LOGD) Log.d(TAG, "onTouch: dispatch: " + action);
            ev.setLocation(touchX, touchY);
            mTouchTarget.dispatchTouchEvent(ev);
        }
        
        // restore the event to its original state
        ev.setLocation(x, y);
        ev.setAction(action);
    }
    
    /*
     * =============
     * == DRAWING ==
     * =============
     * 
     * Children are not drawn onto the canvas passed to {@link #dispatchDraw}. Instead
     * each dirty child view is drawn into its own texture through the
     * {@link SceneManager}, and those textures are shown in the 3D scene.
     */
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (!SceneManager.isContext3DValid()) return;
        // if the surface is below the window, clear the window area so the surface shows through
        if (mSceneManager.isSurfaceBelowWindow()) {
            // A full clear with the CLEAR mode leaves the window transparent here so the surface
            // underneath shows.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        }
        drawChildren(canvas);
    }
    
    /** Draws each dirty child view into its texture; the canvas argument is not drawn to. */
    protected void drawChildren(Canvas c) {
        boolean invalidateRequired = false;
        boolean commitRequired = false;
        int count = getChildCount();
        for (int i=0; i<count; i++) {
            View v = getChildAt(i);
            // A nested ViewGroup3D renders its children into their own textures. The canvas is
            // only passed through.
            if (v instanceof ViewGroup3D) {
                ((ViewGroup3D) v).drawChildren(c);
            } else {
                LayoutParams lp = (LayoutParams) v.getLayoutParams();
                if (lp.isDirty) {
                    Canvas canvas = mSceneManager.lockCanvas(v, lp.texture, null);
                    // If no canvas is available, the child stays dirty and the group invalidates
                    // itself so the draw is retried on the next pass.
                    if (canvas == null) {
                        invalidateRequired = true;
                    } else {
                        v.draw(canvas);
                        mSceneManager.unlockCanvasAndPost(canvas);
                        lp.isDirty = false;
                        commitRequired = true;
                        if (LOCAL_LOGD) Log.d(TAG, "drawChild:" + v);
                    }
                }
            }
        }
        // A single commit after all dirty textures are posted, not one per child.
        if (commitRequired) {
            mSceneManager.commit();
        }
        if (invalidateRequired) {
            invalidate();
        }
    }
    
    public void invalidateChildren() {
        int count = getChildCount();
        for (int i=0; i<count; i++) {
            View v = getChildAt(i);
            LayoutParams lp = (LayoutParams) v.getLayoutParams();
            lp.isDirty = true;
        }
        invalidate();
    }
    
    @Override
    public ViewParent invalidateChildInParent(final int[] location, final Rect dirty) {
        int count = getChildCount();
        for (int i=0; i<count; i++) {
            View v = getChildAt(i);
            LayoutParams lp = (LayoutParams) v.getLayoutParams();
            lp.isDirty = true;
        }
        // Any invalidation below this group marks every child dirty, not only the one that
        // invalidated.
        return super.invalidateChildInParent(location, dirty);
    }
    
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        // A texture already held by the LayoutParams is reused, so a child moved between groups
        // keeps its texture.
        if (lp.texture == null) {
            lp.texture = mSceneManager.createTexture(child);
        }
        lp.isDirty = true;
    }
    
    @Override
    protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
        super.addViewInLayout(child, index, params, preventRequestLayout);
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        if (lp.texture == null) {
            lp.texture = mSceneManager.createTexture(child);
        }
        lp.isDirty = true;
        // Returns true whatever the superclass returned.
        return true;
    }
    
    protected void onChildResize(final View c, final int w, final int h, final int oldw, final int oldh) {
    }
    
    /*
     * ==================
     * == MEASURE/SIZE ==
     * ==================
     * 
     * Basic measure: each child is measured with this group's measure specs.
     */
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int count = getChildCount();
        for (int i=0; i<count; i++) {
            View v = getChildAt(i);
            measureChild(v, widthMeasureSpec, heightMeasureSpec);
        }
    }
    
    /**
     * Returns the location of this view relative to the 3D world surface view.
     */
    public void getLocationInSurfaceView(int[] location) {
        // Location in window of this view minus that of the surface view. Example: surface at (0,
        // 50) and this view at (10, 80) give (10, 30).
        final SurfaceView sv = mSceneManager.getSurfaceView();
        sv.getLocationInWindow(location);
        final int l = location[0];
        final int t = location[1];
        getLocationInWindow(location);
        location[0] -= l;
        location[1] -= t;
    }
    

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        boolean isContext3DValid = SceneManager.isContext3DValid();
        // The node is resized and moved only when the bounds changed and the 3D context is valid.
        if (changed && isContext3DValid) {
            mNode.resize(getWidth(), getHeight());
            getLocationInSurfaceView(mTmpLeftTop);
            mNode.move(mTmpLeftTop[0], mTmpLeftTop[1]);
        }
        int count = getChildCount();
        for (int i=0; i<count; i++) {
            View v = getChildAt(i);
            final int oldw = v.getWidth();
            final int oldh = v.getHeight();
            // NOTE: padding is not supported, so just use the measured size
            final int w = v.getMeasuredWidth();
            final int h = v.getMeasuredHeight();
            // Every child is placed at (0, 0) because each child is drawn into its own texture
            // rather than at a position on this group.
            v.layout(0, 0, w, h);
            // Resize callbacks are only made while the 3D context is valid, so a resize during an
            // invalid context is never reported.
            if (isContext3DValid && (w != oldw || h != oldh)) {
                onChildResize(v, w, h, oldw, oldh);
            }
        }
    }
    
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }
    
    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(android.view.ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }
   
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    
    /**
     * texture holds the child's rendered image, and isDirty marks that it must be redrawn into
     * that texture on the next draw.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public Node root = null;
        public Es2BitmapTextureImage texture = null;
        public int itemIndex = -1;
        protected boolean isDirty;
        
        public LayoutParams(int width, int height) {
            super(width, height);
        }
        
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }
        
        public LayoutParams(android.view.ViewGroup.LayoutParams source) {
            super(source);
        }
    }
    
    /*
     * ==========================
     * == 3D WORLD INTERFACES ==
     * ==========================
     */

    @Override
    public void onAttachToWorld(final World3D world) {
        final ViewGroup3D self = this;
        // The world is assigned in a runnable posted to this view's message queue, so mWorld
        // changes only when that runnable runs, not when this callback returns.
        Runnable runnbable = new Runnable() {
            public void run() {
                self.mWorld = world;
                if (mWorld.getPrimaryRenderTarget() == null) {
                    Log.e(TAG, "ERROR: Render target in World is null");
                }
            }
        };
        post(runnbable);
    }

    @Override
    public void onDetachFromWorld(final World3D world) {
        final ViewGroup3D self = this;
        Runnable runnbable = new Runnable() {
            public void run() {
                self.mWorld = null;
            }
        };
        post(runnbable);
    }
    
    /**
     * Group whose position is animated to scroll the content of the {@link ViewGroup3D}.
     */
    public static class Scroller extends Group {
        private Vector3f mTmpVec = new Vector3f();
        private GotoAnimation mAnim;
        
        public Scroller() {
            mAnim = new GotoAnimation(this);
            // The world must already exist in the SceneManager when a Scroller is created, because
            // the animation is registered with it here.
            SceneManager.getInstance().getWorld().addBehavior(mAnim);
        }
        
        /**
         * scrollFrom and scrollTo only set up the animation, and each one overwrites the duration.
         * Nothing moves until startScrolling is called.
         */
        public void scrollFrom(float x, float y, float z, long durationMs) {
            mTmpVec.set(x,y,z);
            mAnim.setStart(mTmpVec, null, 1);
            mAnim.setDuration(durationMs);
        }
        
        public void scrollTo(float x, float y, float z, long durationMs) {
            mTmpVec.set(x,y,z);
            mAnim.setGoal(mTmpVec, null, 1);
            mAnim.setDuration(durationMs);
        }
        
        public void startScrolling() {
            mAnim.startNow();
        }
        
        public void setInterpolator(Interpolator i) {
            mAnim.setInterpolator(i);
        }
    }
}
