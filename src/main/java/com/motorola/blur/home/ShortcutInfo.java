/*
 * Holds an application or shortcut's title, launch intent and icon, with three ways out:
 * ContentValues for its favorites row, JSON for a saved profile, and a Parcel. The icon is either
 * a bitmap of its own, marked customIcon, or a package resource, or is filled lazily from
 * IconCache on the first getIcon. writeToParcel and CREATOR read and write the same fields in one
 * fixed order.
 */
package com.motorola.blur.home;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An application (itemType 0) or shortcut (itemType 1) on the workspace, in the hotseat or in a
 * user folder.
 */
public class ShortcutInfo extends ItemInfo implements Parcelable {

	public CharSequence title;

	/** The intent that launches the item. */
	public Intent intent;

	/** True when the icon is a bitmap of its own, stored with the row. */
	public boolean customIcon;

	/** The icon as a resource of another package, if the shortcut gave one. */
	public Intent.ShortcutIconResource iconResource;

	/**
	 * Null until set or looked up; getIcon fills it once and then keeps that bitmap.
	 */
	private Bitmap mIcon;

	public ShortcutInfo() {
	}

	public ShortcutInfo(ApplicationInfo info) {
		title = info.title != null ? info.title.toString() : null;
		// The intent is copied, so later changes to this item's intent leave the application's
		// intent alone.
		intent = new Intent(info.intent);
		customIcon = false;
		// Shares the application's bitmap object; customIcon stays false, so the icon is not
		// written as a blob.
		mIcon = info.iconBitmap;
		itemType = 0;
	}

	public void setIcon(Bitmap b) {
		mIcon = b;
	}

	/**
	 * The icon; without one of its own, the application's icon from the cache.
	 */
	public Bitmap getIcon(IconCache iconCache) {
		// Looked up once from the cache; a null or unresolvable intent stores the cache's default
		// icon.
		if (mIcon == null) {
			mIcon = iconCache.getIcon(intent);
		}
		return mIcon;
	}

	/**
	 * Makes this an application item that launches the given component.
	 */
	public final void setActivity(ComponentName className, int launchFlags) {
		// Replaces any earlier intent entirely, extras included.
		intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(className);
		// setFlags overwrites the flags and does not add to them.
		intent.setFlags(launchFlags);
		itemType = 0;
	}

	@Override
	void onAddToDatabase(ContentValues values) {
		super.onAddToDatabase(values);
		values.put("title", title != null ? title.toString() : null);
		values.put("intent", intent != null ? intent.toUri(0) : null);
		onAddIconToDatabase(values);
	}

	/**
	 * Writes the icon columns: a bitmap of its own, or another package's resource.
	 */
	void onAddIconToDatabase(ContentValues values) {
		if (customIcon) {
			values.put("iconType", 1);
			// With customIcon set but no bitmap, iconType 1 is written with no icon column.
			writeBitmap(values, mIcon);
		} else if (iconResource != null) {
			values.put("iconType", 0);
			values.put("iconPackage", iconResource.packageName);
			values.put("iconResource", iconResource.resourceName);
		}
	}

	/**
	 * An application is saved as its flattened component, as in the default profiles; another
	 * shortcut as its intent's URI.
	 */
	@Override
	public void onSaveValues(JSONObject values) throws JSONException {
		super.onSaveValues(values);
		values.put("title", title != null ? title.toString() : "");
		if (intent != null) {
			final ComponentName cn = intent.getComponent();
			// Example: an application launching com.example/.Main is saved as "com.example/.Main",
			// while a shortcut, or an application with no component, keeps its full intent URI.
			values.put("intent", itemType == 0 && cn != null ? cn.flattenToString()
					: intent.toUri(0));
		}
	}

	@Override
	public String toString() {
		return "ShortcutInfo(title=" + title + " " + super.toString() + ")";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match createFromParcel's read order field for field; adding a field
		// means adding it at the same place in both.
		dest.writeLong(id);
		dest.writeInt(itemType);
		dest.writeLong(container);
		dest.writeInt(screen);
		dest.writeInt(cellX);
		dest.writeInt(cellY);
		dest.writeInt(spanX);
		dest.writeInt(spanY);
		// Stored as a plain String, so any text styling of the title is lost.
		dest.writeString(title != null ? title.toString() : null);
		dest.writeParcelable(intent, flags);
		dest.writeInt(customIcon ? 1 : 0);
		dest.writeParcelable(iconResource, flags);
		dest.writeParcelable(mIcon, flags);
	}

	public static final Parcelable.Creator<ShortcutInfo> CREATOR =
			new Parcelable.Creator<ShortcutInfo>() {
		@Override
		public ShortcutInfo createFromParcel(Parcel source) {
			// The class's own loader is used, so Intent and ShortcutIconResource can be read back
			// from the parcel.
			final ClassLoader loader = ShortcutInfo.class.getClassLoader();
			final ShortcutInfo info = new ShortcutInfo();
			info.id = source.readLong();
			info.itemType = source.readInt();
			info.container = source.readLong();
			info.screen = source.readInt();
			info.cellX = source.readInt();
			info.cellY = source.readInt();
			info.spanX = source.readInt();
			info.spanY = source.readInt();
			info.title = source.readString();
			info.intent = source.readParcelable(loader);
			info.customIcon = source.readInt() != 0;
			info.iconResource = source.readParcelable(loader);
			info.mIcon = source.readParcelable(loader);
			return info;
		}

		@Override
		public ShortcutInfo[] newArray(int size) {
			return new ShortcutInfo[size];
		}
	};
}
