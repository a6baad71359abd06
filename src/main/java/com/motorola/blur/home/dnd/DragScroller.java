/*
 * A drop target that can also page its content left or right during a drag and reports scrolling
 * to registered ScrollListeners.
 */
package com.motorola.blur.home.dnd;

public interface DragScroller extends DropTarget {
    public static interface ScrollListener {
        public void onScroll(DragScroller scroller, int touchX, int touchY);
    }

    public boolean canScrollLeft();

    public boolean canScrollRight();

    public void scrollLeft();

    public void scrollRight();

    public void addScrollListener(ScrollListener listener);
}
