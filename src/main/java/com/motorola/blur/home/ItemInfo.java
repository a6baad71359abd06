/*
 * Holds the fields common to every favorites row and writes them either to ContentValues for the
 * provider or to JSON for a saved profile. Subclasses add their own columns by overriding both
 * writers and calling these first. The column names used here are the same as the ones
 * WorkspaceModel reads back.
 */
package com.motorola.blur.home;

import android.content.ContentValues;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item of the workspace: a row of the favorites table.
 */
public class ItemInfo {

	/** The row id; -1 until the item is stored. */
	public long id = -1;

	/** 0 application, 1 shortcut, 2 user folder, 3 live folder, 4 app widget. */
	public int itemType;

	/** -100 desktop, -200 hotseat, the id of a folder, or -1 when not stored. */
	public long container = -1;

	/**
	 * -1 until the item is placed; the placement and span fields map one to one onto the favorites
	 * columns.
	 */
	public int screen = -1;
	public int cellX = -1;
	public int cellY = -1;
	/**
	 * Spans default to one cell; only resizeItemInDatabase or a loaded row changes them.
	 */
	public int spanX = 1;
	public int spanY = 1;

	/**
	 * Writes the fields to the values of a favorites row; the id is not written.
	 */
	void onAddToDatabase(ContentValues values) {
		// The keys must match the favorites columns exactly, because WorkspaceModel reads them
		// back by these names.
		values.put("itemType", itemType);
		values.put("container", container);
		values.put("screen", screen);
		values.put("cellX", cellX);
		values.put("cellY", cellY);
		values.put("spanX", spanX);
		values.put("spanY", spanY);
	}

	/**
	 * Writes the fields to a workspace item of a profile's JSON.
	 */
	public void onSaveValues(JSONObject values) throws JSONException {
		values.put("itemType", itemType);
		values.put("container", container);
		values.put("screen", screen);
		values.put("cellX", cellX);
		values.put("cellY", cellY);
		values.put("spanX", spanX);
		values.put("spanY", spanY);
	}

	/**
	 * Called when the item's view leaves the workspace; permanent when the item is removed.
	 */
	void unbind(boolean permanent) {
	}

	/**
	 * A null bitmap writes nothing, so the icon column keeps whatever the row had or is left
	 * unset.
	 */
	static void writeBitmap(ContentValues values, Bitmap bitmap) {
		if (bitmap != null) {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument of 100 has no effect on it.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			values.put("icon", out.toByteArray());
		}
	}

	@Override
	public String toString() {
		return "Item(id=" + id + " type=" + itemType + " container=" + container + " screen="
				+ screen + " cellX=" + cellX + " cellY=" + cellY + " spanX=" + spanX + " spanY="
				+ spanY + ")";
	}
}
