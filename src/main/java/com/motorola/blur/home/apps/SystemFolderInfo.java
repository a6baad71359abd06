/*
 * Holds a folder's apps as an ApplicationInfo subclass and draws its icon as a stack of up to
 * three app icons. mContents keeps the app entries and mComponents keeps "package/class" strings,
 * and each has its own membership test. createBitmap sizes iconBitmap from the first app's icon,
 * or from the platform default icon when the folder is empty. It lets computePreviewDrawingParams
 * set the shared scale, shift and offsets, then paints each stack slot with
 * computePreviewItemDrawingParams and drawPreviewItem. bindFolderIconAndInfo separately feeds one
 * shortcut per app into a FolderIcon.
 */
package com.motorola.blur.home.apps;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.motorola.blur.home.ApplicationInfo;
import com.motorola.blur.home.FolderIcon;
import com.motorola.blur.home.R;
import com.motorola.blur.home.ShortcutInfo;

import java.util.ArrayList;

public class SystemFolderInfo extends ApplicationInfo {
	public boolean opened;
	private Context mContext;
	public Drawable mOuterRingDrawable;
	public Drawable mInnerRingDrawable;

	public void addApp(ApplicationInfo item) {
		mContents.add(item);
	}

	public void addComponent(String item) {
		mComponents.add(item);
	}

