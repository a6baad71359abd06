/*
 * Wraps one bitmap as a Drawable whose intrinsic size is the bitmap's own, stretched over whatever
 * bounds the view sets. A null bitmap draws nothing and reports a size of 0 by 0, and alpha and
 * color filters are ignored.
 */
package com.motorola.blur.home;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap into its bounds, with no scaling state of its own.
 */
public class FastBitmapDrawable extends Drawable {
	private Bitmap mBitmap;

	public FastBitmapDrawable(Bitmap b) {
		mBitmap = b;
	}

	@Override
	public void draw(Canvas canvas) {
		if (mBitmap != null) {
			// A null source rect takes the whole bitmap and scales it into the bounds, so the
			// bounds alone decide the drawn size.
			canvas.drawBitmap(mBitmap, null, getBounds(), null);
		}
	}

	@Override
	public int getOpacity() {
		// Always translucent, whatever the bitmap holds, so views never treat the area under it as
		// covered.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getIntrinsicWidth() {
		return mBitmap != null ? mBitmap.getWidth() : 0;
	}

	@Override
	public int getIntrinsicHeight() {
		return mBitmap != null ? mBitmap.getHeight() : 0;
	}
}
