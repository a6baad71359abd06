package com.motorola.ui3dv2;

import android.os.Debug;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import com.motorola.ui3dv2.vecmath.Ray;
import com.motorola.ui3dv2.vecmath.Vector4f;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

/**
 * PickManager receives motion event notifications. It figures out which shape
 * was picked (i.e. the shape under the user's finger). If the event goes to
 * the target, PickManage will go to this shape until the event ends (i.e.
 * finger is up). 
 *
 */
public class PickManager {
    private static final String TAG = "PickManager";
    
    private static boolean ENABLE_TOUCH_TRACE = false;
    private static boolean ENABLE_REGION_LOGGING = false;

    /**
     * Lock guarding picking
     */
    private Semaphore semaphore = new Semaphore(1);

    /**
     * Holds at most one shape. It is a list so it can be passed to getTouchTarget as the pick
     * list.
     */
    private ArrayList<Shape3D> mMotionTarget = new ArrayList<Shape3D>(1);
    /**
     * processEvent clears this before dispatching a hit. If a handler then calls setMotionTarget,
     * even with null, the automatic capture on ACTION_DOWN is skipped.
     */
    private boolean mMotionTargetSet = false; // for detecting undo of motion target in dispatch

    //Used to see how long processEvent takes
    private long dispatchTime = 0;

    /**
     * List of pickable items that are currently in the world
     */
    private ArrayList<Shape3D> mPickableShapes = new ArrayList<Shape3D>();

    /* events we dispatch 
     * pre-allocated to avoid GC thrashing in touch processing
     */
    private final MotionEvent3D mEvent = new MotionEvent3D();
    
    /**
     * pre-allocated list to avoid touch GC thrashing
     */
    ArrayList<Shape3D> mSloppyList = new ArrayList<Shape3D>();
    
    /**
     * Scratch values used in the processEvent function.
     */
    float[] uvt = new float[3];
    float[] xyz = new float[3];
    float[] hitXyz = new float[3];
    float[] closestUvt = new float[3];
    Ray mScratchRay = new Ray ();
    
    /**
     * Pre-allocated PickStats holder used in touch processing
     * to avoid GC thrashing
     */
    PickStats mPickStats = new PickStats();
    
    /**
     * Constructor
     * @param world
     */
    PickManager(World3D world) {
    }
    
