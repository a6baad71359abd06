/*
 * Hands input to the drag controller: key events go to it first and fall back to normal dispatch
 * when it doesn't consume them, while touches and unhandled focus moves are answered by the
 * controller alone. setDragController must run before the first event, since every handler calls
 * through the field.
 */
package com.motorola.blur.home.dnd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Root view of the home screen: it hands touches, keys and unhandled focus moves to the
 * DragController, which takes them over while a drag runs.
 */
public class DragLayer extends FrameLayout {
    private DragController mDragController;

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragController(DragController controller) {
        mDragController = controller;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return mDragController.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The controller's answer decides whether touches are taken from children; true sends the
        // rest of the gesture to onTouchEvent below.
        return mDragController.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mDragController.onTouchEvent(ev);
    }

    @Override
    public boolean dispatchUnhandledMove(View focused, int direction) {
        return mDragController.dispatchUnhandledMove(focused, direction);
    }
}
