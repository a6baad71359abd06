/*
 * Draws a single row of page-indicator dots, one ImageView per screen column, and highlights the
 * dot for the current screen. setupDots must run first: it creates the children and reads the dot
 * size and margins that onMeasure and onLayout use to size the view exactly and place each dot.
 * show marks the current dot and makes the view visible. fade starts the fade-out animation unless
 * suppressed, and onAnimationEnd hides the view once it finishes.
 */
package com.motorola.blur.home.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.motorola.blur.home.R;

/***
 * Simple view that displays nav dots corresponding to the current page.
 */
public class FacetNavView extends ViewGroup {
    /**
     * Set as the ImageView image on top of the dot_center background to mark the current page.
     */
    private Drawable dot_sel;
    
    private static final int sScreenRows = 1;
    
    // Number of screen columns
    private int mScreenCols;
    /**
     * Index of the dot to highlight; a value outside 0..mScreenCols-1 leaves every dot unselected
     * in show.
     */
    private int mCurrentScreen;
    
    private int mDotWidth;
    private int mDotHeight;
    private int mDotPad;
    private int mHMargin;
    private int mVMargin;
    
    /* Animates the view fading out. */
    Animation mAnimation;
    
    /* When set, fade() does not start the fade-out animation. */
    boolean mSuppressFade;

    public FacetNavView(Context context) {
        this(context, null);
    }
    
    public FacetNavView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FacetNavView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * All dots take the size of the center drawable; the selected drawable is applied only later,
     * in show.
     */
    public void setupDots(Context context, int screenCols) {
        mScreenCols = screenCols;
        
        Resources res = context.getResources();
        dot_sel = res.getDrawable(R.drawable.nav_dot_sel);
        Drawable dot_center = res.getDrawable(R.drawable.nav_dot_center);
        
        mDotWidth = dot_center.getIntrinsicWidth();
        mDotHeight = dot_center.getIntrinsicHeight();
        mHMargin = res.getDimensionPixelSize(R.dimen.screen_nav_hmargin);
        mVMargin = res.getDimensionPixelSize(R.dimen.screen_nav_vmargin);
        mDotPad = res.getDimensionPixelSize(R.dimen.screen_nav_dot_pad);
        // With one row, tot equals the column count, so five columns give five dots.
        int tot = sScreenRows * mScreenCols;
        for (int i=0; i < tot; i++) {
            ImageView imgView = new ImageView(context);
            imgView.setBackgroundDrawable(dot_center);
            this.addView(imgView, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
        }
        
        // The animation is loaded once here and reused by every fade call.
        mAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out_facet_nav);
        setAnimation(mAnimation);
    }
    
    public void setCurrentScreen(int screen) {
        mCurrentScreen = screen;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int numRows = sScreenRows;
        final int numCols = mScreenCols;
        final int numPadV = numRows - 1;
        final int numPadH = numCols - 1;
        
        // Width is the dots plus the gaps between them plus both margins. For example, 5 dots of
        // 10px with 4px padding and 6px margins give 50+16+12=78px. Height is worked out the same
        // way, with no gaps because there is one row.
        final int hIntrinsic = (mDotWidth * numCols) + (numPadH * mDotPad) + (mHMargin * 2);
        final int vIntrinsic = (mDotHeight * numRows) + (numPadV * mDotPad) + (mVMargin * 2);
        
        int w = hIntrinsic;
        int h = vIntrinsic;
        
        // Passing EXACTLY specs forces the view to its intrinsic size, whatever the parent
        // offered.
        super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int numRows = sScreenRows;
        int numCols = mScreenCols;
        
        int xBase = mHMargin;
        int yBase = mVMargin;
        
        // Each dot sits one dot width plus one padding after the previous one. With 10px dots, 4px
        // padding and a 6px margin, the third dot's left edge is 6+2*14=34.
        final int xInc = mDotWidth  + mDotPad;
        final int yInc = mDotHeight + mDotPad;
        
        int index = 0;
        int x, y;
        
        y = yBase;
        
        for (int row = 0; row < numRows; row++) {
            x = xBase;
            for (int col = 0; col < numCols; col++) {
                // Relies on setupDots having added at least rows*cols children; past the child
                // count getChildAt returns null.
                View child = getChildAt(index);

                child.layout(x, y, x + mDotWidth, y + mDotHeight);
                index++;
                x += xInc;
            }
            y += yInc;
        }
    }
    
    public void show() {
        int pageShown = mCurrentScreen;
        
        final int rowMin = 0;
        final int rowMax = 0;
        final int colMin = 0;
        final int colMax = mScreenCols - 1;
        
        final int numRows = sScreenRows;
        final int numCols = mScreenCols;
        
        int index = 0;
        for (int row = 0; row < numRows; row++) {
            for (int col = 0; col < numCols; col++) {
                boolean visible;
                // With rowMax 0 and colMax mScreenCols-1, every dot in the single row falls in
                // range and is shown.
                visible = (row >= rowMin && row <= rowMax) &&
                          (col >= colMin && col <= colMax);

                ImageView child = (ImageView) getChildAt(index);
                child.setVisibility((visible) ? View.VISIBLE : View.GONE);
                // Clearing the image on the other dots removes the highlight left from the
                // previous page, leaving only the background dot.
                child.setImageDrawable((index == pageShown) ? dot_sel : null);
                index++;
            }
        }
        
        setVisibility(View.VISIBLE);
        // Cancels any running fade so the view does not vanish right after being shown.
        clearAnimation();
        ((View) getParent()).invalidate();
    }
    
    public void fade() {
        if (!mSuppressFade) {
            // When this animation ends, onAnimationEnd hides the view.
            startAnimation(mAnimation);
            ((View) getParent()).invalidate();
        }
    }
    
    public void setSuppressFade(boolean suppress) {
        mSuppressFade = suppress;
    }
    
    @Override
    protected void onAnimationEnd() {
        // Keeps the view hidden once the fade-out has finished.
        setVisibility(View.INVISIBLE);
        ((View) getParent()).invalidate();
    }
}
