/*
 * Stores a live folder's provider uri, base intent, display mode and icon, and writes them out as
 * a favorites row or as profile JSON. The constructor sets itemType 3, and WorkspaceModel rebuilds
 * these fields from the same columns.
 */
package com.motorola.blur.home;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A live folder (itemType 3): its contents come from a content provider's uri.
 */
public class LiveFolderInfo extends FolderInfo {

	/** The intent each item of the folder is launched with. */
	public Intent baseIntent;

	/**
	 * The provider uri that LiveFolder queries for the rows.
	 */
	public Uri uri;

	/** 1 grid, 2 list. */
	public int displayMode = 1;

	public Bitmap icon;

	public Intent.ShortcutIconResource iconResource;

	public LiveFolderInfo() {
		// Fixes the type here, so a folder built this way is written as a live folder.
		itemType = 3;
	}

	@Override
	void onAddToDatabase(ContentValues values) {
		super.onAddToDatabase(values);
		values.put("title", title != null ? title.toString() : null);
		values.put("uri", uri != null ? uri.toString() : null);
		if (baseIntent != null) {
			// No base intent leaves the intent column unset.
			values.put("intent", baseIntent.toUri(0));
		}
		// iconType is always 0, the resource kind; the package and resource columns are written
		// only when iconResource is set.
		values.put("iconType", 0);
		values.put("displayMode", displayMode);
		if (iconResource != null) {
			values.put("iconPackage", iconResource.packageName);
			values.put("iconResource", iconResource.resourceName);
		}
	}

	@Override
	public void onSaveValues(JSONObject values) throws JSONException {
		super.onSaveValues(values);
		// The JSON title is an empty string when there is none, while the database row gets null.
		values.put("title", title != null ? title.toString() : "");
		values.put("uri", uri != null ? uri.toString() : null);
		values.put("intent", baseIntent != null ? baseIntent.toUri(0) : null);
		values.put("displayMode", displayMode);
	}
}
