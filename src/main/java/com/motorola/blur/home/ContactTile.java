package com.motorola.blur.home;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;

import com.motorola.blur.home.util.Logger;

/**
 * ContactTile is a class which stores some of the computed bitmap dimensions
 * that we need for each contact view.
 */
public class ContactTile {
	static final String TAG = "ContactTile";
	
	/**
	 * Shared by every instance; each constructor overwrites them all, so the last context used
	 * wins.
	 */
	static Context sContext;
	static int sOrientation;
	static int sWidth;
	static int sHeight;
	static int sMarginX;
	static int sMarginY;
	static int sNameplateHeight;

	public ContactTile(Context context) {
		sContext = context;
		sOrientation = sContext.getResources().getConfiguration().orientation;

		// read the bitmap size
		Options options = new Options();
		// Only the size is decoded, no pixels are allocated; outWidth and outHeight carry the
		// result.
		options.inJustDecodeBounds = true;
	    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPurgeable = true;

		Resources res = context.getResources();
		BitmapFactory.decodeResource(res, R.drawable.contact_tile, options);

		sWidth = options.outWidth;
		sHeight = options.outHeight;
		
		// margin
        options = new Options();
        options.inJustDecodeBounds = true;
         options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPurgeable = true;

        BitmapFactory.decodeResource(res, R.drawable.contact_tile_addfavorite, options);
	
        // Centres the add-favorite image in the tile; e.g. tile 100 wide and image 80 wide gives
        // 10 on each side.
        sMarginX = (sWidth - options.outWidth) / 2;
        sMarginY = (sHeight - options.outHeight) / 2;
		
        // name plate height
        options = new Options();
        options.inJustDecodeBounds = true;
         options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPurgeable = true;

        BitmapFactory.decodeResource(res, R.drawable.contact_tile_textname, options);

        sNameplateHeight = options.outHeight;
        
        Logger.d(TAG, "w="+sWidth+" h="+sHeight+" mx="+sMarginX+" my="+sMarginY);
	}
	
	public int getWidth() {
		return sWidth;
	}
	public int getHeight() {
		return sHeight;
	}

	public int getMarginX() {
		return sMarginX;
	}
	public int getMarginY() {
		return sMarginY;
	}

	public int getNameplateHeight() {
		return sNameplateHeight;
	}
	
	public int getOrientation() {
		return sOrientation;
	}
	
	/**
	 * Inflates the given layout and renders it into a tile sized bitmap.
	 */
	public Bitmap drawToBitmap(int layout) {
		// create a view within which we will render
		LayoutInflater  inflater = (LayoutInflater) sContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(layout, null);

        Bitmap bm = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(bm);
        
		// force the rest of the measurement logic here and now
        int measuredWidth = MeasureSpec.makeMeasureSpec(bm.getWidth(),
                MeasureSpec.EXACTLY);

        int measuredHeight = MeasureSpec.makeMeasureSpec(bm.getHeight(),
                MeasureSpec.EXACTLY);
        
        v.measure(measuredWidth, measuredHeight);                
        v.layout(0,0, v.getMeasuredWidth(), v.getMeasuredHeight());
        
        // draw the view into the bitmap
        v.draw(cv);
        
        Logger.d(TAG,
        		"drawToBitmap w="+bm.getWidth()+" h="+bm.getHeight());
		return bm;
	}
}
