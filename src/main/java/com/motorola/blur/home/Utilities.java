/*
 * Static helpers to convert dp to pixels, spot a small screen, draw any drawable into a square
 * icon-size bitmap, and pass wallpaper dimensions to WallpaperManager. The icon helper is the
 * shared path that IconCache and WorkspaceModel use to bring icons to one size.
 */
package com.motorola.blur.home;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

/**
 * Display and icon helpers.
 */
public final class Utilities {

	public static float getPixelsForDP(Context context, float dp) {
		// Example: 10 dp at density 1.5 gives 15 pixels.
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * True on a QVGA screen: 240 pixels or fewer on the short side.
	 */
	public static boolean isQVGA(Context context) {
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.min(metrics.widthPixels, metrics.heightPixels) <= 240;
	}

	/**
	 * Draws the drawable into a new bitmap of the launcher icon size.
	 */
	public static Bitmap createIconBitmap(Drawable icon, Context context) {
		// The square side is the platform's app icon size, truncated to whole pixels.
		final int size = (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
		int width = size;
		int height = size;
		final int w = icon.getIntrinsicWidth();
		final int h = icon.getIntrinsicHeight();
		if (w > 0 && h > 0) {
			// keep the aspect ratio inside the square
			if (w > h) {
				// Example: size 48, w 100 and h 50 give a height of 24 and a width of 48, so the
				// icon is drawn at left 0 and top 12.
				height = (int) (size * h / (float) w);
			} else if (h > w) {
				width = (int) (size * w / (float) h);
			}
		}
		// The bitmap is always size by size; a drawable with no intrinsic size is stretched over
		// the whole square.
		final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		final int left = (size - width) / 2;
		final int top = (size - height) / 2;
		icon.setBounds(left, top, left + width, top + height);
		icon.draw(canvas);
		// Detaches the canvas so it no longer refers to the returned bitmap.
		canvas.setBitmap(null);
		return bitmap;
	}

	public static void wpm_suggestDesiredDimensionsForWebtop(WallpaperManager wpm, int width,
			int height) {
		wpm.suggestDesiredDimensions(width, height);
	}
}
