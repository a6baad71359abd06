/*
 * A horizontally paged container that lays its children side by side and scrolls between them one
 * panel at a time. onInterceptTouchEvent watches each gesture until the finger passes the touch
 * slop, and a horizontal move sets mScrolling so the gesture is taken over. onTouchEvent then
 * moves the content with the finger, and on release it picks a target panel from the fling
 * velocity or the nearest position. snapToPanel sets mNextPanel and starts the Scroller, and
 * computeScroll advances it each frame and copies mNextPanel into mCurrentPanel once the animation
 * ends. The focus overrides tie keyboard navigation to the current panel.
 */
package com.motorola.blur.home.util;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;

public class SwiperView extends ViewGroup {

    static final String TAG = SwiperView.class.getSimpleName();
    /**
     * Marks that no panel is chosen yet; onAttachedToWindow replaces it for the current and
     * default panels, and mNextPanel returns to it whenever no snap is pending.
     */
    private static final int sInvalidPanel = -1;
    /**
     * Minimum horizontal speed, in pixels per second (the units set by
     * computeCurrentVelocity(1000)), for a release to move one panel whatever the scroll position.
     */
    private static final int sSnapVelocity = 150;
    /**
     * Per-gesture direction lock: once a gesture is judged vertical, it stays vertical until
     * ACTION_UP or ACTION_CANCEL, so it can no longer become a horizontal drag.
     */
    private static final int sSwipeNone = 0;
    private static final int sSwipeHorizontal = 1;
    private static final int sSwipeVertical = 2;

    /**
     * Percentage of mScreenWidth added to the system touch slop; for example slop 16, mSnapDiff 10
     * and width 480 give 16 + 48 = 64 pixels before a drag is recognised.
     */
    protected int mSnapDiff = 0;
    protected OnSwipeListener mOnSwipeListener;
    protected int mCurrentPanel = sInvalidPanel;
    protected int mDefaultPanel = sInvalidPanel;
    /**
     * Target of a snap animation in progress; computeScroll copies it into mCurrentPanel when the
     * Scroller finishes.
     */
    protected int mNextPanel = sInvalidPanel;
    /**
     * Set on ACTION_DOWN; during interception they stay at the down position so slop is measured
     * from there, and while dragging mLastMotionX moves with each event to give per-event deltas.
     */
    protected float mLastMotionX;
    protected float mLastMotionY;
    /**
     * True from ACTION_DOWN until the first move past the slop, so the current panel's long press
     * is cancelled once per gesture.
     */
    protected boolean mAllowLongPress;
    protected Scroller mScroller;
    protected VelocityTracker mVelocityTracker;
    protected boolean mScrolling = false;
    protected int mSwipeDirection = sSwipeNone;
    /**
     * Left and right margin for the panel.
     */
    protected int mMarginWidth;
    /**
     * Subtracted once from the child height and used as the top offset of every child, so it acts
     * only as a top margin.
     */
    protected int mMarginHeight;
    /**
     * Gap between panels.
     */
    protected int mGapWidth;
    /**
     * Distance between the left edges of neighbouring panels (child width plus gap), set in
     * onMeasure; panel n sits at scrollX n * mScreenWidth.
     */
    protected int mScreenWidth;

    public SwiperView(final Context context) {
        super(context);
        init();
    }

    public SwiperView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The margin and gap setters only store values and do not request a layout, so changes apply
     * at the next measure and layout pass.
     */
    private void init() {
        mScroller = new Scroller(getContext());
        mMarginWidth = 0;
        mMarginHeight = 0;
        mGapWidth = 0;
    }

    /**
     * Returns the target panel while a snap is animating, and otherwise the settled panel.
     */
    public int getDisplayPanel() {
        return mNextPanel != sInvalidPanel ? mNextPanel : mCurrentPanel;
    }

    public int getCurrentPanel() {
        return mCurrentPanel;
    }

