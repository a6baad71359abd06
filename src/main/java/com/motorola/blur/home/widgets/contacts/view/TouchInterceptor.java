/*
 * A ListView with drag-to-reorder. While no drag is active, dispatchTouchEvent gives each event to
 * a GestureDetector and then to the list as usual. A long press records the source row and sends
 * the list a cancel. From then on dispatchTouchEvent takes every event itself and follows the row
 * under the finger until UP or CANCEL resets mSrcPos.
 */
package com.motorola.blur.home.widgets.contacts.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A list whose rows are reordered by hand: a long press picks up the row under the finger,
 * each row the finger then moves onto is reported to the DragListener, and lifting the finger
 * reports the move to the DropListener as (from, to), the positions the row leaves and takes.
 */
public class TouchInterceptor extends ListView {

    public interface DragListener {
        void drag(int from, int to);
    }

    public interface DropListener {
        void drop(int from, int to);
    }

    private DragListener mDragListener;
    private DropListener mDropListener;
    /**
     * INVALID_POSITION here means no drag is in progress; it is the one switch that
     * dispatchTouchEvent tests.
     */
    private int mSrcPos = INVALID_POSITION;
    /**
     * The row last reported as hovered; it begins equal to mSrcPos when the drag starts.
     */
    private int mDragPos = INVALID_POSITION;
    private final GestureDetector mGestureDetector;

    public TouchInterceptor(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                // A long press outside any row leaves mSrcPos invalid, so no drag starts and
                // events keep going to the list.
                mSrcPos = pointToPosition((int) e.getX(), (int) e.getY());
                mDragPos = mSrcPos;
                if (mSrcPos != INVALID_POSITION) {
                    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    // The list's own press and scroll handling end here.
                    MotionEvent cancel = MotionEvent.obtain(e);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    TouchInterceptor.super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
            }
        });
    }

    public void setDragListener(DragListener listener) {
        mDragListener = listener;
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mSrcPos == INVALID_POSITION) {
            mGestureDetector.onTouchEvent(ev);
            return super.dispatchTouchEvent(ev);
        }
        // Positions come from the event's own coordinates, so the row is the one under the finger
        // at this moment.
        int pos = pointToPosition((int) ev.getX(), (int) ev.getY());
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (pos != INVALID_POSITION && pos != mDragPos) {
                    if (mDragListener != null) {
                        // Each report is one step from the row hovered before; e.g. moving fast
                        // from row 2 to row 5 reports drag(2, 5) when no event landed on rows 3 or
                        // 4.
                        mDragListener.drag(mDragPos, pos);
                    }
                    mDragPos = pos;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Lifting outside any row keeps the last hovered row as the target.
                if (pos != INVALID_POSITION) {
                    mDragPos = pos;
                }
                // A drop back on the starting row reports nothing; e.g. source row 1 lifted over
                // row 4 gives drop(1, 4).
                if (mDropListener != null && mDragPos != mSrcPos) {
                    mDropListener.drop(mSrcPos, mDragPos);
                }
                mSrcPos = INVALID_POSITION;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel ends the drag without a drop report.
                mSrcPos = INVALID_POSITION;
                break;
        }
        // Every event during a drag is consumed here, so the list itself neither scrolls nor
        // clicks until the drag ends.
        return true;
    }
}
