package com.motorola.blur.home.dnd;

import android.view.MotionEvent;

import com.motorola.ui3dv2.Node;

/**
 * Specify callbacks from a panning widget
 */
public interface DragResizer extends DragSource {
    /**
     * Restart the drag after some timeout
     * 
     * @param key
     */
    void onRestartDrag(Node key, Object dragInfo, int dragAction);

    /**
     * Forward touch motion
     * 
     * @param ev
     */
    void onTimerTouch(MotionEvent ev);

    /**
     * Start timer with a key.
     * 
     * @param key
     */
    void onStartTimer(Node key);

    /**
     * End timer associated with key
     */
    void onEndTimer(Node key);

    /**
     * Are we allowed to break away?
     */
    boolean allowResize(Node dragNode, DropTarget target);
}
