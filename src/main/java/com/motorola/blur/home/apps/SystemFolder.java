/*
 * Shows a folder's apps as a popup grid that scales in from a pivot point and back out to it, and
 * passes taps to a Callback. After fromXml inflates it, bind fills the grid and picks a row and
 * column count big enough for every app. onMeasure sizes the root child from those counts, and
 * onLayout places it at the pivot. setCoordinates must run before the view is attached for the
 * show animation to play, and close reports onClose either at once or after the hide animation
 * ends.
 */
package com.motorola.blur.home.apps;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.motorola.blur.home.ApplicationInfo;
import com.motorola.blur.home.ItemInfo;
import com.motorola.blur.home.R;

public class SystemFolder extends LinearLayout
implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, Animation.AnimationListener {
	/**
	 * Host hooks: item taps launch through startActivitySafely, long presses go to
	 * onItemLongClick, and onClose is reported once the folder has finished closing.
	 */
	public abstract interface Callback {
		public abstract void onClose(SystemFolder systemFolder);

		public abstract void startActivitySafely(Intent intent);

		public abstract boolean closeFolder(boolean bl);

		public abstract boolean onItemLongClick(View view);
	}

	protected Callback mCallback;
	protected SystemFolderInfo mInfo;
	protected AbsListView mContent;

	protected TextView mTitle;
	protected View mRoot;

	AdapterView.OnItemLongClickListener mOnItemLongClickListener;

	private AnimationSet mShowAnimation;
	private AnimationSet mHideAnimation;
	float mPivotY;
	float mPivotX;
	int mNumRows;
	int mNumColumns;

	public SystemFolder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCallback(Callback sf) {
		mCallback = sf;
	}

	/**
	 * Inflated with no parent, so the caller must add the view itself; onFinishInflate wires the
	 * child views during this call.
	 */
	public static SystemFolder fromXml(Context context) {
		return (SystemFolder) LayoutInflater.from(context).inflate(R.layout.system_folder, null);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The layout must supply a GridView here, because bind casts mContent to GridView to set
		// the column count.
		mContent = (AbsListView) findViewById(R.id.system_folder_content);
		mContent.setOnItemClickListener(this);
		mContent.setOnItemLongClickListener(this);
		mTitle = (TextView) findViewById(R.id.system_folder_title);
		mRoot = findViewById(R.id.system_folder_root);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Items from the ApplicationAdapter set in bind are ApplicationInfo entries, which the
		// cast below relies on.
		ItemInfo itemInfo = (ItemInfo) parent.getItemAtPosition(position);
		mContent.clearFocus();
		ApplicationInfo app = (ApplicationInfo) itemInfo;
		mCallback.startActivitySafely(app.intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		mContent.clearFocus();
		return mCallback.onItemLongClick(view);
	}

	public void bind(SystemFolderInfo info) {
		mInfo = info;
		mTitle.setText(info.title);

		ApplicationAdapter adapter = new ApplicationAdapter(getContext(), info.getContents());
		setContentAdapter(adapter);

		// Grow the grid, alternating columns and rows, until every app fits
		int numberApps = info.getContents().size();
		// Example with 5 apps starting from 0 by 0: columns become 1, then rows 1, columns 2, rows
		// 2 and columns 3, and the loop stops because 2 by 3 holds 6. With no apps nothing grows.
		// The counts are fields, so they carry over from any earlier bind.
		while(mNumRows*mNumColumns < numberApps) {
			if(mNumColumns <=  mNumRows)
				mNumColumns++;
			else
				mNumRows++;
		}
		((GridView) mContent).setNumColumns(mNumColumns);
	}

	public void setContentAdapter(BaseAdapter adapter) {
		mContent.setAdapter(adapter);
	}

	public SystemFolderInfo getInfo() {
		return mInfo;
	}

	public void onOpen() {
		mContent.requestLayout();
		mContent.requestFocus();
	}


	/**
	 * Builds both 200 ms scale animations around the same pivot, given in pixels, and keeps the
	 * pivot for onLayout. Show grows from 0 to full size and hide shrinks back to 0, and this
	 * object listens to both.
	 */
	public void setCoordinates(float pivotX, float pivotY) {
		mShowAnimation = new AnimationSet(true);
		mShowAnimation.setInterpolator(getContext(), android.R.anim.accelerate_interpolator);
		final ScaleAnimation a = new ScaleAnimation(0, 1, 0, 1, pivotX, pivotY);
		a.setDuration(200);
		mShowAnimation.addAnimation(a);
		mShowAnimation.setAnimationListener(this);

		mHideAnimation = new AnimationSet(true);
		mHideAnimation.setInterpolator(getContext(), android.R.anim.decelerate_interpolator);
		final ScaleAnimation b = new ScaleAnimation(1, 0, 1, 0, pivotX, pivotY);
		b.setDuration(200);
		mHideAnimation.addAnimation(b);
		mHideAnimation.setAnimationListener(this);

		mPivotX = pivotX;
		mPivotY = pivotY;
	}

	public void close(boolean action) {
		// Without an animated close, or before setCoordinates has built one, the host is told
		// straight away; otherwise onAnimationEnd reports it.
		if (!action || (mHideAnimation == null)) {
			mCallback.onClose(this);
		} else {
			startAnimation(mHideAnimation);
		}
		mOnItemLongClickListener = null;
	}

	protected void onAttachedToWindow() {
		if (mShowAnimation != null) {
			startAnimation(mShowAnimation);
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Identity check, because the show animation also ends here and must not close the folder.
		if (animation == mHideAnimation)
			mCallback.onClose(this);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mTitle.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		float cellWidth = getContext().getResources().getDimension(R.dimen.folder_cell_width);
		float cellHeight = getContext().getResources().getDimension(R.dimen.folder_cell_height);
		float widthGap = getContext().getResources().getDimension(R.dimen.folder_width_gap);
		float heightGap = getContext().getResources().getDimension(R.dimen.folder_height_gap);
		// Example: 3 columns of 80 px cells with a 10 px gap give 3*80 + 2*10 = 260 px; the height
		// also adds the measured title.
		int actualWidth = (int) ( (cellWidth * mNumColumns) + ((mNumColumns - 1) * widthGap));
		int actualHeight = (int) ( (cellHeight * mNumRows) + ((mNumRows - 1) * heightGap) + mTitle.getMeasuredHeight());

		mRoot.getLayoutParams().width = actualWidth;
		mRoot.getLayoutParams().height = actualHeight;
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		// Shift the folder back inside this view if it would overflow from the pivot
		int dw = (int) ((mPivotX + mRoot.getLayoutParams().width) - getWidth());
		// Example: pivot x 300, root width 260 and view width 480 give dw 80, so the folder spans
		// 220 to 480; when it fits, dw is not positive and it starts at the pivot.
		int dh = (int) ((mPivotY + mRoot.getLayoutParams().height) - getHeight());
		int xPos = (int) ((dw > 0) ? mPivotX - dw : mPivotX);
		int dxPos = xPos + mRoot.getLayoutParams().width;
		int yPos = (int) ((dh > 0) ? mPivotY - dh : mPivotY);
		int dyPos = yPos + mRoot.getLayoutParams().height;
		getChildAt(0).layout(xPos, yPos, dxPos, dyPos);
	}
}
