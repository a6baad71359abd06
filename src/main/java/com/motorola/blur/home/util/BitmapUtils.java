/*
 * Renders a view into a new ARGB_8888 bitmap sized by its layout params, and gives back null
 * instead of throwing when the bitmap cannot be created.
 */
package com.motorola.blur.home.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class BitmapUtils {
    static final String TAG = "BitmapUtils";

    public static Bitmap createViewBitmap(View v) {
        Bitmap bm = null;
        try {
            bm = Bitmap.createBitmap(v.getLayoutParams().width, v.getLayoutParams().height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            // Lays the view out at the origin with the bitmap's own size, so that draw paints its
            // content into the bitmap's bounds.
            v.layout(0, 0, v.getLayoutParams().width, v.getLayoutParams().height);
            v.draw(canvas);
        } catch (OutOfMemoryError e) {
            Logger.d(TAG, "OOM not enough memory to create bitmap with size:", v.getLayoutParams().width, ",", 
                    v.getLayoutParams().height);
        } catch (IllegalArgumentException e) {
            Logger.d(TAG, "createBitmap wxh error:", v.getLayoutParams().width, ",", v.getLayoutParams().height);
        }
        // Null after either catch, for example when memory runs out, or when createBitmap rejects
        // a width or height of zero or below, such as MATCH_PARENT (-1).
        return bm;
    }
}