    /**
     * Used to get a lock for adding/removing pickables
     */
    void aquirePickLock() {
        // One permit, so picking and changes made under this lock exclude each other.
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Release pick lock
     */
    void releasePickLock() {
        semaphore.release();
    }
    
    /**
     * Add a shape the PickManager, so it can test for hits with this shape
     * @param pickable shape to add
     */
    void addPickable(Shape3D pickable) {
        // Null and duplicate shapes are ignored, so each shape is tested at most once per pick.
        if (pickable != null && !mPickableShapes.contains(pickable)) {
            mPickableShapes.add(pickable);
        }
    }
    
    /**
     * Remove a shape the PickManager, so it stops testing for hits with this shape
     * @param pickable shape to remove
     */
    void removePickable(Shape3D pickable) {
        if (pickable != null) {
            mPickableShapes.remove(pickable);
        }
    }
    
    /**
     * Set the specified shape as the motion target. As long as this target is set, all events
     * (ACTION_MOVE, ACTION_UP, etc.) will be sent to the target. Passing null clears the target.
     * @param motionTarget the shape to receive motion events.
     */
    public void setMotionTarget(Shape3D motionTarget) {
        // used to detect whether motion target was reset during mouse event dispatch
        mMotionTargetSet = true;
        // Clearing first keeps the target list to a single entry.
        mMotionTarget.clear();
        if (motionTarget != null) {
            mMotionTarget.add(0, motionTarget);
        }
    }
    
    /**
     * Find the nearest Shape3D visible through the camera at the given point.
     * @param window_x x-coord relative to 0
     * @param window_y y-coord relative to 0
     * @return Shape3D that was picked or null if an object is not at the point
     */
    public Shape3D getTouchTarget(final RenderTarget renderTarget, int window_x, int window_y) {
        return getTouchTarget(renderTarget, window_x, window_y, mPickableShapes, null);
    }
    
    /**
     * Find the nearest Shape3D of the given list visible through the camera at the given point.
     * @param window_x x-coord relative to 0
     * @param window_y y-coord relative to 0
     * @param pickList a list of all objects you wish to see if you hit
     * @return Shape3D that was picked or null if an object is not at the point
     */
    public Shape3D getTouchTarget(final RenderTarget renderTarget,
    		int window_x, int window_y, 
    		ArrayList<Shape3D> pickList) {
        return getTouchTarget(renderTarget, window_x, window_y, pickList, null);
    }


	public static float convert2Dto3DX(final RenderTarget renderTarget, float window_x) {    	
    	// Moves the origin to the screen centre, e.g. with width 480, x 0 becomes -240 and x 240
    	// becomes 0.
    	window_x -= renderTarget.getWidth()/2.0f;

    	return window_x;
    }
    
    public static float convert2Dto3DY(final RenderTarget renderTarget, float window_y) {
    	float h = renderTarget.getHeight();
        
    	// Screen y grows downward and 3D y grows upward, e.g. with height 800, y 0 becomes 400 and
    	// y 800 becomes -400.
    	window_y = h - window_y;

    	window_y -= h/2.0f;

    	return window_y;
    }
    
    private Shape3D getTouchTarget(final RenderTarget renderTarget,
    		int x, int y, 
    		ArrayList<Shape3D> pickList, PickStats pickStats) {
        Shape3D closest = null;
        Camera camera = renderTarget.getCamera();
        
        // Without a camera, return before taking the lock.
        if (camera == null) {
            return null;
        }
		aquirePickLock();

        // -- Create a ray that starts at the camera's origin and travels into the screen
        float window_x = convert2Dto3DX(renderTarget, x);
        float window_y = convert2Dto3DY(renderTarget, y);
        
        float ppz = renderTarget.getCamera().getPixelPerfectZ();

        // The ray starts at the origin and passes through the touch point at the camera's
        // pixel-perfect depth.
        mScratchRay.setOrigin( 0,0,0 );
        mScratchRay.setDirection( window_x , window_y, ppz);
        mScratchRay.normalize();
        
        Vector4f rayPos = mScratchRay.getOrigin();
        Vector4f rayDir = mScratchRay.getDirection();
        
        // Shapes whose region mask shares no bit with the point's region are skipped before any
        // hit test.
        int pointRegionMask = camera.getRegionForPoint(window_x, window_y, ppz);
        
        mSloppyList.clear();
        
        /** Step 1: Find all the shapes that match the screen position and region mask, even sloppily  **/
        int pickableCnt = pickList.size();
        int inRegionCnt = 0;
        
        for (int i = 0; i < pickableCnt; i++ ) {
            Shape3D shape = pickList.get(i);
            
            if(shape.isTouchable()) {
                if (( shape.getRegionMask() & pointRegionMask ) != 0) {
                    inRegionCnt++;
                    // A cheaper test collects candidates; only these get the exact test in step 2.
                    if(shape.hitTest(camera, rayPos, rayDir)) {
                        mSloppyList.add(shape);
                    }
                }
            }
        }
            
        /** Step 2: Test for exact hits on the few shapes we fond sloppily  **/
        if ( !mSloppyList.isEmpty() ) {
            float closestValue = Float.MAX_VALUE;

            int possibleHitCnt = mSloppyList.size();
            for (int i = 0; i < possibleHitCnt; i++ ) {
                Shape3D shape = mSloppyList.get(i);
                
                if ( shape.hitTest( camera, rayPos, rayDir, uvt, hitXyz ) ) {
                    // The smallest uvt[2] wins; on a tie the earlier shape in the list is kept.
                    if ((closest == null) || (uvt[2] < closestValue) ) {
                        closest = shape;
                        closestValue = uvt[2];

                        // uvt is overwritten by later tests, so the winning values are copied out.
                        System.arraycopy( uvt, 0, closestUvt, 0, 3 );
                        System.arraycopy( hitXyz, 0, xyz, 0, 3 );
                    }
                }
            }
        }
        
        // Stats are filled only when a holder is passed, which only the full-scene pick does.
        if (pickStats != null) {
            pickStats.pickableCount = pickableCnt;
            pickStats.inRegionCount = inRegionCnt;
            pickStats.pointRegionMask = pointRegionMask;
        }
            
        releasePickLock();

        return closest;
        
        
    }
    
    // ********************************** inputProcessEvent Methods ********************************************
    /** 
     * This is where all events coming from the outside come into the system.
     * The event is dispatched to the current motion target or to the shape under the touch point.
     * @param ev - Driven by User.
     */
    public boolean processEvent( final RenderTarget renderTarget,  final MotionEvent ev ) {
        boolean dispatched = false;
        final int action = ev.getAction();
        final int touchX = (int)ev.getX();
        final int touchY = (int)ev.getY();
        
        // After ACTION_DOWN captured a target, later events go to it whatever is under the finger.
        // The pick runs only against the target to refresh the hit data.
        if(action != MotionEvent.ACTION_DOWN && !mMotionTarget.isEmpty()) {     
            final Shape3D targetShape = mMotionTarget.get(0);
            // Pass the event to the current motion target.
            mEvent.setHitShape(targetShape);
            
            // find hit info needed for event from the current motion target.
            if(getTouchTarget(renderTarget,  touchX, touchY, mMotionTarget, null) == null) {
                // On a miss, the previous event's XYZ and UV are copied back so dispatch resends
                // the last known hit point with no hit shape.
                mEvent.getXYZ(xyz);
                mEvent.getUV(closestUvt);
                
                mEvent.setHitShape(null);
            }
            
            dispatched = dispatch(targetShape, ev);
            
            // clear motion target
            if(action == MotionEvent.ACTION_CANCEL ||
               action == MotionEvent.ACTION_UP) {
                // UP and CANCEL end the gesture and release the capture.
                mMotionTarget.clear();
            }
        } else {
            // Reached for ACTION_DOWN, or for any event while no target is captured.
            if(ENABLE_TOUCH_TRACE)Debug.startMethodTracing("Picking");
            if ((renderTarget != null) && (ev != null)) {
                Shape3D closestShape = getTouchTarget(renderTarget, touchX, touchY, mPickableShapes, mPickStats);
                mEvent.setHitShape(closestShape);
                
                if(ENABLE_TOUCH_TRACE)Debug.stopMethodTracing();
                if (ENABLE_REGION_LOGGING) 
                    Log.d(TAG, "Total:" + mPickStats.pickableCount + 
                            " Tested:" + mPickStats.inRegionCount + 
                            " Hit:"   + mSloppyList.size() + 
                            " Pt Region(" + 
                            mPickStats.pointRegionMask + "):" + 
                            Integer.toBinaryString(mPickStats.pointRegionMask));
                
                // if we hit something, dispatch the event to this target 
                if(closestShape != null) {                
                    // We will be setting the motion target here
                    // if motion target is set by someone else, it 
                    // means that the previous motion wasn't disabled
                    mMotionTargetSet = false;
                
                    if (World3D.ENABLE_LATENCY_LOGGING) {
                        dispatchTime = SystemClock.uptimeMillis();
                    }
                    dispatched = dispatch(closestShape, ev);
                    
                    if(action == MotionEvent.ACTION_DOWN) {
                        // Only ACTION_DOWN starts a capture, and only when the handler did not set
                        // or clear the target itself.
                        if(dispatched && !mMotionTargetSet) {                        
                            setMotionTarget(closestShape);
                        }
                    }
                }
            }
        }
        
        return dispatched;
    } 
    
    //Used to see how long processEvent takes
    public long getProcessEventTime() {
        return dispatchTime;
    }

    private boolean dispatch(Shape3D targetShape, MotionEvent ev) {       
        // The event object is reused for every dispatch, so handlers must not keep it.
        mEvent.setNativeEvent(ev);
        mEvent.setPickManager(this);
        
        mEvent.setXYZ(xyz[0], xyz[1], xyz[2]);
        mEvent.setUV(closestUvt[0], closestUvt[1]);
        // Actions without a case here, such as pointer actions, are delivered as ACTION_UNHANDLED.
        switch(ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mEvent.setAction(MotionEvent3D.ActionType.ACTION_DOWN);
            break;
        case MotionEvent.ACTION_MOVE:
            mEvent.setAction(MotionEvent3D.ActionType.ACTION_MOVE);
            break;
        case MotionEvent.ACTION_UP:
            mEvent.setAction(MotionEvent3D.ActionType.ACTION_UP);
            break;
        case MotionEvent.ACTION_CANCEL:
            mEvent.setAction(MotionEvent3D.ActionType.ACTION_CANCEL);
            break;
        default:
            mEvent.setAction(MotionEvent3D.ActionType.ACTION_UNHANDLED);
        }
        
        targetShape.dispatchTouchEvent(mEvent);
        // Always reports the event as dispatched.
        return true;
    }
    
    /**
     * A single preallocated instance carries counts from getTouchTarget to the region log.
     */
    private static class PickStats 
    {
        PickStats()
        {
            pickableCount = 0;
            inRegionCount = 0;
            pointRegionMask = 0;
        }
        
        int pickableCount;
        int inRegionCount;
        int pointRegionMask;
    }
}
