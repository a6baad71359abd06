/*
 * Rectangle that also remembers the touch point where a drag began, so it can be moved by however
 * far the touch has travelled since then.
 */
package com.motorola.blur.home.dnd;

import android.graphics.RectF;

public class DragRect extends RectF {
    public float mOrigTouchX = 0.0f;
    public float mOrigTouchY = 0.0f;

    public DragRect() {
        super();
    }

    public DragRect(DragRect rect2d) {
        super(rect2d);
        mOrigTouchX = rect2d.mOrigTouchX;
        mOrigTouchY = rect2d.mOrigTouchY;
    }

    public void set(float origTouchX, float origTouchY, float left, float top,
            float right, float bottom) {
        mOrigTouchX = origTouchX;
        mOrigTouchY = origTouchY;
        super.set(left, top, right, bottom);
    }

    /**
     * The int touch coordinates are widened to float when stored.
     */
    public void set(int origTouchX, int origTouchY, RectF src) {
        mOrigTouchX = origTouchX;
        mOrigTouchY = origTouchY;
        super.set(src);
    }

    public void set(DragRect src) {
        super.set(src);
        mOrigTouchX = src.mOrigTouchX;
        mOrigTouchY = src.mOrigTouchY;
    }

    /**
     * Copies this rect into destRect2D and shifts it by the touch delta. With an origin of (10,20)
     * and a touch at (15,18), it moves 5 right and 2 up.
     */
    public RectF getRect2DAt(float touchX, float touchY, RectF destRect2D) {
        destRect2D.set(this);
        destRect2D.offset(calcTouchDeltaX(touchX), calcTouchDeltaY(touchY));
        return destRect2D;
    }

    float calcTouchDeltaX(float currTouchX) {
        return (currTouchX - mOrigTouchX);
    }

    float calcTouchDeltaY(float currTouchY) {
        return (currTouchY - mOrigTouchY);
    }
}
