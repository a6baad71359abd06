package com.motorola.blur.home.dnd;

import android.graphics.RectF;

import com.motorola.ui3dv2.Node;

/**
 * Interface describing an object that can be dragged from one drop target to
 * another.
 */
public interface DragSource {
    /**
     * Set the controller handling the drag
     */
    public void setDragController(DragController dragController);

    /**
     * This is called after onDrop has been called for the current DropTarget
     */
    public void onDropCompleted(DropTarget target, boolean success);

    /**
     * Get the 2d drag rect of this draggable object
     */
    public RectF getDragRect2DAt(float touchx, float touchy, RectF destRect2D);

    /**
     * A drag is to be started. Called before onDragStart on the target.
     * 
     * @param pickedNode
     * @param pickedInfo
     */
    void onDragMotionStarting(final Node pickedNode,
            final Object pickedInfo, final float touchX, final float touchY);
}
