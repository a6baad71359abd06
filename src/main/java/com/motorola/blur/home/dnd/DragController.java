/*
 * Coordinates a drag-and-drop gesture over a 3D home scene, and an optional timed resize step that
 * can follow a drop. A drag begins with startDrag, which hands off to a DragDelegate; touch events
 * then come in through onInterceptTouchEvent and onTouchEvent. Each move event searches the
 * registered drop and scroll targets and sends them enter, over and exit callbacks. On release,
 * drop finds the target under the finger and dropOnTarget delivers the drop. If the drop mode was
 * valid and the DragResizer allows it, a 4000 ms resize timer starts; a touch on the resize frame
 * restarts the drag in resize mode, and the timer's expiry or a back press ends it.
 */
package com.motorola.blur.home.dnd;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.motorola.blur.home.HotSeatAlertDialog;
import com.motorola.blur.home.Hotseat3D;
import com.motorola.blur.home.util.Logger;
import com.motorola.ui3dv2.Camera;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.android.ActivityRenderTarget;

import java.util.ArrayList;
import java.util.Iterator;

public class DragController implements DragDelegate.DragDelegateListener, DragScroller.ScrollListener {
   /**
    * Edge actions are single bits above bit 15 (TOP 0x10000, LEFT 0x20000, BOTTOM 0x40000, RIGHT
    * 0x80000), and each corner is the OR of two edges, such as TOP_LEFT 0x30000 = TOP | LEFT.
    */
   public static final int DRAG_ACTION_BOTTOM = 262144;
   public static final int DRAG_ACTION_BOTTOM_LEFT = 393216;
   public static final int DRAG_ACTION_BOTTOM_RIGHT = 786432;
   public static final int DRAG_ACTION_LEFT = 131072;
   public static final int DRAG_ACTION_MOVE = 0;
   public static final int DRAG_ACTION_NONE = -1;
   public static final int DRAG_ACTION_RIGHT = 524288;
   public static final int DRAG_ACTION_TOP = 65536;
   public static final int DRAG_ACTION_TOP_LEFT = 196608;
   public static final int DRAG_ACTION_TOP_RIGHT = 589824;
   private static final float DRAG_THRESHOLD = 2.0F;
   public static final float DRAG_Z_OFFSET = 25.0F;
   public static final int DROP_ACTION_INSERT = 2;
   public static final int DROP_ACTION_NONE = 0;
   public static final int DROP_ACTION_REMOVE = 3;
   public static final int DROP_ACTION_REPLACE = 1;
   public static final int DROP_MODE_INVALID = 2;
   public static final int DROP_MODE_NONE = 0;
   public static final int DROP_MODE_VALID = 1;
   private static final int RESIZE_DELAY = 4000;
   private static final String TAG = "Launcher";
   /**
    * Set to true in the static block, so endDrag always logs.
    */
   private static boolean DEBUG;
   private static final long[] VIBRATE_PATTERN;
   private static final long[] VIBRATE_PATTERN_INVALID_RESIZE;
   /**
    * startDrag does nothing until setDragAllowed(true) has been called.
    */
   protected boolean mDragAllowed = false;
   protected boolean mDragging;
   protected DragDelegate mDragDelegate;
   protected DragGroup mDragGroup;
   protected Node mDragNode;
   protected DragNodeAnimation mNodeAnimation;
   protected Object mDragInfo;
   protected DragResizer mDragResizer;
   protected DragSource mDragSource;
   public DragScroller mDragScroller;
   protected ActivityRenderTarget mRenderTarget;
   /**
    * Scratch rect and point reused by doDrop and the View hit test, so their contents are only
    * valid during a single call.
    */
   protected Rect mRectTemp;
   protected final int[] mCoordinatesTemp;
   protected DisplayMetrics mDisplayMetrics;
   protected Handler mHandler;
   protected DropTarget mLastDropTarget;
   protected float mLastX;
   protected float mLastY;
   protected float mMotionDownX;
   protected float mMotionDownY;
   protected int mOldScreenX;
   protected int mOldScreenY;
   protected ResizeGroup mResizeGroup;
   /**
    * True from startDrag until the delegate calls onDragStarted; meanwhile onTouchEvent consumes
    * every event without acting on it.
    */
   protected boolean mStarting;
   protected View mScrollView;
   protected int mDragAction;
   protected int mDropAction;
   protected Object mDropInfo;
   protected World3D mWorld;
   /**
    * True while a resize timer posted by dropOnTarget is pending; while it is set, touches are
    * intercepted and back presses stop the timer.
    */
   boolean mTimer;
   private ArrayList<DragListener> mListenerList;
   protected Context mContext;
   DropTarget mScrollDropTarget;
   /**
    * A target found by findDropTarget whose return was held back because it was registered as
    * delayed; setDropTarget clears it when no drop target is current.
    */
   DropTarget mDelayedDropTarget;
   /**
    * Searched from the last added to the first, so a target added later wins where hit areas
    * overlap.
    */
   private ArrayList<DropTarget> mSearchDropTargets;
   /**
    * Subset of mSearchDropTargets that addDropTarget registered with delayed set to true.
    */
   private ArrayList<DropTarget> mDelayedDropTargets;
   private ArrayList<DropTarget> mScrollDropTargets;
   ArrayList<GestureDetector.OnGestureListener> mOnGestureListeners;
   /**
    * True when the drag action is an edge or corner resize; findDropTarget then returns
    * mResizeTarget without any hit test.
    */
   private boolean mResizing;
   private View mMoveTarget;
   private IBinder mWindowToken;
   private DropTarget mResizeTarget;
   private boolean mStartedMove;
   private Rect mTargetRect;
   /**
    * One of the DROP_MODE_ values set through setTargetRect; setResizeRect draws the frame as
    * valid only when this is DROP_MODE_VALID.
    */
   private int mDropMode;
   protected Camera mCamera;
   private ResizeRunnable mResizeRunnable;
   /**
    * Set when a resize touch restarts the drag, so that onDragStarted skips the start vibration
    * and onTouchEvent's down branch does not cancel the new drag.
    */
   private boolean mRestarting;
   protected VelocityTracker mVelocityTracker;
   private InputMethodManager mInputMethodManager;
   private GestureDetector mGestureDetector;
   protected final Vibrator mVibrator;
   /**
    * Set when a down event stops the resize timer; onTouchEvent then swallows the next event it
    * sees.
    */
   private boolean mIgnoreUp;
   ArrayList<Shape3D> mDropTargetShapes;
   /**
    * The drop mode that was in effect just before the last switch to DROP_MODE_NONE; dropOnTarget
    * checks it to decide whether to offer the resize timer.
    */
   private int mLastDropMode;

