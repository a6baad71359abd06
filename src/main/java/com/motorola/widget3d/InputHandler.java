/*
 * Runs one GestureDetector over the touches of an adapter view, whether they arrive through
 * interception or directly. It keeps two pieces of gesture state: the item position from the down
 * event and whether the gesture has turned into a scroll. Tap and long-press callbacks use the
 * stored position to report item clicks, and subclasses start a scroll by returning true from
 * onScroll.
 */
package com.motorola.widget3d;

import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns the touch events of an {@link AdapterView3D} into gestures. A tap on an item clicks it
 * and a long press long-clicks it; a layout's subclass adds scrolling, flinging and keys. Once a
 * gesture scrolls, the adapter view takes it over from the item view (onInterceptTouchEvent).
 */
public abstract class InputHandler implements GestureDetector.OnGestureListener {
    protected final AdapterView3D mAdapterView;
    /** Position of the item the gesture went down on, -1 for none. */
    protected int mTouchTargetIndex = -1;
    private final GestureDetector mGestureDetector;
    private boolean mScrolling;

    public InputHandler(AdapterView3D adapterView) {
        mAdapterView = adapterView;
        mGestureDetector = new GestureDetector(adapterView.getContext(), this);
    }

    /** Sees the events an item view gets; true once the gesture scrolls. */
    public boolean onInterceptTouchEvent(MotionEvent ev, View view, int index) {
        onTouchEvent(ev, view, index);
        return mScrolling;
    }

    public boolean onTouchEvent(MotionEvent ev, View view, int index) {
        final int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A new gesture resets both the target position and the scroll flag.
            mTouchTargetIndex = index;
            mScrolling = false;
        }
        // For a move the detector returns onScroll's result, so a subclass returning true from
        // onScroll sets mScrolling; the base onScroll returns false, so on its own it never does.
        if (mGestureDetector.onTouchEvent(ev) && action == MotionEvent.ACTION_MOVE) {
            mScrolling = true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Cancel ends a gesture just as up does, so subclasses can finish scrolls either way.
            onUp(ev);
        }
        // Always consumes the event, so the rest of the gesture keeps arriving.
        return true;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    /** Called at the end of every gesture, after the gesture callbacks. */
    public void onUp(MotionEvent e) {
    }

    public boolean onDown(MotionEvent e) {
        return false;
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        // -1 means the down event hit no item, so no click is reported.
        if (mTouchTargetIndex != -1) {
            mAdapterView.notifyOnItemClick(mTouchTargetIndex);
        }
        return true;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    public void onLongPress(MotionEvent e) {
        if (mTouchTargetIndex != -1) {
            mAdapterView.notifyOnItemLongClick(mTouchTargetIndex);
        }
    }
}
