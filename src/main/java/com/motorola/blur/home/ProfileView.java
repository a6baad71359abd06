/*
 * Draws the panel-preview overlay and animates it between full screen and a grid. The overlay
 * holds PreviewPanel thumbnails, a profile-name label and, optionally, a facet navigation view.
 * init must run first to size mPanels. setPreviewPanel then fills the slots by screen id, and
 * onLayout works out each panel's grid (destination) and start rectangles from styled attributes.
 * expose and hide go through startAnim, which stamps the start time and invalidates. onDraw turns
 * the elapsed time into a fraction, has each panel interpolate and draw, and keeps invalidating
 * until the fraction passes 1. It then clears the exposing or hiding flag and notifies the
 * Callback. Keys and touches are swallowed while animating.
 */
package com.motorola.blur.home;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.motorola.blur.home.util.FacetNavView;
import com.motorola.blur.home.util.FeatureSet;

/**
 * ProfileView is responsible for animating and displaying the panel previews
 * and handling panel interaction using touch events.
 */
public class ProfileView extends ViewGroup {
	
	private static final String TAG = "ProfileView";
	
	/**
	 * Called from onDraw on the frame where an expose or hide animation ends.
	 */
	public interface Callback {
		public void onPreviewExposeAnimationEnd();
		public void onPreviewHideAnimationEnd();
	}

    /**
     * Index of the panel that fills the screen. In slow mode, start rectangles are offset relative
     * to it.
     */
    int mCurrScrn;
    private int mPanelNum;
    private PreviewPanel mPanels[];
    /**
     * PanelPreview styled attributes, read by index for spacing, strokes and preview size. Only
     * the two-argument constructor assigns them.
     */
    private TypedArray mAttributesArray;
    private FacetNavView mFacetNavView;
    Runnable mOnShowRunnable;
    private Callback mCallback;
    private int frameRate = 0;
    /**
     * Start time of the current animation, in milliseconds; onDraw measures progress from it.
     */
    long time;
    private int mAnimDuration = 250;
    /**
     * expose and hide set this around startAnim, which reads it to choose between exposing and
     * hiding.
     */
    boolean isExposed = false;
    boolean isExposing = false;
    boolean isHiding = false;
    boolean isAnim = false;
    int mScreenId = -1;
    private boolean firstExposeFrame = false;
    private String mProfileName = "";
    private TextView mLabel;
    private Paint fpsPaint = new Paint();
    private int framesCount;
    private long mEndTime;
    private int mColor;
    private HomeActivity mHomeActivity;
    private boolean mDrawFPS;
    private boolean mFastAnimation;
    private boolean mProfileSwitcherEnabled;

    @Override
    protected void onFinishInflate() {
    	super.onFinishInflate();
    	mLabel = (TextView)findViewById(R.id.panel_previews_label);
    	if (mProfileSwitcherEnabled) {
            mFacetNavView = (FacetNavView) findViewById(R.id.facet_nav_view);
        }
    }
    