   /**
    * Any value from DRAG_ACTION_TOP (0x10000) up counts as a resize, so MOVE (0) and NONE (-1) do
    * not, while every edge and corner does.
    */
   public static boolean isResizeAction(final int dragAction) {
      return dragAction >= DRAG_ACTION_TOP;
   }

   /**
    * Builds a readable name for logging; values that are not among the named constants come out as
    * hex, so 0x30001 gives "30001".
    */
   public static String toActionString(final int dragAction) {
      String actionString;
      switch(dragAction) {
      case DRAG_ACTION_NONE:
         actionString = "none";
         break;
      case DRAG_ACTION_MOVE:
         actionString = "move";
         break;
      case DRAG_ACTION_TOP:
         actionString = "top";
         break;
      case DRAG_ACTION_LEFT:
         actionString = "left";
         break;
      case DRAG_ACTION_TOP_LEFT:
         actionString = "top-left";
         break;
      case DRAG_ACTION_BOTTOM:
         actionString = "bottom";
         break;
      case DRAG_ACTION_BOTTOM_LEFT:
         actionString = "bottom-left";
         break;
      case DRAG_ACTION_RIGHT:
         actionString = "right";
         break;
      case DRAG_ACTION_TOP_RIGHT:
         actionString = "top-right";
         break;
      case DRAG_ACTION_BOTTOM_RIGHT:
         actionString = "bottom-right";
         break;
      default:
         actionString = Integer.toHexString(dragAction);
      }

      return actionString;
   }

   public static String toDropActionString(final int dropAction) {
      String actionString;
      switch(dropAction) {
      case DROP_ACTION_NONE:
         actionString = "none";
         break;
      case DROP_ACTION_REPLACE:
         actionString = "replace";
         break;
      case DROP_ACTION_INSERT:
         actionString = "insert";
         break;
      case DROP_ACTION_REMOVE:
         actionString = "remove";
         break;
      default:
         actionString = Integer.toHexString(dropAction);
      }

      return actionString;
   }

   /**
    * Creates the drag group and its node animation and registers the animation as a behavior of
    * the world, so that it runs with the world's updates.
    */
   public DragController(final Context context, final World3D world, final Camera camera, final ActivityRenderTarget renderTarget) {
      this.mRectTemp = new Rect();
      this.mCoordinatesTemp = new int[2];
      this.mDisplayMetrics = new DisplayMetrics();
      this.mDropAction = DROP_ACTION_NONE;
      this.mSearchDropTargets = new ArrayList();
      this.mDelayedDropTargets = new ArrayList();
      this.mScrollDropTargets = new ArrayList();
      this.mDelayedDropTarget = null;
      this.mScrollDropTarget = null;
      this.mDropTargetShapes = new ArrayList();
      this.mOnGestureListeners = new ArrayList();
      this.mTargetRect = new Rect();
      this.mResizeRunnable = new DragController.ResizeRunnable();
      this.mContext = context;
      this.mWorld = world;
      this.mCamera = camera;
      this.mRenderTarget = renderTarget;
      this.mHandler = new Handler();
      this.mVibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
      this.mDragAction = DRAG_ACTION_NONE;
      this.mGestureDetector = new GestureDetector(context, new DragController.OnGestureListener());
      this.mDragGroup = new DragGroup(world);
      this.mNodeAnimation = new DragNodeAnimation(this.mWorld, this.mCamera, this.mDragGroup);
      this.mWorld.addBehavior(this.mNodeAnimation);
   }

