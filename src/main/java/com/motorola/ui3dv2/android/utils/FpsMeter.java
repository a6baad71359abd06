/*
 * Keeps a 64x16 ARGB bitmap matching the quad's size and paints a black background with white "FPS
 * : " text onto it; the constructor sets up the quad size, bitmap, canvas and both paints, and
 * setText repaints through the same canvas.
 */
package com.motorola.ui3dv2.android.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.motorola.ui3dv2.utils.QuadShape;

/**
 *
 * A quad that displays an fps text
 *
 */
public class FpsMeter extends QuadShape {

    private static final boolean LOCAL_LOGD = false;

    /**
     * Log cat identifier
     */
    private static final String TAG = "FpsMeter";

    // The image to draw fps text onto
    private Bitmap mBitmap;

    /**
     * Bound to mBitmap in the constructor, so every draw call writes straight into that bitmap.
     */
    private Canvas mCanvas;

    private Paint mTextPaint;
    private Paint mBackgroundPaint;


    /**
     * Constructor
     *
     */
    public FpsMeter() {
    	setSize(64, 16, 0, 0, 1.0f, 1.0f);
        setName(TAG);

        mBitmap = Bitmap.createBitmap(64, 16, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        mTextPaint = new Paint();
        mTextPaint.setTextSize(12.f);
        mTextPaint.setColor(Color.WHITE);
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(Color.BLACK);
        mCanvas.drawRect(0, 0, 64, 16, mBackgroundPaint);
        // Baseline y = 12 keeps 12-point text inside the 16-pixel height.
        mCanvas.drawText("FPS : xxx", 0, 12, mTextPaint);
        throw new RuntimeException("Not Implemented");
    }

    public void setText(String text) {
    	// Filling the whole 64x16 area first erases the previous reading, since the new text is
    	// drawn over the same bitmap.
    	mCanvas.drawRect(0, 0, 64, 16, mBackgroundPaint);
    	mCanvas.drawText("FPS : " + text, 0, 12, mTextPaint);
    }
}