    /**
     * Clamps the index into range and jumps without animation or listener calls; with no children
     * it becomes 0 and then -1.
     */
    public void setCurrentPanel(final int currentPanel) {
        final int numPanels = getChildCount();
        int newPanel = currentPanel;
        if (newPanel < 0) {
            newPanel = 0;
        }
        if (newPanel >= numPanels) {
            newPanel = numPanels - 1;
        }
        mCurrentPanel = newPanel;

        scrollTo(mScreenWidth * newPanel, 0);
        invalidate();
    }

    /**
     * Stored unchecked; moveToDefaultPanel passes it directly to snapToPanel.
     */
    public void setDefaultPanel(final int defaultPanel) {
        mDefaultPanel = defaultPanel;
    }

    public int getDefaultPanel() {
        return mDefaultPanel;
    }

    /**
     * Compares only the settled panel, so it stays false during an animation toward the default
     * until computeScroll commits it.
     */
    public boolean isDefaultPanelShowing() {
        return mCurrentPanel == mDefaultPanel;
    }

    public void moveToDefaultPanel() {
        snapToPanel(mDefaultPanel);
    }

    public int getMarginWidth() {
        return mMarginWidth;
    }

    public void setMarginWidth(final int marginWidth) {
        mMarginWidth = marginWidth;
    }

    public int getMarginHeight() {
        return mMarginHeight;
    }

    public void setMarginHeight(final int marginHeight) {
        mMarginHeight = marginHeight;
    }

    public int getGapWidth() {
        return mGapWidth;
    }

    public void setGapWidth(final int gapWidth) {
        mGapWidth = gapWidth;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Every child gets the same exact size: the full width minus mMarginWidth on both sides
        // and the height minus one mMarginHeight. For example, width 480, margin 20 and gap 10
        // give children 440 wide and mScreenWidth 450, so panel 2 is at scrollX 900. The final
        // scrollTo keeps the current panel aligned after a size change.
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);

        final int childWidth = MeasureSpec.getSize(widthMeasureSpec) - mMarginWidth * 2;
        final int childHeight = MeasureSpec.getSize(heightMeasureSpec) - mMarginHeight;