   public int getDragAction() {
      return this.mDragAction;
   }

   public Node getDragNode() {
      return this.mDragNode;
   }

   public DragNodeAnimation getNodeAnimation() {
      return this.mNodeAnimation;
   }

   public DragGroup getDragGroup() {
      return this.mDragGroup;
   }

   public boolean hasDropTarget() {
      return this.mLastDropTarget != null;
   }

   public boolean hasTimer() {
      return this.mTimer;
   }

   /**
    * Asks the drag source for the drag rectangle at the last accepted move position; mDragSource
    * must be set, which only happens once startDrag has run.
    */
   public RectF getDragRect2D(final RectF target) {
      return this.mDragSource.getDragRect2DAt(this.mLastX, this.mLastY, target);
   }

   public RectF getDragRect2D(final float x, final float y, final RectF target) {
      return this.mDragSource.getDragRect2DAt(x, y, target);
   }

   public void setDropInfo(final Object info) {
      this.mDropInfo = info;
   }

   public Object getDropInfo() {
      return this.mDropInfo;
   }

   public int getDropAction() {
      return this.mDropAction;
   }

   public Object getDragInfo() {
      return this.mDragInfo;
   }

   /**
    * Ignored while drag is disallowed or a drag is already running. Resets drop results from any
    * previous drag and hides the soft keyboard, then notifies DragListeners before calling the
    * delegate. mDragDelegate is called without a null check, so setDragDelegate must come first.
    */
   public void startDrag(final Node dragNode, final DragSource dragSource, final Object dragInfo, final int action) {
      if(this.mDragAllowed && !this.mDragging) {
         this.mDragNode = dragNode;
         this.mDragSource = dragSource;
         this.mDragInfo = dragInfo;
         this.mDragAction = action;
         this.mDropInfo = null;
         this.mDropAction = DROP_ACTION_NONE;
         if(dragSource instanceof DragResizer) {
            this.mDragResizer = (DragResizer)dragSource;
         } else {
            this.mDragResizer = null;
         }

         // Resize mode follows from the action alone; the ResizeGroup is created lazily, once, and
         // then reused by later drags.
         this.mResizing = isResizeAction(action);
         this.mStartedMove = false;
         if(this.mInputMethodManager == null) {
            this.mInputMethodManager = (InputMethodManager)this.mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
         }

         this.mInputMethodManager.hideSoftInputFromWindow(this.mWindowToken, 0);
         if(this.mResizing && this.mResizeGroup == null) {
            this.mResizeGroup = new ResizeGroup(this.mContext, this.mWorld);
         }

         if(this.mListenerList != null) {
            Iterator iterator = this.mListenerList.iterator();

            while(iterator.hasNext()) {
               DragListener l = (DragListener)iterator.next();
               l.onDragStart(this.mDragSource, this.mDragInfo, this.mDragAction);
            }
         }

         this.mDragDelegate.doStartDrag(dragSource, dragInfo, action, this);
         // These flags are set after doStartDrag returns, so a delegate that calls onDragStarted
         // synchronously would see mStarting overwritten back to true here.
         this.mDragging = true;
         this.mStarting = true;
      }

   }

   /**
    * Callback from the delegate once the drag is under way; it forgets any earlier drop target and
    * resets the drop mode to NONE, which copies the previous mode into mLastDropMode.
    */
   public void onDragStarted() {
      this.mStarting = false;
      this.setDropTarget(null);
      if(!this.mRestarting) {
         this.doVibrate(0, VIBRATE_PATTERN);
      } else {
         this.mRestarting = false;
      }

      this.setTargetRect(DROP_MODE_NONE, null);
   }

   /**
    * Uses the integer-array resource when patternResId is non-zero and it resolves; a zero id or a
    * missing resource falls back to defaultPattern. Repeat -1 tells Vibrator to play the pattern
    * once.
    */
   protected void doVibrate(final int patternResId, final long[] defaultPattern) {
      byte repeat = -1;
      int[] pattern = null;
      if(patternResId != 0) {
         try {
            pattern = this.mContext.getResources().getIntArray(patternResId);
         } catch (Resources.NotFoundException e) {
            Logger.w(TAG, e, new Object[]{"Vibrate pattern missing."});
         }
      }

      long[] patternLong;
      if(pattern != null) {
         patternLong = new long[pattern.length];

         for(int i = 0; i < pattern.length; ++i) {
            patternLong[i] = (long)pattern[i];
         }
      } else {
         patternLong = defaultPattern;
      }

      this.mVibrator.vibrate(patternLong, repeat);
   }

