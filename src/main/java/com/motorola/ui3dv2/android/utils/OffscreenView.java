package com.motorola.ui3dv2.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * A view that render it's content to a Bitmap.
 *
 */
public class OffscreenView extends FrameLayout {
    private static final boolean LOCAL_LOGD = false;

    /**
     * Log cat identifier
     */
    private static final String TAG = "OffscreenView";

    /**
     * Receivers of view rendered
     */
    private ArrayList<ViewRenderListener> mViewRenderListener = new ArrayList<ViewRenderListener>();

    /**
     * Reused for every draw and pointed at the image's bitmap each time, so children render into
     * the image, not onto the screen.
     */
    private Canvas mCanvas = new Canvas();

    private final Paint mBackgroundPaint;

    private final Rect mClipRect = new Rect();

    // Flag indicating if this view needs to be re-rendered
    private boolean mIsInvalidated = false;

    private ImageUpdateAbstract mImageUpdate;

    private final Handler mHandler;

    private boolean mClipRectUsed;
    private Bitmap mBm;

    public OffscreenView(Context context, ImageUpdateAbstract imageUpdate) {
        super(context);
        mImageUpdate = imageUpdate;
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(Color.TRANSPARENT);
        // CLEAR mode erases pixels to transparent, so the clip area is wiped rather than painted
        // over.
        mBackgroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mHandler = new Handler();
    }

    /**
     * Destroy this view and also destroy ImageUpdate's bitmaps.
     */
    public void destroy() {
        mViewRenderListener.clear();
        // Teardown is posted to this view's handler and runs after pending messages; listeners are
        // cleared at once so no further notifications go out.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mImageUpdate != null) {
                    mImageUpdate.destroy();
                }

                mImageUpdate = null;
                mCanvas = null;
                mViewRenderListener = null;

                removeAllViews();
                ViewGroup parent = (ViewGroup) getParent();
                if (parent != null) {
                    parent.removeView(OffscreenView.this);
                }
            }
        });
    }

    /* (non-Javadoc)
     * @see android.view.View#dispatchDraw(android.graphics.Canvas)
     */
    @Override
    public void dispatchDraw(Canvas canvas) {


        // Nothing is drawn to the screen canvas; children are rendered into the image, and only
        // after an invalidate.
        if ((mImageUpdate == null) || (!mIsInvalidated)) {
            return;
        }

        // use the clip bounds of the given canvas if available
        if (canvas.getClipBounds(mClipRect)) {
            mClipRectUsed = true;
        } else {
            mClipRectUsed = false;
        }

        // deactivate while in OpenGL code (would crash the app if the Bitmap is used)
        mImageUpdate.getDrawLock();

        // Called under the draw lock; it may enlarge mClipRect to the whole view and, in zero-copy
        // mode, locks the image bitmap.
        if (mImageUpdate.isOkToDraw(mClipRect)) {

            // right before drawing, set invalidate to false as fast as possible
            mIsInvalidated = false;

            mBm = mImageUpdate.getBitmap();
            // setBitmap resets the canvas's clip and save stack, so both are set up after it.
            mCanvas.setBitmap(mBm);

            // mark the state of the canvas so that we can safely restart it
            mCanvas.save();

            if (mClipRectUsed) {
                // The canvas was just reset, so only the dirty rect is redrawn.
                mCanvas.clipRect(mClipRect);
            }

            // Clear the clipped area before painting.
            mCanvas.drawRect(mClipRect, mBackgroundPaint);
            super.dispatchDraw(mCanvas);
            // Listeners get null as the rect when getClipBounds returned false.
            notifyViewRenderListener(mBm, mClipRectUsed ? mClipRect : null);

            // return to the original state so that skia is rendered safely
            mCanvas.restore();
        }

        // The lock is held only while the image bitmap is in use.
        mImageUpdate.releaseDrawLock();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onSizeChanged(int, int, int, int)
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        notifyViewRendererSizeChangedListener(w, h);
    }

    @Override
    public void getHitRect(Rect outRect) {
        super.getHitRect(outRect);
    }

    /**
     * Returning false means touches never reach the children.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Touch events are not dispatched to the 2D children
        return false;

    }

    /**
     * Adds a listener when this view in rendered
     * @param listener listener to add
     */
    public void addViewRenderListener(ViewRenderListener listener) {
        mViewRenderListener.add(listener);
    }

    /**
     * Removes a listener from view is rendered
     * @param listener listener to remove
     */
    public void removeViewRenderListener(ViewRenderListener listener) {
        mViewRenderListener.remove(listener);
    }

    /**
     * Notify any {@link ViewRenderListener} that this view was rendered
     * @param bitmap the rendered bitmap
     * @param clipRect the clip rect of this rendering
     */
    private void notifyViewRenderListener(Bitmap bitmap, Rect clipRect) {
        for (int i = 0, length = mViewRenderListener.size(); i < length; i++) {
            mViewRenderListener.get(i).viewRendered(this, bitmap, clipRect);
        }
    }

    /**
     * Notify any {@link ViewRenderListener} that this view was resized
     * @param viewWidth new view width
     * @param viewHeight new view height
     */
    private void notifyViewRendererSizeChangedListener(int viewWidth, int viewHeight) {
        for (int i = 0, length = mViewRenderListener.size(); i < length; i++) {
            mViewRenderListener.get(i).viewResized(this, viewWidth, viewHeight);
        }
    }

    @Override
    public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
        // Any child invalidation marks this view so the next dispatchDraw renders it again.
        mIsInvalidated = true;
        return super.invalidateChildInParent(location, dirty);
    }

    @Override
    public void invalidate() {
        mIsInvalidated = true;
        super.invalidate();
    }

    /**
     * Schedules to update view geometry by calling {@link ImageUpdateAbstract}
     */
    public void updateGeometry() {
        Log.i("WDVS", "Scheduling to update geometry");

        Log.i("WDVS",
                String.format("resize helper will be called with " + "(%d,%d)", getWidth(), getHeight()));

        // Passes the full 0..1 texture range, unlike createImage, which may pass a sub-range.
        mImageUpdate.applySetSize(getWidth(), getHeight(), 0, 0, 1.0f, 1.0f);
    }
}
