package com.motorola.blur.home.dnd;

import android.graphics.Rect;

import com.motorola.ui3dv2.Node;

/**
 * Interface describing an object that is able to accept a DragSource's dragged
 * object.
 */
public interface DropTarget {
    /**
     * Gets the rect of the target
     * 
     * @param r
     */
    void getHitRect(Rect r);

    /**
     * Determines whether the target can be scrolled. Meant as something to
     * quiet scrollers
     */
    boolean allowScroll();

    /**
     * Performs test for whether the given screen coordinates hit this target.
     */
    public boolean hitTest(DragController controller, int touchx, int touchy);

    /**
     * Delegates to a different object
     * 
     * @param touchx
     * @param touchy
     * @return
     */
    public DropTarget delegate(int touchx, int touchy);

    /**
     * Determines whether the given DragSource can be dropped on this target
     * at the given touch coordinates.
     */
    boolean acceptDrop(DragSource source, int touchx, int touchy,
            Node relativeNode, Object info);

    /**
     * Estimates where the dragged item will land if dropped at the given
     * touch coordinates.
     */
    Rect estimateDropLocation(DragSource source, int touchx, int touchy,
            Node relativeTranslation, Object info, Rect resultRect);

    /**
     * Indicates that a drag item has been dropped over this Target.
     * 
     * @return a result code for the drop
     */
    int onDrop(DragSource source, Node relativeNode, Object info);

    /**
     * Chance for a target to prepare for a drag starting that actually involves
     * it.
     */
    void onDragEnter(DragSource source, int touchx, int touchy,
            Node relativeNode, Object info);

    /**
     * A drag operation is in progress over this Target. This may be called
     * multiple times as the object is dragged over this target.
     */
    void onDragOver(DragSource source, int touchx, int touchy,
            Node relativeNode, Object info);

    /**
     * This method cancels prior onDragOver(), regardless of its state. This
     * leaves us free to cancel anything we're in the middle of doing.
     */
    void onDragExit(DragSource source, Node relativeNode, Object info,
            boolean drop);
}