   /**
    * While a drag runs, every key event is reported as consumed.
    */
   public boolean dispatchKeyEvent(final KeyEvent event) {
      return this.mDragging;
   }

   /**
    * Back cancels a running drag first; otherwise it stops a pending resize timer. stopTimer
    * itself ends the drag as cancelled.
    */
   public boolean onBackPressed() {
      boolean consumed;
      if(this.mDragging) {
         this.endDrag(true);
         consumed = true;
      } else if(this.mTimer) {
         this.stopTimer();
         consumed = true;
      } else {
         consumed = false;
      }

      return consumed;
   }

   /**
    * Can be called repeatedly. The mDragging block sends the final exit only once, and the
    * DRAG_ACTION_NONE check makes listeners and the delegate hear of the end only once per drag.
    * The resize frame is hidden here only when no timer is pending, because a pending timer keeps
    * it shown until ResizeRunnable runs.
    */
   public void endDrag(final boolean cancel) {
      if(DEBUG) {
         Logger.d(TAG, "endDrag");
      }

      if(this.mDragging) {
         if(this.mLastDropTarget != null) {
            // The last flag tells the target whether the drag is ending with a drop (true) or a
            // cancel (false).
            this.mLastDropTarget.onDragExit(this.mDragSource, this.mDragNode, this.mDragInfo, !cancel);
            this.setDropTarget(null);
         }

         this.setAndNotifyScrollTarget(null, (int)this.mMotionDownX, (int)this.mMotionDownY);
         this.mDragging = false;
      }

      if(this.mResizing) {
         if(!this.mTimer) {
            this.mResizeGroup.hide();
            this.mDragResizer.onEndTimer(this.mDragNode);
         }

         this.mResizing = false;
      }

      if(this.mVelocityTracker != null) {
         this.mVelocityTracker.recycle();
         this.mVelocityTracker = null;
      }

      if(this.mDragAction != DRAG_ACTION_NONE) {
         if(this.mListenerList != null) {
            Iterator iterator = this.mListenerList.iterator();

            while(iterator.hasNext()) {
               DragListener l = (DragListener)iterator.next();
               l.onDragEnd();
            }
         }

         if(this.mDragDelegate != null) {
            this.mDragDelegate.doEndDrag(cancel, this);
         }

         this.mDragAction = DRAG_ACTION_NONE;
      }

   }

   public void onDragEnded(final boolean cancel) {
   }

   /**
    * Vibrates only on the transition into DROP_MODE_INVALID, not on repeated INVALID reports. NONE
    * stores the old mode in mLastDropMode. A null or empty rect keeps the previous mTargetRect,
    * which dropOnTarget later hands to showTimer.
    */
   public void setTargetRect(final int dropMode, final Rect rect) {
      int oldDropMode = this.mDropMode;
      if(oldDropMode != DROP_MODE_INVALID && dropMode == DROP_MODE_INVALID) {
         this.doVibrate(0, VIBRATE_PATTERN_INVALID_RESIZE);
      }

      if(dropMode == DROP_MODE_NONE) {
         this.mLastDropMode = oldDropMode;
      } else if(rect != null && !rect.isEmpty()) {
         this.mTargetRect.set(rect);
      }

      this.mDropMode = dropMode;
   }

   public void setResizeRect(final Rect rect) {
      boolean valid = this.mDropMode == DROP_MODE_VALID;
      this.mResizeGroup.moveTo(rect, valid);
   }

   /**
    * The display size is refreshed on each down so that onTouchEvent's clamping uses current
    * bounds. A down during the resize timer stops it, which ends the drag, and then hit-tests the
    * resize frame. A hit restarts the drag with the touched action, and the move branch is used
    * when the hit is not an edge or corner. A miss leaves mIgnoreUp set so the gesture is
    * swallowed.
    */
   public boolean onInterceptTouchEvent(final MotionEvent ev) {
      int action = ev.getAction();
      if(action == MotionEvent.ACTION_DOWN) {
         this.recordScreenSize();
      }

      switch(action) {
      case MotionEvent.ACTION_DOWN:
         if(this.mDragging || this.mResizing) {
            return true;
         }

         if(this.mTimer) {
            this.stopTimer();
            this.mIgnoreUp = true;
            int touchTarget = this.mResizeGroup.resizeHitTest(this.mWorld, this.mRenderTarget, (int)ev.getX(), (int)ev.getY());
            if(touchTarget != DRAG_ACTION_NONE) {
               this.mDragResizer.onTimerTouch(ev);
               if(isResizeAction(touchTarget)) {
                  this.mResizeGroup.startResize(touchTarget);
               }

               this.mDragResizer.onRestartDrag(this.mDragNode, this.mDragInfo, touchTarget);
               this.mIgnoreUp = false;
               this.mRestarting = true;
            }
         }
      }

      // Interception continues while the timer runs, while a swallowed gesture is pending, or
      // while dragging.
      return this.mTimer || this.mIgnoreUp || this.mDragging;
   }

