package com.motorola.blur.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.blur.home.util.Logger;

public class ContactView {
	private static final String TAG = "ContactView";
	/**
	 * Created once and shared; refresh() drops it so the next ContactView reads the tile sizes
	 * again.
	 */
	private static ContactTile sContactTile;
	private static Bitmap sBackgroundImage;
	private static Bitmap sDefaultImage;
	
	private String mName = "";
	private Bitmap mPhotoBitmap;
	private Paint mPhotoPaint;

	private static final int PADDING = 0;

    public ContactView(Context context) {
        if (sContactTile == null) {
		    sContactTile = new ContactTile(context);
        }
		
		setName("Elmo");

	    mPhotoPaint = new Paint();
	    mPhotoPaint.setFilterBitmap(true);
    }
    
    public int getWidth() {
    	return sContactTile.getWidth();
    }
    
    public int getHeight() {
    	return sContactTile.getHeight();
    }

    /**
     * Both shared bitmaps are loaded together by initBitmaps, so the background check covers the
     * default image too. Callers must stop using bitmaps from these fields before this runs.
     */
    public static void refresh() {
    	sContactTile = null;
    	if (sBackgroundImage != null) {
        	sBackgroundImage.recycle();
        	sBackgroundImage = null;
        	sDefaultImage.recycle();
        	sDefaultImage = null;
    	}
    }
  
    public void cleanup() {
    	if (mPhotoBitmap != null) {
    		mPhotoBitmap.recycle();
    		mPhotoBitmap = null;
    	}    	
    }
    
    /**
     * Set the photo to show with the contact
     * @param bmp
     */
    public void setPhotoBitmap(Bitmap bmp) { mPhotoBitmap = bmp; }
    
    /**
     * Set the name of this contact
     * @param name
     */
    public void setName(String name) {
    	if (name != null) {
    		mName = name; 
    	}
    }
    
    private boolean isTransparent(Bitmap bm) {
    	// Only the top-left pixel is sampled; any alpha below full counts as transparent, which is
    	// how icons are told apart from photos.
    	return (bm.getPixel(0,0) & 0xFF000000) == 0xFF000000 ? false : true;
    }
    
    /**
     * Return a scaled version of the contact bitmap to fit the contact view
     * @param ctx
     * @param src
     * @param heightTrim
     */
    public Bitmap drawScaledContact(final Context ctx, final Bitmap src, final int heightTrim) {
		// Photo area is the tile minus both margins and the trim; e.g. tile 100x120, margins 10
		// and 10, trim 20 gives 80x80.
		final int bw = sContactTile.getWidth() - sContactTile.getMarginX()*2;
		final int bh = sContactTile.getHeight() - heightTrim - sContactTile.getMarginY()*2;
        final Bitmap bm = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
        final Canvas cv = new Canvas(bm);
        final int width = bm.getWidth()-PADDING*2;
        final int height = bm.getHeight()-PADDING*2;
	    final Rect dst = new Rect(PADDING, PADDING, width-PADDING, height-PADDING);
	    
	    // pull the source and destination aspect ratio to figure out 
	    // how to scale the bitmap to fill it as needed
		float xscale = (float)width / (float)src.getWidth();
		float yscale = (float)height / (float)src.getHeight();
		float dstaspect = ((float)width) / ((float) height);
		float maxaspect = ((float)src.getWidth()) / ((float)src.getHeight());
		
		// Picks the larger scale so the image covers the whole area and the excess is cropped;
		// e.g. 80x80 area and 200x100 source uses yscale 0.8.
		float scale = (dstaspect < maxaspect ? yscale : xscale);
		
		// A transparent image smaller than the area is drawn centred at natural size rather than
		// enlarged.
		if (isTransparent(src) && (scale > 1.0)) {
			// we will center the transparent bitmap
			int left = (width - src.getWidth())/2;
			int top = (height - src.getHeight())/2;
			
			cv.drawBitmap(src, left, top, null);
		} else {
			// alright, we will scale the bitmap to the fit

			int sw = (int)((float)src.getWidth()*scale);
			int sh = (int)((float)src.getHeight()*scale);
			int ieh;
			Rect src2;
			
			// now we need to decide how to trim off the extra
		    if (sw > width) {
		    	// Excess in source pixels, cropped evenly from both sides; e.g. sw 160, width 80,
		    	// scale 0.8 gives ieh 100 and source x 50..150.
		    	ieh = (int)((float)(sw-width)/scale);
		    	src2 = new Rect(ieh/2,0,src.getWidth()-ieh/2, src.getHeight());
		    } else {
		    	ieh = (int)((float)(sh-height)/scale);
		    	src2 = new Rect(0,ieh/2,src.getWidth(), src.getHeight()-ieh/2);
		    }
		    
			// now write out the scaled image
		    cv.drawBitmap(src, src2, dst, mPhotoPaint);
		}
			
		return bm;
    }
    
