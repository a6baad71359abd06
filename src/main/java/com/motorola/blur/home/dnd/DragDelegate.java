package com.motorola.blur.home.dnd;

/**
 * An interface to allow delegation of DnD responsibility outside the
 * DragController. This is unique to 3D as 3D Drag has 3 distinct and clearly
 * separated phases: initiate drag and pick ( happens on touch|click|longclick
 * ), starting the actual drag, and possibly delegating to something that knows
 * about 3D Nodes and applications, to get actual information required for this
 * (such as the Node picked, the BasicApp of that node, and such). It also
 * allows control and a channel for the areas to happen at the proper time
 */
public interface DragDelegate {
    /**
     * Callbacks around a delegated drag. onDragEnded says whether the drag was canceled.
     */
    static interface DragDelegateListener {
        public void onDragStarted();

        public void onDragEnded(boolean canceled);
    }

    /**
     * This should be called by those classes implementing
     * {@link DragDelegateListener} when it is ready for the actual Drag to
     * start.
     */
    public void doStartDrag(final DragSource source, final Object dragObject,
            final int event, final DragDelegateListener listener);

    /**
     * Ends a drag begun through doStartDrag. drop says whether it ends in a drop, and the listener
     * is handed over with it.
     */
    public void doEndDrag(boolean drop, final DragDelegateListener listener);
}
