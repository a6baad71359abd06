package com.motorola.blur.home.dnd;

/**
 * Interface to allow listening to what specific drag source is being used.
 */
public interface DragListener {
    /**
     * A drag has initiated against a DragSource
     * 
     * @param source
     * @param dragObj
     * @param event
     */
    public void onDragStart(DragSource source, Object dragObj, int event);

    /**
     * A drag has just ended
     */
    public void onDragEnd();
}
