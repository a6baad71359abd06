/*
 * Holds the launch mode (recent, main key or shortcut) in static fields shared process-wide, plus
 * the group id parsed from a shortcut URI; callers set the mode and later read it back.
 */
package com.motorola.blur.apps;

import android.net.Uri;

public class AppsViewLaunchMode {
	public static final int LAUNCH_RECENT = 0;
	public static final int LAUNCH_MAINKEY = 1;
	public static final int LAUNCH_SHORTCUT = 2;
	static int mCurrentLaunchMode = -1;
	static long mblLaunchFromGroupId = -1;
	
	public static void setLaunchMode(int LaunchMode, Uri uri) {
		mCurrentLaunchMode = LaunchMode;
		// Only shortcut launches touch the group id, so other modes keep whatever id an earlier
		// shortcut stored.
		if (AppsViewLaunchMode.LAUNCH_SHORTCUT == LaunchMode) {
			if (uri == null) {
				mblLaunchFromGroupId = -1;
			} else {
				String id = uri.getLastPathSegment();
				if (null == id) {
					mblLaunchFromGroupId = -1;
				} else {
					// A last path segment such as "12" gives 12; a non-numeric segment makes
					// parseLong throw NumberFormatException.
					mblLaunchFromGroupId = Long.parseLong(id);
				}
			}
		}
    }
	
	public static int getLaunchMode() {
		return mCurrentLaunchMode;
    }
	
	public static long getGroupIdFromShortCut() {
		return mblLaunchFromGroupId;
    }
	
	/**
	 * Clears only the mode; the stored group id stays.
	 */
	public static void reSetLaunchMode() {
		mCurrentLaunchMode = -1;
    }
}
