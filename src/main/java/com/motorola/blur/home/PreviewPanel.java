/*
 * Animates one screen thumbnail between a large start rectangle and a small destination rectangle
 * and paints it on a Canvas. Callers set the destination with setdistPosition before
 * setstartPosition, which derives the per-edge deltas from both. Each interpolate call moves the
 * shared x, y, w, h fields by a percentage and, with fast animation on, fades the paint alphas.
 * draw then paints background, border and bitmap into that rectangle and stores it in mDest, which
 * getDirtyRect and contains read.
 */
package com.motorola.blur.home;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class PreviewPanel {
    Rect mDest;

    private Drawable mBackground;

    private int mScreenId;

    private boolean mIsCurrentScreen;

    private float mBigX;

    private float mBigY;

    private float mBigWidth;

    private float mBigHeight;

    private float mSmallX;

    private float mSmallY;

    private float mSmallWidth;

    private float mSmallHeight;

    private float mDeltaX;

    private float mDeltaY;

    private float mDeltaW;

    private float mDeltaH;

    private float x;

    private float y;

    private float w;

    private float h;

    private boolean mFastAnimation;

    private float mScaleRateH;

    private float mScaleRateW;

    private float mInverseW;

    private float mInverseH;

    RectF mBackGround;

    Bitmap mDrawable;

    final int FINALALPHA = 255;

    Paint mPaint = new Paint();

    private int mPadding = 5;

    private boolean mIsSmall = false;

    private boolean mIsLarge = false;

    private boolean mIsAnim = false;

    private boolean mExposing = false;

    private Paint mRectanglePaint = new Paint();

    private Rect mRect = new Rect();

    private static final String TAG = "PreviewPanel";
    
    public PreviewPanel(int sId, boolean isCurrentScreen) {
        mScreenId = sId;
        mIsCurrentScreen = isCurrentScreen;
        mPaint.setDither(false);
    }

    public void setFastAnimation(boolean fastAnim) {
        mFastAnimation = fastAnim;
    }

    /**
     * The current screen gets the selected color and stroke width; every other screen gets the
     * curr values. The border is drawn as an outline.
     */
    public void setBorderParams(int currWidth, int selectedWidth, int currColor, int selectedColor) {
        mRectanglePaint.setAlpha(FINALALPHA);
        if (mIsCurrentScreen) {
            mRectanglePaint.setColor(selectedColor);
            mRectanglePaint.setStrokeWidth(selectedWidth);
        } else {
            mRectanglePaint.setColor(currColor);
            mRectanglePaint.setStrokeWidth(currWidth);
        }

        mRectanglePaint.setStyle(Paint.Style.STROKE);
    }

    public void setBackground(Drawable background) {
        mBackground = background;
    }

    /**
     * The deltas use whatever small rectangle is stored at this moment, so setdistPosition has to
     * run first or the deltas are measured from zero.
     */
    public void setstartPosition(float x, float y, float w, float h) {
        mBigX = x;
        mBigY = y;
        mBigWidth = w;
        mBigHeight = h;
        mBackGround = new RectF(0, 0, w, h);
        mRect = new Rect(0, 0, (int) w, (int) h);
        mDeltaX = mBigX - mSmallX;
        mDeltaY = mBigY - mSmallY;
        mDeltaW = mBigWidth - mSmallWidth;
        mDeltaH = mBigHeight - mSmallHeight;

        mInverseW = 1f / mBigWidth;
        mInverseH = 1f / mBigHeight;
    }

    public void setdistPosition(float x, float y, float w, float h) {
        mSmallX = x;
        mSmallY = y;
        mSmallWidth = w;
        mSmallHeight = h;
    }

    /**
     * percentage runs from 0 to 1 along the path, and any value above 1 snaps to the end
     * rectangle. For example, with mBigX 0 and mSmallX 100, mDeltaX is -100, so shrinking at 0.5
     * gives x = 0 - (-100 * 0.5) = 50.
     */
    public void interpolate(boolean isPreview, int direction, float percentage, boolean isAnim) {
        mIsAnim = isAnim;
        mIsLarge = false;
        // Once the shrink has finished and no animation runs, the panel stays at the small
        // rectangle with full alpha and skips interpolation.
        if (mIsSmall && !isAnim) {
            if (mFastAnimation) {
                mPaint.setAlpha(FINALALPHA);
                mRectanglePaint.setAlpha(FINALALPHA);
                mBackground.setAlpha(FINALALPHA);
            }
            drawSmallPanel();
        } else {
            float alpha = 0;
            if (isPreview) {
                if (percentage <= 1.0f) {
                    x = mBigX - mDeltaX * percentage;
                    y = mBigY - mDeltaY * percentage;
                    w = mBigWidth - mDeltaW * percentage;
                    h = mBigHeight - mDeltaH * percentage;
                } else {
                    // mIsSmall keeps the panel pinned small on later calls until a grow call
                    // clears it.
                    mIsSmall = true;
                    drawSmallPanel();
                }
                // Alpha grows with the shrink, so 0.4 gives 255 * 0.4 = 102, and anything past 1
                // gives 255.
                alpha = (percentage > 1) ? FINALALPHA : FINALALPHA * percentage;

                if (mFastAnimation) {
                    mPaint.setAlpha((int) alpha);
                    mRectanglePaint.setAlpha((int) alpha);
                    mBackground.setAlpha((int) alpha);
                }
            } else {
                mIsSmall = false;
                if (percentage <= 1.0f) {
                    x = mSmallX + mDeltaX * percentage;
                    y = mSmallY + mDeltaY * percentage;
                    w = mSmallWidth + mDeltaW * percentage;
                    h = mSmallHeight + mDeltaH * percentage;
                } else {
                   // Past the end the panel snaps to the big rectangle, and mIsLarge then hides
                   // the background and border in the clipped draw path.
                   drawLargePanel();
                }

                // Alpha falls as the panel grows, so 0.25 gives 255 * 0.75 = 191.25, which is cast
                // to 191. From 1 onward it is 0.
                alpha = (percentage < 1.f) ? FINALALPHA * (1 - percentage) : 0;

                if (mFastAnimation) {
                    mPaint.setAlpha((int) alpha);
                    mRectanglePaint.setAlpha((int) alpha);
                    mBackground.setAlpha((int) alpha);
                }
            }
        }
    }
    
    private void drawLargePanel() {
        x = mBigX;
        y = mBigY;
        w = mBigWidth;
        h = mBigHeight;
        mIsLarge = true;
    }

    private void drawSmallPanel() {       
        x = mSmallX;
        y = mSmallY;
        w = mSmallWidth;
        h = mSmallHeight;
    }

    public void draw(Canvas canvas) {
        if (mFastAnimation) {
            // w and h are passed as the right and bottom edges of the Rect, not as a width and
            // height.
            mDest = new Rect((int) x, (int) y, (int) w, (int) h);

            mBackground.setBounds(mDest);
            mBackground.draw(canvas);

            mRect.set(mDest);
            canvas.drawRect(mRect, mRectanglePaint);

            // The bitmap is inset by mPadding on every side, so the border stays visible around
            // it.
            canvas.drawBitmap(mDrawable, null, new Rect((int) x + mPadding, (int) y + mPadding,
                    (int) w - mPadding, (int) h - mPadding), mPaint);
        } else {
            canvas.save();
            mDest = new Rect((int) x, (int) y, (int) w, (int) h);

            // Background and border are drawn only while the panel rests and is not large. The
            // bitmap is clipped to mDest and drawn without a paint.
            if (!mIsAnim && !mIsLarge) {
                mBackground.setBounds(mDest);
                mBackground.draw(canvas);

                mRect.set(mDest);
                canvas.drawRect(mRect, mRectanglePaint);
            }
            canvas.clipRect(mDest);
            canvas.drawBitmap(mDrawable, null, new Rect((int) x + mPadding, (int) y + mPadding,
                    (int) w - mPadding, (int) h - mPadding), null);

            canvas.restore();
        }
    }

    public Rect getDirtyRect() {
        // This returns null while the panel rests small without animating, and otherwise the
        // rectangle from the last draw.
        return (mIsSmall && !mIsAnim) ? null : mDest;
    }

    public boolean contains(float x, float y) {
        // mDest is assigned only in draw, so at least one draw must run before this is called.
        return mDest.contains((int) x, (int) y);
    }

    public int getScreenId() {
        return mScreenId;
    }

}