   public void setMoveTarget(final View view) {
      this.mMoveTarget = view;
   }

   public boolean dispatchUnhandledMove(final View focused, final int direction) {
      return this.mMoveTarget != null && this.mMoveTarget.dispatchUnhandledMove(focused, direction);
   }

   /**
    * The order of the checks matters: a pending ignore swallows one event first, then every event
    * is eaten while the drag is starting, and events pass through when nothing is active. During a
    * plain move-drag, the gesture detector gets first chance, and an event it reports as handled
    * skips the drop logic below.
    */
   public boolean onTouchEvent(final MotionEvent ev) {
      boolean wasConsumed;
      if(this.mIgnoreUp) {
         this.mIgnoreUp = false;
         wasConsumed = true;
      } else if(this.mStarting) {
         wasConsumed = true;
      } else if(!this.mDragging && !this.mResizing && !this.mTimer) {
         wasConsumed = false;
      } else if(this.mDragging && !this.mResizing && !this.mTimer && this.mGestureDetector.onTouchEvent(ev)) {
         wasConsumed = true;
      } else {
         if(this.mVelocityTracker == null) {
            this.mVelocityTracker = VelocityTracker.obtain();
         }

         this.mVelocityTracker.addMovement(ev);
         float screenX = ev.getRawX();
         float screenY = ev.getRawY();
         // Raw screen coordinates are clamped into the display, so that target searches never see
         // off-screen points.
         int xCoordinate = clamp((int)screenX, 0, this.mDisplayMetrics.widthPixels);
         int yCoordinate = clamp((int)screenY, 0, this.mDisplayMetrics.heightPixels);
         int action = ev.getAction();
         switch(action) {
         case MotionEvent.ACTION_DOWN:
            // A new down during a move-drag keeps the drag only if the picked node is the drag
            // node or one of its descendants, which is found by walking up the parent chain;
            // otherwise the drag is cancelled.
            if(this.mDragging && !this.mRestarting && this.mDragNode != null) {
               Node target = this.mWorld.getPickManager().getTouchTarget(this.mRenderTarget, (int)ev.getX(), (int)ev.getY());
               boolean found = false;

               while(target != null) {
                  if(target == this.mDragNode) {
                     found = true;
                     break;
                  }

                  target = target.getParent();
               }

               if(!found) {
                  this.endDrag(true);
               }

               wasConsumed = true;
               return wasConsumed;
            }
            break;
         case MotionEvent.ACTION_UP:
            if(this.mDragging) {
               this.drop(xCoordinate, yCoordinate);
            }

            // endDrag(false) runs after the drop even when no target accepted it, so listeners and
            // the delegate always see the drag end.
            this.endDrag(false);
            break;
         case MotionEvent.ACTION_MOVE:
            // The first move records the drag origin and tells the source that motion has begun;
            // no threshold or animation tracking applies to it.
            if(!this.mStartedMove) {
               this.mStartedMove = true;
               this.mMotionDownX = screenX;
               this.mMotionDownY = screenY;
               this.mDragSource.onDragMotionStarting(this.mDragNode, this.mDragInfo, this.mMotionDownX, this.mMotionDownY);
            } else {
               // Ignore moves below the drag threshold
               if(DRAG_THRESHOLD > Math.abs(screenX - this.mLastX) && DRAG_THRESHOLD > Math.abs(screenY - this.mLastY)) {
                  // The threshold is measured from the last accepted position, which is not
                  // updated here, so slow movement builds up. With the last X at 100, a move to
                  // 101.5 with Y unchanged is skipped, and a later move to 102.5 is processed.
                  break;
               }

               if(!this.mResizing) {
                  // 1000 gives velocity in pixels per second; in resize mode the node is not moved
                  // by the animation.
                  this.mVelocityTracker.computeCurrentVelocity(1000);
                  this.mNodeAnimation.trackMotionBy(screenX - this.mLastX, screenY - this.mLastY, this.mVelocityTracker.getXVelocity(), this.mVelocityTracker.getYVelocity());
               }
            }

            // Target search and the update of the last position run both for the first move and
            // for moves past the threshold.
            DropTarget dropTarget = this.findAndNotifyDropTarget(xCoordinate, yCoordinate);
            this.setDropTarget(dropTarget);
            this.mLastX = screenX;
            this.mLastY = screenY;
            break;
         case MotionEvent.ACTION_CANCEL:
            this.endDrag(true);
         }

         wasConsumed = true;
      }

      return wasConsumed;
   }