    public ProfileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mColor = context.getResources().getColor(R.color.panel_preview_background);
        mDrawFPS = FeatureSet.isFeatureEnabled(context, "ftr_fps_in_panel_previews", false);
        mFastAnimation = FeatureSet.isFeatureEnabled(context, "ftr_fast_anim_in_panel_previews", true);
        mProfileSwitcherEnabled = FeatureSet.isFeatureEnabled(context, "ftr_profiles_in_panel_previews", false);
        // Slow mode runs the animation for 400 ms instead of 250.
        if (!mFastAnimation) {
            mAnimDuration = 400;
        }
    }

    public ProfileView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        mAttributesArray = context.obtainStyledAttributes(attrs,
                R.styleable.PanelPreview);
        // A ViewGroup skips onDraw by default; without this call, no panels would be drawn.
        this.setWillNotDraw(false);
    }
    
    /**
     * Must run before setPreviewPanel and layout, since it sizes mPanels. mHomeActivity is
     * assigned before setOpaque, which uses it. The window is made opaque only when there is no
     * live wallpaper.
     */
    public void init(HomeActivity homeActivity, int panelNum, int currentScreen,
            int profile, boolean isLiveWp) {
        mPanelNum = panelNum;
        mPanels = new PreviewPanel[mPanelNum];
        mCurrScrn = currentScreen;
        setProfileName(homeActivity, profile);
        mHomeActivity = homeActivity;
        setOpaque(!isLiveWp);
    }

    public int getAnimationDuration() {
        return mAnimDuration;
    }

    /**
     * Panels are stored by their own screen id; ids outside 0..panelNum-1 are dropped.
     */
    public void setPreviewPanel(PreviewPanel pp) {
        int idx = pp.getScreenId();
        if (idx >= 0 && idx < mPanels.length) {
            mPanels[idx] = pp;
            pp.setFastAnimation(mFastAnimation);
        }
    }

    public void setAnimEndCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// XXX: maybe we should not call this each time
    	mLabel.setText(mProfileName);
    	// Gives the label an exact width spec equal to the available width, and an unspecified
    	// height spec.
    	mLabel.measure(MeasureSpec.getSize(widthMeasureSpec) | MeasureSpec.EXACTLY, 0);
    	if (mFacetNavView != null) {
    	    mFacetNavView.measure(MeasureSpec.getSize(widthMeasureSpec) | MeasureSpec.EXACTLY, 0);
    	}
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        // Runs only when the bounds change and there are panels to place.
        if (changed && mPanelNum != 0) {
            int width = right - left;
            int height = bottom - top;
            // Attribute indexes 0 to 6 hold the stroke colours and widths, the spacings and the
            // label offset, as the variable names show.
            int labelOffset = (int) mAttributesArray.getDimension(6,0);
            int horizontalSpacing = (int) mAttributesArray
                    .getDimension(5, 0);
            int verticalSpacing = (int) mAttributesArray
                    .getDimension(4, 0);
            int strokeWidehtNormalState = (int) mAttributesArray
                    .getDimension(1, 0);

            int panelWidth = getPreviewWidth();
            int panelHeight = getPreviewHeight();

            int strokeWidthSelectedState = (int) mAttributesArray
                    .getDimension(3, 0);
            int strokeColorNormalState = mAttributesArray
                    .getColor(0, Color.BLACK);
            int strokeColorSelectedState = mAttributesArray
                    .getColor(2, Color.BLACK);
            // layout the label
                   
		    mLabel.measure(MeasureSpec.getSize(width) | MeasureSpec.EXACTLY, 0);
		    if (mFacetNavView != null) {
		        mFacetNavView.layout(0, 0, width, labelOffset);
		    }
                       
            //here we create a distribution array for panels
            //so we can distribute various panel sets
            int[][] distro = new int[9][];
            // Row sizes for each panel count, looked up at mPanelNum-1; this covers 1 to 9 panels.
            // For example, 5 panels use {2, 1, 2}: two on the first row, one alone on the second,
            // two on the third.
            distro[0] = new int[] { 1 };
            distro[1] = new int[] { 2 };
            distro[2] = new int[] { 1, 2 };
            distro[3] = new int[] { 2, 2 };
            distro[4] = new int[] { 2, 1, 2 };
            distro[5] = new int[] { 2, 2, 2 };
            distro[6] = new int[] { 2, 3, 2 };
            distro[7] = new int[] { 3, 2, 3 };
            distro[8] = new int[] { 3, 3, 3 };

            //then we get the row length
            int maxItemsPerRow = 0;
            int d = mPanelNum-1;
            int rows = distro[d].length;
            
            for (int i = 0; i < distro[d].length; i++) {
                if (distro[d][i] > maxItemsPerRow) {
                    maxItemsPerRow = distro[d][i];
                }
            }

            int xPos = 0;
            int yPos = 0;
            int currIndex = 0;

            // panels start below the label offset
            int top_offset = labelOffset;
            for (int i = 0; i < distro[d].length; i++) {
            	
            	// Centres the row horizontally. For width 480, two 100-wide panels and 20 spacing:
            	// 240 - 100 - 10 = 130. The panels then span 130..230 and 250..350, centred on
            	// 240.
            	int centerOffset = (width / 2) - (distro[d][i] * panelWidth) / 2 - (horizontalSpacing/2*distro[d][i])/2 ;
                // currIndex stops the loop once every panel has been placed, even if a row still
                // has room.
                for (int j = 0; j < distro[d][i] && currIndex <= mPanelNum - 1; j++) {

                    PreviewPanel pv = mPanels[currIndex];
                    // The destination rectangle is the panel's grid cell, stepped by panel size
                    // plus spacing along the row and down the rows.
                    pv.setBorderParams(strokeWidehtNormalState,
                            strokeWidthSelectedState, strokeColorNormalState,
                            strokeColorSelectedState);

                    // need to position here the panel
                    pv
                            .setdistPosition(centerOffset + xPos + j * horizontalSpacing, top_offset
                                    + yPos + i * verticalSpacing, centerOffset
                                    + xPos + panelWidth + j * horizontalSpacing, 
                                    top_offset + yPos + panelHeight + i
                                            * verticalSpacing);

                    // comp position and offset
                    if (mFastAnimation) {
                        // In fast mode, the start rectangle equals the destination, so the panels
                        // fade or draw in place rather than travel.
                        pv
                            .setstartPosition(centerOffset + xPos + j * horizontalSpacing, top_offset
                                    + yPos + i * verticalSpacing, centerOffset
                                    + xPos + panelWidth + j * horizontalSpacing, 
                                    top_offset + yPos + panelHeight + i
                                            * verticalSpacing);

                    } else {
                        // start each panel full screen, shifted horizontally
                        // by its distance from the current screen
                        int offset = (width + 20) * (currIndex - mCurrScrn);
                        // For width 480, currIndex 2 and mCurrScrn 1, the offset is 500. The panel
                        // starts at 500..980, beside the current screen with a 20 px gap.
                        pv.setstartPosition(offset, 0, 
                                offset + width , height);
                    }
                    currIndex++;
                    xPos += panelWidth;
                }
                xPos = 0;
                yPos += panelHeight;
            }
            // After the loop, yPos is rows*panelHeight; taking one panelHeight back sets the
            // label's top at (rows-1)*panelHeight. With three rows of height 100, that is 200.
            yPos -= panelHeight;
            int labelHeight = mLabel.getMeasuredHeight();
            mLabel.layout(0, yPos, width, yPos + labelHeight + labelOffset);
        }
    }

    /**
     * Recomputes only the slow-mode start rectangles, using the formula in onLayout, after
     * mCurrScrn changes. Fast mode starts every panel at its destination, so it has nothing to
     * recompute.
     */
    public void relayoutPanels() {
        if (mPanelNum == 0 || mFastAnimation) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        // update panel positions based on the latest screen

        for (int i = 0; i < mPanelNum; i++) {
            PreviewPanel playingPanel = mPanels[i];
            // update the start position for the non selected panels
            int offset = (width + 20) * (i - mCurrScrn);
            playingPanel.setstartPosition(offset, 0, offset + width, height);
        }
    }

    public void toggleExpose() {
        if (isExposed) {
            hide();
        } else {
            expose();
        }
    }

    /**
     * isExposed is cleared so that startAnim picks the exposing branch. It is set true right away,
     * before the animation ends.
     */
    public void expose() {
        isExposed = false;
        startAnim();
        isExposed = true;
    }

    public void hide() {
        hide(mCurrScrn);
    }
    
    /**
     * Hides the label and nav view and clears the background. It then marks the view exposed so
     * that startAnim picks the hiding branch. If the target screen changed, the start rectangles
     * are rebuilt around it first.
     */
    public void hide(int screenId) {
    	mLabel.setVisibility(View.INVISIBLE);
    	if (mFacetNavView != null) {
            mFacetNavView.setVisibility(View.INVISIBLE);
        }
    	setBackgroundDrawable(null);
        isExposed = true;
        if (mCurrScrn != screenId) {
            mCurrScrn = screenId;
            relayoutPanels();
        }
        startAnim();
        isExposed = false;
    }
    
    public void startAnim() {
        if (isExposed) {
            isExposing = false;
            isHiding = true;
        } else {
            isExposing = true;
            isHiding = false;
            firstExposeFrame = true;
        }
        isAnim = true;
        time = System.currentTimeMillis();
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Apply transformations to the view and draw it
        long d = System.currentTimeMillis();
        // For a 250 ms duration, 125 ms after startAnim inter is 0.5. Once it exceeds 1, isAnim
        // turns false and this frame is the last one.
        float inter = (d - time) / (float) mAnimDuration;
        isAnim = !(inter > 1);
        // Debug overlay, shown when the animation is done or while hiding.
        if (mDrawFPS && (!isAnim || isHiding)) {
            fpsPaint.setARGB(255, 255, 255, 255);
            long elapsedTime = mEndTime - time;
            if (elapsedTime > 0) {
                canvas.drawText("Frames = " + framesCount, 20, 80, fpsPaint);
                canvas.drawText("Time = " + elapsedTime, 20, 160, fpsPaint);
                Log.d(TAG, "Frames = " + framesCount + " elapsedTime = " + elapsedTime);
            }
        }
        // isHiding is still true on the final hide frame, so that frame draws through this branch
        // too.
        if (isAnim || isHiding) {
            if (mFastAnimation) {
            	canvas.drawColor(mColor);
                for (int i = 0; i < mPanels.length; i++) {
                    PreviewPanel playingPanel = mPanels[i];
                    playingPanel.interpolate(isExposing, mCurrScrn, inter, isAnim);
                    playingPanel.draw(canvas);
                }
                mLabel.draw(canvas);
	            if (mFacetNavView != null) {
	                mFacetNavView.draw(canvas);
	            }
                
            } else {
                // In slow mode, only the panel being zoomed is drawn, because it fills the screen
                // at the end.
                PreviewPanel playingPanel = mPanels[mCurrScrn];
                // only the selected panel does the transformation
                // in full screen because in the end we jump into it
                playingPanel.interpolate(isExposing, mCurrScrn, inter, isAnim);
                playingPanel.draw(canvas);
                
            }
        } else {
	        canvas.drawColor(mColor);
	        for (int i = 0; i < mPanels.length; i++) {
	            PreviewPanel playingPanel = mPanels[i];
	            playingPanel.interpolate(isExposing, mCurrScrn, inter, isAnim);
	            playingPanel.draw(canvas);
	        }
	        mLabel.draw(canvas);
	        if (mFacetNavView != null) {
	            mFacetNavView.draw(canvas);
	        }
            
        }

        // Keeps scheduling frames until the fraction passes 1. On the final frame, the flag is
        // cleared so that the callback fires once.
        if (isAnim) {
            invalidate();
            if (mDrawFPS) {
                framesCount++;
                mEndTime = System.currentTimeMillis();
            }
        } else {
            if (isHiding) {
                isHiding = false;
                if (mCallback != null) {
                    mCallback.onPreviewHideAnimationEnd();
                }
            } else if (isExposing) {
                isExposing = false;
                if (mCallback != null) {
                    mCallback.onPreviewExposeAnimationEnd();
                }
            }
            if (mDrawFPS) {
                Log.d(TAG, "frames count=" + framesCount + " in " + mAnimDuration);
            }
        }

    }

    public void setOnShowRunnable(Runnable onShowRunnable) {
        mOnShowRunnable = onShowRunnable;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys are ignored while animating. Otherwise, any key hides the overlay before normal
        // handling.
        if (isAnim) {
            return true;
        } else {
            hide();
            return super.onKeyDown(keyCode, event);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isAnim) {
            return true;
        } else {
            // On a down touch, mScreenId becomes the first panel under the finger, or -1 when none
            // is hit. A miss is consumed here; later move and up events go to the superclass.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // we need to allow motion events to be eaten by children
                for (int i = 0; i < mPanelNum; i++) {
                    PreviewPanel pv = mPanels[i];
                    if (pv.contains(event.getX(), event.getY())) {
                        mScreenId = pv.getScreenId();
                        // hide the label once a panel is touched
                        mLabel.setVisibility(View.INVISIBLE);
                        break;
                    } else {
                        mScreenId = -1;
                    }
                }
                if (mScreenId == -1)
                    return true; // eat it
            }

            return super.onTouchEvent(event);
        }
    }

    public int getScreenId() {
        return mScreenId;
    }

    private void setProfileName(Context context, int profileIndex) {
        mProfileName = ProfileUtils.getProfileName(context, profileIndex);
    }
    
    /**
     * Preview width and height come from attribute indexes 8 and 9, and default to 0.
     */
    public int getPreviewWidth() {
        return (int) mAttributesArray.getDimension(8, 0);
    }

    public int getPreviewHeight() {
        return (int) mAttributesArray.getDimension(9, 0);
    }

    public void setOpaque(boolean opaque) {
		mHomeActivity.setWindowOpaque(opaque);
	}
}
