/*
 * Shifts the first child so it sits centered in the space this layout received, after the normal
 * linear pass has placed it; the other children are left where that pass put them.
 */
package com.motorola.blur.home.apps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class AllAppsLinearLayout extends LinearLayout {
	
	public AllAppsLinearLayout(Context context) {
		super(context);
	}

	public AllAppsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AllAppsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super (context, attrs, defStyle);
	}
	

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		View firstChild = getChildAt(0);
		
		// Half the leftover space: a 200 px wide layout with a 120 px child gives 40, moving the
		// child right by 40.
		int wdiff  = (( r - l ) - firstChild.getWidth ()) / 2;
		int hdiff  = (( b - t ) - firstChild.getHeight ()) / 2;
		
		// center the first child
		firstChild.setLeft(firstChild.getLeft() + wdiff);
		firstChild.setTop(firstChild.getTop() + hdiff);
		firstChild.setRight(firstChild.getRight() + wdiff);
		firstChild.setBottom(firstChild.getBottom() + hdiff);
	}

}
