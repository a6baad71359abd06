package com.motorola.blur.home.apps;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.blur.home.LauncherApplication;
import com.motorola.blur.home.R;

public class AllAppsDragController {

	private final String TAG = AllAppsDragController.class.getSimpleName();

	private LayoutInflater mInflater;
	
	/**
	 * Number of floating view options
	 */
	private int mNumberOfOptions;
	
	/**
	 * The two floating menu options
	 */
	private ViewGroup[] mOptions;

	/**
	 * The drag view
	 */
	private ImageView mDragView;

	/**
	 * (Current) Position for the drag view
	 */
	private int mDragViewLeft, mDragViewTop;
	
	/**
	 * Original position of the drag view
	 */
	private int mDragViewOriginLeft, mDragViewOriginTop;
	
	/**
	 * Distance from the top-left corner of an option to its center
	 */
	private int mDistTopLeftToCenter;
	
	private int[] mDistDrag;
	
	/**
	 * Position of each option, x and y
	 */
	private int[][] mPositions;
	
	/**
	 * Delta values for current positions versus from target position to origin
	 */
	private float mDeltaOneX, mDeltaOneY, 
			mDeltaTwoX, mDeltaTwoY;
	
	/**
	 * To save the offset
	 */
	private float 	mOffsetOneX, mOffsetOneY, 
					mOffsetTwoX, mOffsetTwoY;
	
	/**
	 * The animator
	 */
	private ValueAnimator mAnim;

	/**
	 * Time for the animation in ms
	 */
	public final int TIME = 250;

	/**
	 * First time running the animator (initial state prior to animation)
	 */
	private boolean mFirstTime = true;

	/**
	 * Size of the parent view
	 */
	private int mParentWidth, mParentHeight;
	