   /**
    * When the scroller changes screens, the current drop target and scroll target get exit
    * callbacks, so that the next move starts a fresh enter sequence; -1, -1 means no position.
    */
   public void onScroll(final DragScroller scroller, final int fromScreen, final int toScreen) {
      if(this.mLastDropTarget != null) {
         this.mLastDropTarget.onDragExit(this.mDragSource, this.mDragNode, this.mDragInfo, false);
         this.setDropTarget(null);
      }

      this.setAndNotifyScrollTarget(null, -1, -1);
   }

   /**
    * Drops onto a given target without a touch, at the centre of its hit rect: a rect at left 10,
    * top 20 with size 100 x 50 gives (60, 45). The target first gets a normal over, or
    * exit-then-enter, sequence so that it sees the same order as a finger drag.
    */
   public boolean doDrop(final DropTarget dropTarget) {
      boolean handled;
      if(this.mDragging && dropTarget != null) {
         dropTarget.getHitRect(this.mRectTemp);
         this.mCoordinatesTemp[0] = this.mRectTemp.left + this.mRectTemp.width() / 2;
         this.mCoordinatesTemp[1] = this.mRectTemp.top + this.mRectTemp.height() / 2;
         if(this.mLastDropTarget == dropTarget) {
            dropTarget.onDragOver(this.mDragSource, this.mCoordinatesTemp[0], this.mCoordinatesTemp[1], this.mDragNode, this.mDragInfo);
         } else {
            if(this.mLastDropTarget != null) {
               this.mLastDropTarget.onDragExit(this.mDragSource, this.mDragNode, this.mDragInfo, false);
            }

            dropTarget.onDragEnter(this.mDragSource, this.mCoordinatesTemp[0], this.mCoordinatesTemp[1], this.mDragNode, this.mDragInfo);
         }

         this.setDropTarget(dropTarget);
         this.dropOnTarget(dropTarget, this.mCoordinatesTemp[0], this.mCoordinatesTemp[1]);
         this.endDrag(false);
         handled = true;
      } else {
         Logger.w(TAG, "doDrop must be called in Drag mode and dropTarget cannot be NULL: dragging=", this.mDragging, " dropTarget=", dropTarget);
         handled = false;
      }

      return handled;
   }

   /**
    * Enter and exit are sent only when the scroll target changes, so repeated moves over the same
    * scroller send nothing.
    */
   protected void setAndNotifyScrollTarget(final DropTarget scrollTarget, final int x, final int y) {
      if(this.mScrollDropTarget != scrollTarget) {
         if(this.mScrollDropTarget != null) {
            this.mScrollDropTarget.onDragExit(this.mDragSource, this.mDragNode, this.mDragInfo, false);
         }

         if(scrollTarget != null) {
            scrollTarget.onDragEnter(this.mDragSource, x, y, this.mDragNode, this.mDragInfo);
         }
      }

      this.mScrollDropTarget = scrollTarget;
   }

   protected boolean drop(final int x, final int y) {
      DropTarget dropTarget = this.findDropTarget(x, y);
      return this.dropOnTarget(dropTarget, x, y);
   }

   /**
    * The target gets its final exit, with the drop flag true, before acceptDrop and onDrop.
    * mDropAction changes only on acceptance. The source is told of completion unless the target is
    * a Hotseat3D and HotSeatAlertDialog.isChecked returns false.
    */
   private boolean dropOnTarget(final DropTarget dropTarget, final int x, final int y) {
      boolean dropped;
      if(dropTarget != null) {
         dropTarget.onDragExit(this.mDragSource, this.mDragNode, this.mDragInfo, true);
         boolean accept = dropTarget.acceptDrop(this.mDragSource, x, y, this.mDragNode, this.mDragInfo);
         if(accept) {
            this.mDropAction = dropTarget.onDrop(this.mDragSource, this.mDragNode, this.mDragInfo);
         }

         if(this.mDragSource != null && (HotSeatAlertDialog.isChecked(this.mContext) || !(dropTarget instanceof Hotseat3D))) {
            this.mDragSource.onDropCompleted(dropTarget, accept);
         }

         if(this.mLastDropTarget == dropTarget) {
            this.setDropTarget(null);
         }

         // The resize timer is offered only when the drop mode before the last NONE was VALID, the
         // drag node is a Group, and the resizer agrees; mResizeTarget is kept so that a restarted
         // resize drag goes straight back to this target.
         if(this.mLastDropMode == DROP_MODE_VALID && this.mDragNode instanceof Group && this.mDragResizer != null && this.mDragResizer.allowResize(this.mDragNode, dropTarget)) {
            this.mResizeTarget = dropTarget;
            if(this.mResizeGroup == null) {
               this.mResizeGroup = new ResizeGroup(this.mContext, this.mWorld);
            }

            this.mResizeGroup.showTimer((Group)this.mDragNode, this.mTargetRect);
            this.mDragResizer.onStartTimer(this.mDragNode);
            // ResizeRunnable runs after RESIZE_DELAY ms unless stopTimer removes it first.
            this.mHandler.postDelayed(this.mResizeRunnable, RESIZE_DELAY);
            this.mTimer = true;
         }

         dropped = true;
      } else {
         dropped = false;
      }

      return dropped;
   }