        final int childWidthMS = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
        final int childHeightMS = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
        final int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            final View child = getChildAt(i);
            child.measure(childWidthMS, childHeightMS);
        }
        mScreenWidth = mGapWidth + childWidth;
        scrollTo(mCurrentPanel * mScreenWidth, 0);
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        // Places children left to right from the margin, each followed by the gap; a GONE child
        // takes no horizontal slot.
        int childLeft = mMarginWidth;
        int childTop = mMarginHeight;

        int childRight;
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                childRight = childLeft + child.getMeasuredWidth();
                child.layout(
                        childLeft,
                        childTop,
                        childRight,
                        childTop + child.getMeasuredHeight());
                // A clickable child consumes ACTION_DOWN, so the following events of the gesture
                // still pass through onInterceptTouchEvent, which decides when to take them over.
                child.setClickable(true);

                childLeft = childRight + mGapWidth;
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // Fills in only unset values, so setters called before attach take priority; the default
        // is the middle child, for example 2 for both 4 and 5 children.
        super.onAttachedToWindow();
        if (mDefaultPanel == sInvalidPanel) {
            mDefaultPanel = getChildCount() / 2;
        }
        if (mCurrentPanel == sInvalidPanel) {
            mCurrentPanel = mDefaultPanel;
        }
    }

    @Override
    public void computeScroll() {
        // Called while drawing: while the Scroller runs, the content is moved and another frame is
        // requested; once it stops, the pending target is committed.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        } else if (mNextPanel != sInvalidPanel) {
            mCurrentPanel = mNextPanel;
            mNextPanel = sInvalidPanel;
            setChildrenDrawnWithCacheEnabled(false);
            // Settling is reported only if no new drag has started, and the call is posted so it
            // runs after the current draw pass.
            if (!mScrolling && mOnSwipeListener != null) {
                final Runnable settleRunnable = new Runnable() {
                    public void run() {
                        mOnSwipeListener.onSwipeScrollSettled();
                    }
                };
                post(settleRunnable);
            }
        }
    }

    /*
     * This method JUST determines whether we want to intercept the motion. If we return true,
     * onTouchEvent will be called and we do the actual scrolling there.
     */
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        boolean result;

        final int action = ev.getAction();

        // Once a drag is under way, move events are taken without further slop checks.
        if ((action == MotionEvent.ACTION_MOVE) && mScrolling) {
            // We've already started a horizontal scroll, just keep doing that
            result = true;
        } else {
            // The tracker is created on demand and fed every event seen here, so the release
            // velocity also reflects the movement from before the drag was recognised.
            if (mVelocityTracker == null) {
                mVelocityTracker = VelocityTracker.obtain();
            }
            mVelocityTracker.addMovement(ev);

            final float x = ev.getX();
            final float y = ev.getY();
            switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = x;
                mLastMotionY = y;
                mAllowLongPress = true;
                /*
                 * If being flinged and user touches, need to intercept
                 * and stop the fling.
                 */
                mScrolling = !mScroller.isFinished();
                // Touching during a snap animation marks the gesture as a drag at once, so the
                // DOWN is intercepted and onTouchEvent aborts the Scroller.
                mSwipeDirection = mScrolling ? sSwipeHorizontal : sSwipeNone;
                if (mScrolling && mOnSwipeListener != null) {
                    mOnSwipeListener.onSwipeStart();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Reached when a gesture ends before any drag was recognised, so onSwipeCancelled
                // also fires for plain taps and vertical moves.
                clearChildrenCache();
                mScrolling = false;
                mSwipeDirection = sSwipeNone;
                if (mOnSwipeListener != null) {
                    mOnSwipeListener.onSwipeCancelled();
                }
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The direction is decided only once per gesture, from the first move that passes
                // the slop on either axis.
                if (mSwipeDirection == sSwipeNone) {
                    final int xDiff = (int)Math.abs(x - mLastMotionX);
                    final int yDiff = (int)Math.abs(y - mLastMotionY);
                    final int touchSlop  = ViewConfiguration
                        .get(getContext()).getScaledTouchSlop()
                        + mSnapDiff * SwiperView.this.mScreenWidth / 100;

                    final boolean xMoved = xDiff > touchSlop;
                    final boolean yMoved = yDiff > touchSlop;
                    if (xMoved || yMoved) {
                        // Scroll if the user moved far enough along the X axis
                        if (xMoved) {
                            mScrolling = true;
                            mSwipeDirection = sSwipeHorizontal;
                            enableChildrenCache();
                            if (mOnSwipeListener != null) {
                                mOnSwipeListener.onSwipeStart();
                            }
                        } else if (yMoved) {
                            mSwipeDirection = sSwipeVertical;
                        }
                        // Either way, cancel any pending longpress
                        if (mAllowLongPress) {
                            mAllowLongPress = false;
                            // Try canceling the long press.
                            final View currentPanel = getChildAt(mCurrentPanel);
                            currentPanel.cancelLongPress();
                        }
                    }
                }
                break;
            }
            /*
            * The only time we want to intercept motion events is if we are in the
            * drag mode.
            */
            result = mScrolling;
        }

        return result;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // Created on demand here as well, since this method can receive events that were never
        // passed through interception.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        final int action = ev.getAction();
        switch (action) {
        case MotionEvent.ACTION_DOWN: {
            /*
             * If being flinged and user touches the screen,
             * stop the fling.
             */
            if (!mScroller.isFinished()) {
                mScroller.abortAnimation();
            }

            final float x = ev.getX();
            mLastMotionX = x;

            break;
        }
        case MotionEvent.ACTION_MOVE:
            if (mScrolling) {
                // Scroll to follow the motion event
                final float x = ev.getX();
                // A positive delta means the finger moved left, so the content scrolls toward
                // higher panels.
                int deltaX = (int)(mLastMotionX - x);
                mLastMotionX = x;
                int scrollX = getScrollX();
                if (deltaX < 0) {
                    if (scrollX > 0) {
                        // Clamped so scrollX cannot go below 0; for example scrollX 30 with delta
                        // -50 scrolls by -30.
                        deltaX = Math.max(-scrollX, deltaX);
                        scrollBy(deltaX, 0);
                    }
                } else if (deltaX > 0) {
                    final View rightChild = getChildAt(getChildCount() - 1);
                    // Right-edge limit: scrollX may grow until the last child's right edge minus
                    // mScreenWidth. With three 440-wide panels, margin 20 and gap 10, the right
                    // edge is 1360, so scrolling stops at 910.
                    int availableToScroll = rightChild.getRight() - scrollX - mScreenWidth;
                    if (availableToScroll > 0) {
                        deltaX = Math.min(availableToScroll, deltaX);
                        scrollBy(deltaX, 0);
                    }
                }
            }
            break;
        case MotionEvent.ACTION_UP:
            if (mScrolling) {
                final VelocityTracker velocityTracker = mVelocityTracker;
                velocityTracker.computeCurrentVelocity(1000);
                int velocityX = (int)velocityTracker.getXVelocity();
                final int velocityY = (int)velocityTracker.getYVelocity();

                // Correction for possible velocityX noise
                if ((Math.abs(velocityY) * 7) > (Math.abs(velocityX) * 4)) {
                    velocityX = 0;
                    scrollTo(mCurrentPanel * mScreenWidth, getScrollY());
                }

                // Positive velocity means the finger moved right, which brings in the previous
                // panel.
                if (velocityX > sSnapVelocity && mCurrentPanel > 0) {
                    // Fling hard enough to move left
                    snapToPanel(mCurrentPanel - 1);
                } else if (velocityX < -sSnapVelocity
                        && mCurrentPanel < getChildCount() - 1) {
                    // Fling hard enough to move right
                    snapToPanel(mCurrentPanel + 1);
                } else {
                    // A slow release snaps to whichever panel is nearest the current scroll
                    // position.
                    snapToDestination();
                }
                if (mOnSwipeListener != null) {
                    mOnSwipeListener.onSwipeCompleted();
                }

                // Tracker and drag state are reset after the snap has started, so the next gesture
                // begins from a clean state.
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mScrolling = false;
                mSwipeDirection = sSwipeNone;
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            if (mOnSwipeListener != null) {
                mOnSwipeListener.onSwipeCancelled();
            }
            mVelocityTracker.recycle();
            mVelocityTracker = null;
            mScrolling = false;
            mSwipeDirection = sSwipeNone;
            break;
        }

        // Every event is consumed, so the whole gesture keeps coming here once it has been taken.
        return true;
    }

    /**
     * These hooks do nothing here; they are called when a drag starts or a snap begins, and when a
     * gesture ends before any drag.
     */
    public void enableChildrenCache() {
        // Update in children classes
    }

    public void clearChildrenCache() {
        // Update in children classes
    }

    /**
     * Figure out which panel we ought to snap to given the current scroll
     * offset.
     */
    protected void snapToDestination() {
        final int screenWidth = mScreenWidth;
        final int scrollX = getScrollX();
        // Rounds to the nearest panel: scrollX 700 and width 450 give (700 + 225) / 450 = 2.
        final int whichPanel = (scrollX + (screenWidth / 2)) / screenWidth;
        snapToPanel(whichPanel);
    }

    /**
     * whichPanel is not clamped here; dispatchUnhandledMove and the fling branch check the bounds
     * before calling it.
     */
    protected void snapToPanel(final int whichPanel) {
        enableChildrenCache();
        final boolean panelChanged = whichPanel != mCurrentPanel;
        mNextPanel = whichPanel;

        final View focusedChild = getFocusedChild();
        // Clears focus held by the panel being left, so focus does not stay on a child scrolled
        // out of view.
        if (focusedChild != null && panelChanged && (focusedChild == getChildAt(mCurrentPanel))) {
            focusedChild.clearFocus();
        }

        final int newX = whichPanel * mScreenWidth;
        final int delta = newX - getScrollX();
        // Takes 2 ms per pixel, for example 900 ms for a 450-pixel move; with a delta of 0 the
        // Scroller finishes at once and the next computeScroll still commits mNextPanel.
        mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
        invalidate();
        // Fires on every snap, so a drag that ends in a snap reports onSwipeStart twice.
        if (mOnSwipeListener != null) {
            mOnSwipeListener.onSwipeStart();
        }
    }

    @Override
    public void requestChildFocus(final View child, final View focused) {
        super.requestChildFocus(child, focused);
        if (child != null) {
            final int panel = indexOfChild(child);
            if (panel != mCurrentPanel && mScroller.isFinished()) {
                snapToPanel(panel);
            }
        }
    }

    @Override
    public boolean requestChildRectangleOnScreen(final View child, final Rect rectangle, final boolean immediate) {
        // Returns true only when it starts a snap, either to another panel or to re-aim an
        // animation still running.
        final int panel = indexOfChild(child);
        final boolean scroll = panel != mCurrentPanel || !mScroller.isFinished();
        if (scroll) {
            snapToPanel(panel);
            return true;
        }
        return false;
    }

    @Override
    protected boolean onRequestFocusInDescendants(final int direction, final Rect previouslyFocusedRect) {
        final int focusablePanel;
        // Focus goes to the panel being scrolled to, if any, otherwise to the settled panel; the
        // method returns false in every case.
        if (mNextPanel != sInvalidPanel) {
            focusablePanel = mNextPanel;
        } else {
            focusablePanel = mCurrentPanel;
        }
        final View child = getChildAt(focusablePanel);
        if (child != null) {
            child.requestFocus(direction, previouslyFocusedRect);
        }
        return false;
    }

    @Override
    public boolean dispatchUnhandledMove(final View focused, final int direction) {
        // Left or right focus moves that nothing inside the panel handled move one panel, within
        // the bounds.
        if (direction == FOCUS_LEFT) {
            if (mCurrentPanel > 0) {
                snapToPanel(mCurrentPanel - 1);
                return true;
            }
        } else if (direction == FOCUS_RIGHT) {
            if (mCurrentPanel < getChildCount() - 1) {
                snapToPanel(mCurrentPanel + 1);
                return true;
            }
        }
        return super.dispatchUnhandledMove(focused, direction);
    }

    @Override
    public void addFocusables(final ArrayList<View> views, final int direction) {
        // Offers the current panel's focusables plus those of the single neighbour in the
        // direction of travel, so directional focus can cross to the next panel.
        View chldView = getChildAt(mCurrentPanel);
        if (chldView != null) {
            chldView.addFocusables(views, direction);
        }
        if (direction == FOCUS_LEFT) {
            if (mCurrentPanel > 0) {
                chldView = getChildAt(mCurrentPanel - 1);
                if (chldView != null) {
                    chldView.addFocusables(views, direction);
                }
            }
        } else if (direction == FOCUS_RIGHT) {
            if (mCurrentPanel < getChildCount() - 1) {
                chldView = getChildAt(mCurrentPanel + 1);
                if (chldView != null) {
                    chldView.addFocusables(views, direction);
                }
            }
        }
    }

    /**
     * Holds a single listener; null turns off all callbacks.
     */
    public void setOnSwipeListener(final OnSwipeListener l) {
        mOnSwipeListener = l;
    }

    /**
     * onSwipeStart fires when a drag starts or a snap begins, onSwipeCompleted when a drag is
     * released, onSwipeCancelled when a gesture ends without a drag or is cancelled, and
     * onSwipeScrollSettled after a snap animation ends.
     */
    public interface OnSwipeListener {
        void onSwipeStart();
        void onSwipeCompleted();
        void onSwipeCancelled();
        void onSwipeScrollSettled();
    }
}
