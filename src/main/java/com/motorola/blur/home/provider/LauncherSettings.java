package com.motorola.blur.home.provider;

import android.net.Uri;

/**
 * The contract of the home screen's items, served by WorkspaceProvider.
 */
public final class LauncherSettings {

	public static final String AUTHORITY = "com.motorola.blur.home.settings";

	/**
	 * Table "favorites": _id, title, intent, container, screen, cellX, cellY, spanX, spanY,
	 * itemType, appWidgetId, itemData, iconType, iconPackage, iconResource, icon, uri,
	 * displayMode.
	 */
	public static final class Favorites {

		public static final String TABLE_NAME = "favorites";

		/** The rows; changes through this uri notify observers. */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
				+ TABLE_NAME + "?notify=true");

		/** The same rows, with changes that notify nobody. */
		public static final Uri CONTENT_URI_NO_NOTIFICATION = Uri.parse("content://"
				+ AUTHORITY + "/" + TABLE_NAME + "?notify=false");

		/**
		 * The uri of one row.
		 */
		public static Uri getContentUri(long id, boolean notify) {
			return Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/" + id
					+ "?notify=" + notify);
		}
	}
}