    /**
     * initBitmaps
     * @param ctx
     */
    private void initBitmaps(Context ctx) {
		if (sBackgroundImage == null) {
			sBackgroundImage = BitmapFactory.decodeResource(ctx.getResources(),R.drawable.contact_tile_background);
			sDefaultImage = BitmapFactory.decodeResource(ctx.getResources(),R.drawable.contact_tile_nocontactimage);
		}
    }
    
    /**
     * Render the view to a bitmap when done
     * @param ctx
     */
    public Bitmap drawToBitmap(final Context ctx) {
    	Bitmap bm;

    	// make sure we loaded the required images
    	initBitmaps(ctx);
    	
    	int resId;
    	    
    	// Choose which layout to render with based on whether we have a photo/icon
    	if (mPhotoBitmap != null) {
    		// The same transparency test later decides the background and the trim, so layout and
    		// drawing stay in step.
    		if (isTransparent(mPhotoBitmap)) {
    			resId = R.layout.contact_view_withicon;
    		} else {
    			resId = R.layout.contact_view_withphoto;
    		}
    	} else {
    		resId = R.layout.contact_view_nophoto;
    	}
		
		// create a view within which we will render
		LayoutInflater  inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(resId, null);
		
		// set the name
		TextView tv = (TextView)v.findViewById(R.id.contact_name);
		if (tv != null) {
			tv.setText(mName);
		}

    	boolean allocBitmap = false;
		Bitmap bmp;
    	
		if (mPhotoBitmap != null) {
    		int heightTrim = 0;
    		
    		if (isTransparent(mPhotoBitmap)) {
    			ImageView iv = (ImageView)v.findViewById(R.id.contact_tile_background);
    			// Transparent icons get the tile background behind them; the nameplate height is
    			// reserved only when the layout has a name view.
    			iv.setImageBitmap(sBackgroundImage);
    			
        		// if there is a nameplate, we need to trim to make space for it
        		if (tv != null) {
        			heightTrim = sContactTile.getNameplateHeight();
        		}
    		}

    		// draw the scaled contact
    		bmp = drawScaledContact(ctx, mPhotoBitmap, heightTrim);
    		allocBitmap = true;
		} else {
			bmp = sDefaultImage;
		}
		
		// now write out the scaled image
		ImageView iv = (ImageView)v.findViewById(R.id.contact_tile_image);
		iv.setImageBitmap(bmp);
		
		// make the final bitmap
        bm = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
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
        
        // Only the bitmap made here is recycled; sDefaultImage is shared and must stay alive. The
        // view has already drawn into bm, so nothing is lost.
        if (allocBitmap) {
            // free the scaled contact
            bmp.recycle();            	
        }
        
        Logger.d(TAG,
        		"drawToBitmap w="+bmp.getWidth()+" h="+bmp.getHeight()+" mw="+v.getMeasuredWidth()+" mh="+v.getMeasuredHeight());
        
        return bm;
    }
	
	public static class BitmapText {
		private float mFontSize;
		private TextPaint mTextPaint;
		private int mColor; 
		
		public BitmapText(float fontSize) {
			mFontSize = fontSize;
			mColor = 0xFFFFFFFF;
		}
		public BitmapText(float fontSize, int color) {
			mFontSize = fontSize;
			mColor = color;
		}
		
		public void setShadow(float radius, float dx, float dy, int shadowColor) {
			// Builds the paint first so the shadow is not lost on a null paint.
			this.getTextPaint();
			mTextPaint.setShadowLayer(radius, dx, dy, shadowColor);
		}
		
		private TextPaint getTextPaint() {
			if (mTextPaint == null) {
				// A null family name asks for the default typeface.
				final Typeface tf = Typeface.create((String) null, Typeface.NORMAL);
				final TextPaint textPaint = new TextPaint();
				textPaint.setColor(mColor);
				textPaint.setAntiAlias(true);
				textPaint.setTextAlign(Align.LEFT);
				textPaint.setTypeface(tf);
				textPaint.setTextSize(mFontSize);
				mTextPaint = textPaint;
			}
			return mTextPaint;
		}
		
		/**
		 * Draws the text into a bitmap just large enough to hold it
		 * @param text
		 */
		public Bitmap drawText(String text) {
			final TextPaint textPaint = getTextPaint();
			
			// determine how much space we need for the text
			final float fw = textPaint.measureText(text);
			final FontMetricsInt fm = textPaint.getFontMetricsInt();
			// fm.top is negative above the baseline and fm.bottom positive below it, so their
			// magnitudes add to the full line height.
			final int fh = Math.abs(fm.top) + Math.abs(fm.bottom);
			
			// create the bitmap to hold the text
			final Bitmap b = Bitmap.createBitmap((int)Math.ceil(fw), fh, Bitmap.Config.ARGB_8888);
			final Canvas cv = new Canvas(b);
			
			// Baseline at |top| keeps the tallest glyphs inside the bitmap.
			cv.drawText(text, 0, Math.abs(fm.top), textPaint);
	
			return b;
		}
	}
	
}