   /**
    * Scroll targets are searched only when there is no drop target or the drop target allows
    * scrolling. This method only sends callbacks; the caller must store the result with
    * setDropTarget, or the next call will send a new enter to the same target.
    */
   protected DropTarget findAndNotifyDropTarget(final int x, final int y) {
      DropTarget delegate = this.findDropTarget(x, y);
      DropTarget scrollTarget = null;
      if(delegate == null || delegate.allowScroll()) {
         scrollTarget = this.findScrollTarget(x, y);
      }

      this.setAndNotifyScrollTarget(scrollTarget, x, y);
      if(delegate != null) {
         if(this.mLastDropTarget == delegate) {
            delegate.onDragOver(this.mDragSource, x, y, this.mDragNode, this.mDragInfo);
         } else {
            if(this.mLastDropTarget != null) {
               Logger.d(TAG, "DragController onDragExit:", this.mLastDropTarget);
               this.mLastDropTarget.onDragExit(this.mDragSource, this.mDragNode, this.mDragInfo, false);
            }

            Logger.d(TAG, "DragController onDragEnter:", delegate);
            delegate.onDragEnter(this.mDragSource, x, y, this.mDragNode, this.mDragInfo);
         }
      } else if(this.mLastDropTarget != null) {
         Logger.d(TAG, "DragController onDragExit:", this.mLastDropTarget);
         this.mLastDropTarget.onDragExit(this.mDragSource, this.mDragNode, this.mDragInfo, false);
      }

      return delegate;
   }

   /**
    * A Shape3D is picked against a list holding only that shape, so other geometry cannot hide it;
    * any other node must be exactly the node picked from the whole scene, and a hit on one of its
    * children does not count.
    */
   public boolean hitTestTarget(final Node widget, final int x, final int y) {
      boolean result;
      if(widget == null) {
         result = false;
      } else if(widget instanceof Shape3D) {
         this.mDropTargetShapes.clear();
         this.mDropTargetShapes.add((Shape3D)widget);
         Node target = this.mWorld.getPickManager().getTouchTarget(this.mRenderTarget, x, y, this.mDropTargetShapes);
         result = widget == target;
      } else {
         Node target = this.mWorld.getPickManager().getTouchTarget(this.mRenderTarget, x, y);
         result = widget == target;
      }

      return result;
   }

   /**
    * getHitRect is in parent coordinates, so it is moved by the view's screen position minus its
    * left and top. A view at left 20, top 30 shown on screen at (20, 130) is shifted by (0, 100).
    */
   public boolean hitTestTarget(final View view, final int x, final int y) {
      view.getHitRect(this.mRectTemp);
      view.getLocationOnScreen(this.mCoordinatesTemp);
      this.mRectTemp.offset(this.mCoordinatesTemp[0] - view.getLeft(), this.mCoordinatesTemp[1] - view.getTop());
      return this.mRectTemp.contains(x, y);
   }

   /**
    * Checks targets from the last added to the first. The first target that reports a hit and a
    * non-null delegate is returned at once if it is not in the delayed list, or if a drop target
    * is current and no delayed target is held. Any other such delegate is only remembered. When
    * nothing is returned, the last remembered delegate, which is the earliest-added one, becomes
    * mDelayedDropTarget and the result is null.
    */
   protected DropTarget findDropTarget(final int x, final int y) {
      DropTarget d;
      if(!this.mResizing) {
         if(this.mLastDropTarget == null) {
            this.mDelayedDropTarget = null;
         }

         DropTarget delayedDropTarget = null;
         ArrayList<DropTarget> dropTargets = this.mSearchDropTargets;
         int i = dropTargets.size();

         while(--i >= 0) {
            DropTarget target = dropTargets.get(i);
            if(target.hitTest(this, x, y)) {
               d = target.delegate(x, y);
               if(d != null) {
                  if(this.mLastDropTarget != null && this.mDelayedDropTarget == null || !this.mDelayedDropTargets.contains(d)) {
                     this.mDelayedDropTarget = delayedDropTarget;
                     return d;
                  }

                  // A delayed target is only remembered; the search goes on
                  delayedDropTarget = d;
               }
            }
         }

         this.mDelayedDropTarget = delayedDropTarget;
         d = null;
      } else {
         d = this.mResizeTarget;
      }

      return d;
   }