	public boolean containsAppInfo(ComponentName cn){
		for (ApplicationInfo thisAppInfo : mContents) {
			if (thisAppInfo.componentName.equals(cn)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Builds the "package/class" form, e.g. com.example/com.example.Main, and compares it with
	 * each stored string; containsAppInfo instead compares the ComponentName objects of the added
	 * apps.
	 */
	public boolean containsCn(ComponentName cn) {
		final String packageName = cn.getPackageName().toString() + "/" + cn.getClassName();
		for (String s : mComponents) {
			if (s.equals(packageName)) return true;
		}
		return false;
	}

	public ArrayList<ApplicationInfo> getContents() {
		return mContents;
	}

	private ArrayList<ApplicationInfo> mContents = new ArrayList<ApplicationInfo>();
	private ArrayList<String> mComponents = new ArrayList<String>();


	public static void bindFolderIconAndInfo( SystemFolderInfo systemFolderInfo, FolderIcon icon ) {
		final ArrayList<ApplicationInfo> contents = systemFolderInfo.getContents();

		for( final ApplicationInfo appInfo : contents ) {
			final ShortcutInfo shortcutInfo = appInfo.makeShortcut();
			icon.addItem(shortcutInfo);
		}
	}

	
	//Fan/Stack preview on system folders
	private static final int NUM_ITEMS_IN_PREVIEW = 3;
	private static final float PERSPECTIVE_SHIFT_FACTOR = 0.24f;
	private static final float PERSPECTIVE_SCALE_FACTOR = 0.35f;

	class PreviewItemDrawingParams {
		PreviewItemDrawingParams(float transX, float transY, float scale, int overlayAlpha) {
			this.transX = transX;
			this.transY = transY;
			this.scale = scale;
			this.overlayAlpha = overlayAlpha;
		}
		float transX;
		float transY;
		float scale;
		int overlayAlpha;
		Bitmap bitmap;
	}

	private PreviewItemDrawingParams mParams = new PreviewItemDrawingParams(0, 0, 0, 0);
	private PreviewItemDrawingParams mAnimParams = new PreviewItemDrawingParams(0, 0, 0, 0);

	private int mPreviewOffsetX;
	private int mPreviewOffsetY;
	private int mTotalWidth = -1;
	private int mIntrinsicIconSize;
	private float mBaselineIconScale;
	private int mBaselineIconSize;
	private int mAvailableSpaceInPreview;
	private int mCellWidth;
	private int mCellHeight;
	private float mMaxPerspectiveShift;

	/**
	 * Stores the application context that computePreviewDrawingParams uses to load the ring
	 * drawables, so this must run before those fields are read.
	 */
	public void createBitmap( Context context ){
		mContext = context.getApplicationContext();
		if( mContents.size() < 1 ) {			
			final Drawable icon = mContext.getResources().getDrawable(android.R.mipmap.sym_def_app_icon);
			mCellWidth = icon.getIntrinsicWidth();
			mCellHeight = icon.getIntrinsicHeight();
		} else {
			mCellWidth = mContents.get( 0 ).iconBitmap.getWidth();
			mCellHeight = mContents.get( 0 ).iconBitmap.getHeight();
		}
		iconBitmap = Bitmap.createBitmap( mCellWidth, mCellHeight, Bitmap.Config.ARGB_8888 );
		final Canvas canvas = new Canvas( iconBitmap );

		// Both arguments are the cell width, so the preview spans the bitmap's width and
		// mPreviewOffsetX works out to 0.
		computePreviewDrawingParams( mCellWidth, mCellWidth );

		final int nItemsInPreview = Math.min( mContents.size(), NUM_ITEMS_IN_PREVIEW );
		// Drawn from the last slot to the first, so the first app, at full scale, is painted on
		// top of the smaller ones behind it.
		for (int i = nItemsInPreview - 1; i >= 0; i--) {
			ApplicationInfo appInfo = mContents.get(i);
			mParams = computePreviewItemDrawingParams(i, mParams);
			mParams.bitmap = appInfo.iconBitmap;
			drawPreviewItem( canvas, mParams );
		}
	}

	private PreviewItemDrawingParams computePreviewItemDrawingParams(int index, PreviewItemDrawingParams params) {
		// The slot count is fixed at 3, so each position depends only on the index and not on how
		// many apps exist. Reversing makes index 0 get r = 1, which means full baseline scale, no
		// shift and no overlay. Index 2 gets r = 0, which means scale 0.65, the full perspective
		// shift and overlay alpha 80.
		final int curNumItems = 3;
		index = curNumItems - index - 1;

		float r = (index * 1.0f) / (curNumItems - 1);
		float scale = 1 - PERSPECTIVE_SCALE_FACTOR * (1 - r);

		float offset = (1 - r) * mMaxPerspectiveShift;
		float scaledSize = scale * mBaselineIconSize;
		float scaleOffsetCorrection = (1 - scale) * mBaselineIconSize;

		// We want to imagine our coordinates from the bottom left, growing up and to the
		// right. This is natural for computing the position here, we the size of the space 
		// in which we are putting the items is the full-sized icon, rather than the size 
		// after we apply the perspective effect (mBaselineIconSize), but when the item is
		// drawn, it's transform is relative to the top left of this space. Moreover, the 
		// y transform that we apply is the position of item top, not the bottom (which, in
		// this case, would just be 0).
		float transY = mAvailableSpaceInPreview - (offset + scaledSize + scaleOffsetCorrection);
		// With a 96 px icon (baseline size 77, shift 18.48), index 0 lands at transX 0 and transY
		// 19. Index 2 lands at transX 18.48 + 26.95 = 45.43 and transY 96 - 95.48 = 0.52, up and
		// to the right.
		float transX = offset + scaleOffsetCorrection;

		float totalScale = mBaselineIconScale * scale;
		int overlayAlpha = (int) (80 * (1 - r));

		// Reuses the passed object when there is one, so createBitmap's loop allocates no new
		// params per item.
		if (params == null) {
			params = new PreviewItemDrawingParams(transX, transY, totalScale, overlayAlpha);
		} else {
			params.transX = transX;
			params.transY = transY;
			params.scale = totalScale;
			params.overlayAlpha = overlayAlpha;
		}
		return params;
	}

	private void drawPreviewItem(Canvas canvas, PreviewItemDrawingParams params) {
		// save and restore bracket the translate and scale, so each item starts from the
		// untransformed canvas; a null bitmap draws nothing.
		canvas.save();
		canvas.translate(params.transX + mPreviewOffsetX, params.transY + mPreviewOffsetY);

		canvas.scale(params.scale, params.scale);

		Bitmap icon = params.bitmap;
		if (icon != null) {
			final Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			Matrix m = new Matrix();

			canvas.drawBitmap(icon, m, paint);

		}
		canvas.restore();
	}

	private void computePreviewDrawingParams(int drawableSizePx, int totalSize) {
		// Recomputes only when a size changes; mTotalWidth starts at -1, so the first call always
		// runs.
		if (mIntrinsicIconSize != drawableSizePx || mTotalWidth != totalSize) {
			mIntrinsicIconSize = drawableSizePx;
			mTotalWidth = totalSize;
			// no padding on the sides
			final int previewPadding = 0;
			mAvailableSpaceInPreview = (drawableSizePx + previewPadding);

			// Leave room for the perspective shift of the stacked icons
			int unscaledHeight = (int) (mIntrinsicIconSize * (1 + PERSPECTIVE_SHIFT_FACTOR));
			// Example for 96 px: unscaledHeight is (int)(96 * 1.24) = 119 and the scale is 96/119
			// ≈ 0.807. That gives a baseline size of (int)77.4 = 77 and a maximum shift of 77 *
			// 0.24 = 18.48, so the shifted back icon still fits in 96 px.
			mBaselineIconScale = (1.0f * mAvailableSpaceInPreview) / unscaledHeight;

			mBaselineIconSize = (int) (mIntrinsicIconSize * mBaselineIconScale);
			mMaxPerspectiveShift = mBaselineIconSize * PERSPECTIVE_SHIFT_FACTOR;

			mPreviewOffsetX = (mTotalWidth - mAvailableSpaceInPreview) / 2;
			mPreviewOffsetY = (previewPadding);

			mOuterRingDrawable = mContext.getResources().getDrawable(R.drawable.portal_ring_outer_holo);
			mInnerRingDrawable = mContext.getResources().getDrawable(R.drawable.portal_ring_outer_holo);
			mInnerRingDrawable.setBounds(0, 0, mInnerRingDrawable.getIntrinsicWidth(), mInnerRingDrawable.getIntrinsicHeight());
		}
	}
}