	private Context mContext;
	
	
	public AllAppsDragController(Context context) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
	}

	/**
	 * Function called to start the menu
	 * 
	 * @param parent
	 *            The view parent where the source view will be found
	 * @param sourceView
	 *            The view that will be dragged by the user
	 */
	public void startDragMenu(AllAppsPage parent, MotoAppsCustomizePagedView appsCustPagedView,
			View sourceView) {
		
		mNumberOfOptions = 2;
		mPositions = new int[mNumberOfOptions][2]; // x and y
		mOptions = new ViewGroup[mNumberOfOptions];
		mDistDrag = new int[mNumberOfOptions];
			
		for (int i = 0; i < mNumberOfOptions; i++) {
			mDistDrag[i] = 0;
			mPositions[i][0] = 0;
			mPositions[i][1] = 0;
		}
		
		Bitmap b = getViewBitmap(sourceView);

		int[] pos = new int[2];

		sourceView.getLocationOnScreen(pos);
		int left = pos[0];
		int top = pos[1];

		mParentWidth 	= parent.getMeasuredWidth();
		mParentHeight 	= parent.getMeasuredHeight();
				
		// Converts the screen coordinates to coordinates relative to the parent by subtracting the
		// parent's screen position. The pos array is reused for this.
		parent.getLocationOnScreen(pos);
		left -= pos[0];
		top -= pos[1];

		mDragViewOriginLeft = left;
		mDragViewOriginTop = top;	

		// The child count is taken before inflating, so the two options appended by inflate end up
		// at indices count and count + 1.
		int count = parent.getChildCount();

		// this now adds the two options
		mInflater.inflate(R.layout.all_apps_floating_menu_options, parent);
		mInflater.inflate(R.layout.all_apps_floating_menu_options, parent);

		Resources res = mContext.getResources();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0);
		params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
		params.width = FrameLayout.LayoutParams.WRAP_CONTENT;

		mDragView = new ImageView(mContext);
		Drawable d = res.getDrawable(R.drawable.ic_floating_menu_background);
		mDragView.setBackgroundDrawable(d);
		mDragView.setImageBitmap(b);

		parent.addView(mDragView, params);
		// Tag the drag view with its child index
		mDragView.setTag(parent.indexOfChild(mDragView));

		// if the background is bigger than the source view, shift the drag
		// view so that it stays centered over the source view
		if (d.getIntrinsicHeight() > sourceView.getMeasuredHeight()) {
			// Centers the larger background over the source. For example, a 120 px background over
			// a 100 px source shifts the origin up by 10.
			int delta = d.getIntrinsicHeight() - sourceView.getMeasuredHeight();
			mDragViewOriginTop -= delta / 2;
		}
		if (d.getIntrinsicWidth() > sourceView.getMeasuredWidth()) {
			int delta = d.getIntrinsicWidth() - sourceView.getMeasuredWidth();
			mDragViewOriginLeft -= delta / 2;
		}

		mDragViewLeft = mDragViewOriginLeft;
		mDragViewTop = mDragViewOriginTop;

		// the two inflated options
		mOptions[0] = (ViewGroup) parent.getChildAt(count);
		mOptions[0].setTag(Integer.valueOf(count));
		mOptions[1] = (ViewGroup) parent.getChildAt(count + 1);
		mOptions[1].setTag(Integer.valueOf(count + 1));

		TextView text = (TextView) mOptions[0].getChildAt(0);
		text.setText(res.getString(R.string.add_to_home));
		text.setCompoundDrawablesWithIntrinsicBounds(null,
				res.getDrawable(R.drawable.ic_thb_add_to_home), null, null);

		text = (TextView) mOptions[1].getChildAt(0);
		text.setText("More Options");
		text.setCompoundDrawablesWithIntrinsicBounds(
				null,
				res.getDrawable(R.drawable.ic_dialog_menu_generic), 
				null, null);

		// fade out the apps, and an open folder too
		ObjectAnimator animAlpha = ObjectAnimator.ofFloat(
				appsCustPagedView, "alpha", appsCustPagedView.getAlpha(), 0.2F);
		animAlpha.setDuration(TIME);
		animAlpha.setInterpolator(new DecelerateInterpolator());
		animAlpha.start();

		if (appsCustPagedView.hasFolderOpen()) {
			animAlpha = ObjectAnimator.ofFloat(
					appsCustPagedView.getFolderView(), "alpha", 1.0F, 0.2F);
			animAlpha.setDuration(TIME);
			animAlpha.setInterpolator(new DecelerateInterpolator());
			animAlpha.start();
		}

		mOptions[0].setAlpha(0F);
		mOptions[1].setAlpha(0F);

		mAnim = ValueAnimator.ofFloat(0F, 1F);
		mAnim.setDuration(TIME);
		mAnim.setInterpolator(new DecelerateInterpolator());

		mAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float animProg = (Float) animation.getAnimatedValue();

				// The offsets are distances from the origin to each target, so progress 1 places
				// option one at (x1, y1) and option two at (x2, y2). Before the pattern has run,
				// the fields hold 0 or the values left from an earlier drag.
				mDeltaOneX = (int) (mOffsetOneX * animProg);
				mDeltaTwoX = (int) (mOffsetTwoX * animProg);

				mDeltaOneY = (int) (mOffsetOneY * animProg);
				mDeltaTwoY = (int) (mOffsetTwoY * animProg);

				for (int i = 0; i < 2; i++) {
					mOptions[i].setAlpha(animProg);

					mOptions[i].requestLayout();

				}
			}
		});

		mAnim.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Re-arms mFirstTime, so that the first layout after the slide-in (ended or
				// cancelled) recomputes mDistTopLeftToCenter.
				mFirstTime = true;
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});

		mAnim.start();
		// While the animator runs, the first layout computes the target offsets once through the
		// screen pattern.
		mFirstTime = true;

	}

	/**
	 * To end the drag menu and remove the options
	 * 
	 * @param allAppsPaged
	 *            The parent view where the menu is
	 * @param appsCustPagedView
	 *            The paged view whose alpha is restored
	 * @param anim
	 *            Whether to animate the alpha restore
	 */
	public void endDragMenu(AllAppsPage allAppsPaged, final MotoAppsCustomizePagedView appsCustPagedView,
			boolean anim) {

		if (anim) {
			ValueAnimator a = ValueAnimator.ofFloat(0.2F, 1.0F);
			a.setDuration(TIME);
			a.setInterpolator(new DecelerateInterpolator());
			a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				public void onAnimationUpdate(ValueAnimator animation) {
					float pos = (Float) animation.getAnimatedValue();
					if (appsCustPagedView.hasFolderOpen()) {
						appsCustPagedView.getFolderView().setAlpha(pos);
						// While a folder is open, the page stays at 0.5 alpha at most, matching
						// the non-animated branch.
						appsCustPagedView.setAlpha(((pos < 0.5F) ? pos : 0.5F));
					} else {
						appsCustPagedView.setAlpha(pos);
					}

				}
			});
			a.start();
		} else {
			if (appsCustPagedView.hasFolderOpen()) {
				appsCustPagedView.getFolderView().setAlpha(1.0F);
				appsCustPagedView.setAlpha(0.5F);
			} else {
				appsCustPagedView.setAlpha(1.0F);
			}
		}

		// Must be cancelled before the options are removed and nulled, because the update listener
		// calls setAlpha and requestLayout on mOptions[i].
		mAnim.cancel();
		
		allAppsPaged.removeView(mDragView);
		for (int i = 0; i < mNumberOfOptions; i++) {
			allAppsPaged.removeView(mOptions[i]);
			mOptions[i] = null;
		}

		mDragView = null;
		mDistDrag = null;
		mPositions = null;

	}

	/**
	 * To organize the layout of the drag view
	 * 
	 * @param changed
	 *            Boolean Changed
	 * @param l
	 *            Integer Left
	 * @param t
	 *            Integer Top
	 * @param r
	 *            Integer Right
	 * @param b
	 *            Integer Bottom
	 * @return Index of the option containing the drag view, or -1
	 */
	public int layout(boolean changed, int l, int t, int r, int b) {

		int retVal = -1;

		// Requires startDragMenu to have run and endDragMenu not yet, because mDragView and mAnim
		// are dereferenced.
		mDragView.layout(mDragViewLeft,
						mDragViewTop, 
						mDragViewLeft + mDragView.getMeasuredWidth(), 
						mDragViewTop + mDragView.getMeasuredHeight());

		// During the animation the options slide out from the drag origin. Afterwards they stay at
		// mPositions and only grow as the drag view approaches.
		if (mAnim.isRunning()) {
			if (mFirstTime) {
				mFirstTime = false;
				LauncherApplication app = (LauncherApplication) mContext.getApplicationContext();
				if (app.isScreenLarge()) {
					// patternScreenLarge assigns no offsets, so the options slide by whatever
					// values the offset fields already hold.
					patternScreenLarge();
				} else {
					patternScreenSmall();
				}
			}

			mPositions[0][0] = mDragViewOriginLeft - (int) mDeltaOneX;
			mPositions[0][1] = mDragViewOriginTop
					- (int) mDeltaOneY;

			mOptions[0].layout(
				mPositions[0][0],
				mPositions[0][1],
				mPositions[0][0] + mOptions[0].getMeasuredWidth(),
				mPositions[0][1] + mOptions[0].getMeasuredHeight());
			
			mPositions[1][1] = mDragViewOriginTop
					- (int) mDeltaTwoY;
			mPositions[1][0] =  mDragViewOriginLeft
					- (int) mDeltaTwoX;
			
			mOptions[1].layout(
					mPositions[1][0],
					mPositions[1][1],
					mPositions[1][0] + mOptions[1].getMeasuredWidth(),
					mPositions[1][1] + mOptions[1].getMeasuredHeight());
			

		} else {
			if (mFirstTime) {
				// distance from the top-left corner of an option to its center
				mDistTopLeftToCenter = (int) Math
						.hypot(mPositions[0][0] + mOptions[0].getWidth()
								/ 2 - mPositions[0][0], mPositions[0][1]
								+ mOptions[0].getHeight() / 2
								- mPositions[0][1]);
			}

			for (int i = 0; i < mNumberOfOptions; i++) {

				int mDistBetweenCenters = (int) Math
						.hypot(
								mDragView.getLeft() + mDragView.getWidth() / 2
										- (mPositions[i][0] + mOptions[i].getWidth()
												/ 2),
								mDragView.getTop() + mDragView.getHeight() / 2
										- (mPositions[i][1] + mOptions[i].getHeight()
												/ 2));

				// Grows the option only while the drag view's center is within 1.4 option
				// half-diagonals of the option's center. With a half-diagonal of 64 and a center
				// distance of 40: (int)(40 - 89.6) = -49, /2 = -24, negated = 24, so the option
				// widens by 24 px on each side. Farther away the value is negative and is clamped
				// to 0.
				int mDeltaVal =
						-((int) (mDistBetweenCenters - (1.4F * mDistTopLeftToCenter)) / 2);
				
				if (mDeltaVal <= 0) {
					mDeltaVal = 0;
				}
				// we move the x and the y the same val so that the growth is
				// 45 degrees
				mOptions[i].layout(
								mPositions[i][0] - mDeltaVal, 
								mPositions[i][1] - mDeltaVal,
								mPositions[i][0] + mOptions[i].getMeasuredWidth() + mDeltaVal,
								mPositions[i][1] + mOptions[i].getMeasuredHeight() + mDeltaVal);

				// The first option that contains the drag view wins. inside() uses strict bounds,
				// so a drag view touching an option's edge does not count.
				if (retVal == -1 && inside(mOptions[i], mDragView)) {
					retVal = i;
				}

			}
		}

		return retVal;
	}

	/**
	 * Positions for large screens; nothing is computed here
	 */
	private void patternScreenLarge() {
	}

	/**
	 * Figure out the best possible drop positions for the options based on the
	 * margins
	 */
	private void patternScreenSmall() {
		int x1, x2;
		int y1, y2;
		// offset is 5/4 of dragview width
		int offsetX = mDragView.getMeasuredWidth() * 5 / 4;
		int offsetY = mDragView.getMeasuredWidth() * 5 / 4;

		int marginWidth = mDragView.getMeasuredWidth() / 4;
		int marginHeight = mDragView.getMeasuredHeight() / 4;

		int width, height;

		width = mDragView.getMeasuredWidth();
		height = mDragView.getMeasuredHeight();

		int dragMidXpos, dragMidYpos;

		// calculate drag view mid position point based on the original
		// position of the dragview
		dragMidXpos = mDragViewOriginLeft + width / 2;
		dragMidYpos = mDragViewOriginTop + height / 2;

		// The quadrant of the drag view's center relative to the parent's measured size picks the
		// placement pattern.
		boolean isLeftSide = dragMidXpos < mParentWidth / 2 ? true : false;
		boolean isTopSide = dragMidYpos < mParentHeight / 2 ? true : false;

		if (isTopSide) {
			// Tries to place option one 6/5 of the offset above the origin, which is 120 px for an
			// offset of 100.
			y1 = mDragViewOriginTop - offsetY * 6 / 5;
			if (y1 < marginHeight) {
				// not enough room above the drag view
				y1 = marginHeight;
				y2 = y1 + offsetY * 7 / 6;

				if (isLeftSide) {
					// The drag view itself is within the top margin, so the options go to its
					// right and step down diagonally.
					if (mDragViewOriginTop < marginHeight) {
						x1 = mDragViewOriginLeft + offsetX;
						// Capping at parentWidth - margin - width keeps a box of drag-view width
						// inside the right margin.
						if (x1 > mParentWidth - marginWidth - width)
							x1 = mParentWidth - marginWidth - width;

						x2 = x1 + offsetX / 2;
						if (x2 > mParentWidth - marginWidth - width)
							x2 = mParentWidth - marginWidth - width;
					}
					else if (mDragViewOriginLeft < marginWidth) {
						x1 = mDragViewOriginLeft + offsetX * 5 / 6;
						if (x1 > mParentWidth - marginWidth - width)
							x1 = mParentWidth - marginWidth - width;

						x2 = x1 + offsetX / 2;
						if (x2 > mParentWidth - marginWidth - width)
							x2 = mParentWidth - marginWidth - width;
					}
					// one option on each side, on the same row
					else {
						x1 = mDragViewOriginLeft + offsetX * 4 / 6;
						if (x1 > mParentWidth - marginWidth - width)
							x1 = mParentWidth - marginWidth - width;

						x2 = mDragViewOriginLeft - offsetX * 4 / 6;
						y2 = y1;
					}
				} else {
					if (mDragViewOriginTop < marginHeight) {
						x1 = mDragViewOriginLeft - offsetX;
						if (x1 < marginWidth)
							x1 = marginWidth;

						x2 = x1 - offsetX / 2;
						if (x2 < marginWidth)
							x2 = marginWidth;
					}
					// one option on each side, on the same row
					else if (mDragViewOriginLeft + width < mParentWidth
							- marginWidth) {
						x1 = mDragViewOriginLeft - offsetX * 4 / 6;
						if (x1 < marginWidth)
							x1 = marginWidth;

						x2 = mDragViewOriginLeft + offsetX * 4 / 6;
						y2 = y1;
					}
					else {
						x1 = mDragViewOriginLeft - offsetX * 5 / 6;
						if (x1 < marginWidth)
							x1 = marginWidth;

						x2 = x1;
					}
				}
			} else {
				// there is room above the drag view

				y2 = mDragViewOriginTop - offsetY / 3;
				if (y2 < marginHeight)
					y2 = marginHeight;

				if (isLeftSide) {
					x1 = mDragViewOriginLeft;
					if (x1 < marginWidth)
						x1 = marginWidth;

					x2 = x1 + offsetX;
					if (x2 > mParentWidth - marginWidth - width)
						x2 = mParentWidth - marginWidth - width;
				} else {
					x1 = mDragViewOriginLeft;
					if (x1 > mParentWidth - marginWidth - width)
						x1 = mParentWidth - marginWidth - width;

					x2 = x1 - offsetX;
					if (x2 < marginWidth)
						x2 = marginWidth;

				}
			}
		}
		// bottom side path
		else {
			if (isLeftSide) {
				x1 = mDragViewOriginLeft;
				if (x1 < marginWidth)
					x1 = marginWidth;

				x2 = x1 + offsetX;
				if (x2 > mParentWidth - marginWidth - width)
					x2 = mParentWidth - marginWidth - width;
			} else {
				x1 = mDragViewOriginLeft;
				if (x1 > mParentWidth - marginWidth - width)
					x1 = mParentWidth - marginWidth - width;

				x2 = x1 - offsetX;
				if (x2 < marginWidth)
					x2 = marginWidth;
			}

			y1 = mDragViewOriginTop - offsetY * 6 / 5;
			if (y1 < marginHeight)
				y1 = marginHeight;

			y2 = mDragViewOriginTop - offsetY / 3;
			if (y2 < marginHeight)
				y2 = marginHeight;
		}

		// The stored offsets are the origin minus the target, so layout() subtracts the scaled
		// offset from the origin.
		mOffsetOneX = (mDragViewOriginLeft - x1);
		mOffsetOneY = (mDragViewOriginTop - y1);
		mOffsetTwoX = (mDragViewOriginLeft - x2);
		mOffsetTwoY = (mDragViewOriginTop - y2);

	}

	/**
	 * To move the drag view
	 * 
	 * @param moveX
	 *            Integer value to move x horizontal
	 * @param moveY
	 *            Integer value to move y vertical
	 */
	public void move(int moveX, int moveY) {
		// Moves accumulate from the current position. The drag view itself is repositioned in
		// layout(), which the requested layouts trigger.
		mDragViewLeft += moveX;
		mDragViewTop += moveY;

		for (int i = 0; i < mOptions.length; i++) {
			mOptions[i].requestLayout();
		}
	}

	/**
	 * Checks whether the second view lies strictly inside the first one
	 * 
	 * @param first
	 *            The first view that can be bigger than the second
	 * @param second
	 *            The second view that is contained in the first
	 */
	private boolean inside(View first, View second) {
		// Strict comparisons, so the second view must be smaller than the first on every side.
		return first.getLeft() < second.getLeft()
				&& first.getRight() > second.getRight()
				&& first.getTop() < second.getTop()
				&& first.getBottom() > second.getBottom();
	}
	
	/**
	 * Returns a copy of the view's drawing cache as a bitmap, or null if the
	 * cache could not be built.
	 */
	Bitmap getViewBitmap(View v) {
		v.clearFocus();
		v.setPressed(false);

		boolean willNotCache = v.willNotCacheDrawing();
		// Caching is forced on so that buildDrawingCache produces a bitmap. The previous setting
		// is restored afterwards.
		v.setWillNotCacheDrawing(false);

		// Reset the drawing cache background color to fully transparent
		// for the duration of this operation
		int color = v.getDrawingCacheBackgroundColor();
		v.setDrawingCacheBackgroundColor(0);
		float alpha = v.getAlpha();
		// The source is captured at full opacity even if it is currently faded.
		v.setAlpha(1.0f);

		if (color != 0) {
			// Any existing cache was drawn over a non-transparent background, so it is discarded
			// and rebuilt.
			v.destroyDrawingCache();
		}
		v.buildDrawingCache();
		Bitmap cacheBitmap = v.getDrawingCache();

		if (cacheBitmap == null) {
			Log.e(TAG, "failed getViewBitmap(" + v + ")", new RuntimeException());
			return null;
		}

		// The drawing cache is destroyed below, so the returned bitmap is created from it first.
		Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);

		// Restore the view
		v.destroyDrawingCache();
		v.setAlpha(alpha);
		v.setWillNotCacheDrawing(willNotCache);
		v.setDrawingCacheBackgroundColor(color);

		return bitmap;
	}
}