   /**
    * Returns the most recently added scroll target that reports a hit, or null.
    */
   protected DropTarget findScrollTarget(final int x, final int y) {
      ArrayList<DropTarget> dropTargets = this.mScrollDropTargets;
      int i = dropTargets.size();

      DropTarget target;
      do {
         --i;
         if(i < 0) {
            return null;
         }

         target = dropTargets.get(i);
      } while(!target.hitTest(this, x, y));

      return target;
   }

   /**
    * Checks the previous target before assigning, so the delayed candidate is cleared only when a
    * target is set while none was current.
    */
   private void setDropTarget(final DropTarget dropTarget) {
      if(this.mLastDropTarget == null) {
         this.mDelayedDropTarget = null;
      }

      this.mLastDropTarget = dropTarget;
   }

   private void recordScreenSize() {
      ((WindowManager)this.mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(this.mDisplayMetrics);
   }

   /**
    * The result is in [min, max - 1]: with max 480, 480 becomes 479, -3 becomes 0, and 200 stays
    * 200.
    */
   protected static int clamp(final int val, final int min, final int max) {
      int result;
      if(val < min) {
         result = min;
      } else if(val >= max) {
         result = max - 1;
      } else {
         result = val;
      }

      return result;
   }

   public void setDragDelegate(final DragDelegate delegate) {
      this.mDragDelegate = delegate;
   }

   public void setDragScroller(final DragScroller scroller) {
      this.mDragScroller = scroller;
      this.mDragScroller.addScrollListener(this);
   }

   public void setDragAllowed(final boolean allow) {
      this.mDragAllowed = allow;
   }

   public void setWindowToken(final IBinder windowToken) {
      this.mWindowToken = windowToken;
   }

   public void addOnGestureListener(final GestureDetector.OnGestureListener listener) {
      this.mOnGestureListeners.add(listener);
   }

   public void addDragListener(final DragListener l) {
      if(this.mListenerList == null) {
         this.mListenerList = new ArrayList();
      }

      this.mListenerList.add(l);
   }

   public void removeDragListener(final DragListener l) {
      if(this.mListenerList != null) {
         this.mListenerList.remove(l);
      }

   }

   /**
    * A delayed target is also put in mSearchDropTargets, so it is still hit-tested but is treated
    * differently by findDropTarget; adding the same target twice stores it twice.
    */
   public void addDropTarget(final DropTarget dropTarget, final boolean delayed) {
      if(delayed) {
         this.mDelayedDropTargets.add(dropTarget);
      }

      this.mSearchDropTargets.add(dropTarget);
   }

   public void addScrollDropTarget(final DropTarget dropTarget) {
      this.mScrollDropTargets.add(dropTarget);
   }

   public void removeScrollDropTarget(final DropTarget dropTarget) {
      this.mScrollDropTargets.remove(dropTarget);
   }

   public void removeDropTarget(final DropTarget dropTarget) {
      this.mDelayedDropTargets.remove(dropTarget);
      this.mSearchDropTargets.remove(dropTarget);
   }

   /**
    * Removing the pending callback and then running it makes early stops and expiry end the same
    * way: the frame is hidden, the resizer is told, mTimer is cleared, and the drag is cancelled.
    */
   public void stopTimer() {
      this.mHandler.removeCallbacks(this.mResizeRunnable);
      this.mResizeRunnable.run();
   }

   static {
      DEBUG = true;
      // Vibrator reads these arrays as alternating off and on durations in milliseconds, starting
      // with an off time.
      VIBRATE_PATTERN = new long[]{(long)0, (long)35};
      VIBRATE_PATTERN_INVALID_RESIZE = new long[]{(long)0, (long)6};
   }

   /**
    * Ends the resize timer. The resizer is notified only when a ResizeGroup exists, and mTimer is
    * cleared and the drag cancelled either way.
    */
   class ResizeRunnable implements Runnable {
      public void run() {
         if(DragController.this.mResizeGroup != null) {
            DragController.this.mResizeGroup.hide();
            DragController.this.mDragResizer.onEndTimer(DragController.this.mDragNode);
         }

         DragController.this.mTimer = false;
         DragController.this.endDrag(true);
      }
   }

   class OnGestureListener extends GestureDetector.SimpleOnGestureListener {
      /**
       * Offers the fling to registered listeners in the order they were added and stops at the
       * first one that returns true; with no listener claiming it, the fling is reported as
       * unhandled.
       */
      public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
         Iterator iterator = DragController.this.mOnGestureListeners.iterator();

         boolean handled;
         do {
            if(!iterator.hasNext()) {
               handled = false;
               return handled;
            }
         } while(!((GestureDetector.OnGestureListener)iterator.next()).onFling(e1, e2, velocityX, velocityY));

         handled = true;
         return handled;
      }
   }
}
