/*
 * Describes one launcher activity: its component, an explicit MAIN/LAUNCHER intent to start it,
 * whether it ships with the system image, and a title and icon that IconCache fills in. AppsModel
 * keys groups and usage by componentName and treats apps whose isSystem is false as downloaded.
 */
package com.motorola.blur.home;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;

/**
 * A launcher activity in the list of all applications; never stored itself.
 */
public class ApplicationInfo extends ItemInfo {

	public CharSequence title;
	public Intent intent;
	public ComponentName componentName;
	public Bitmap iconBitmap;

	/** True for an app of the system image, which cannot be uninstalled. */
	public boolean isSystem;

	public ApplicationInfo(ResolveInfo info, IconCache iconCache) {
		final String packageName = info.activityInfo.applicationInfo.packageName;
		// Built from the activity's own package and class name.
		componentName = new ComponentName(packageName, info.activityInfo.name);
		itemType = 0;
		container = -1;
		// setFlags replaces any flags, so the intent carries exactly these two.
		setActivity(componentName,
				Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// Tests the FLAG_SYSTEM bit of the owning application.
		isSystem = (info.activityInfo.applicationInfo.flags
				& android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0;
		// Runs last, so the object it receives already has its component and intent.
		iconCache.getTitleAndIcon(this, info);
	}

	final void setActivity(ComponentName className, int launchFlags) {
		intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(className);
		intent.setFlags(launchFlags);
	}

	public ShortcutInfo makeShortcut() {
		return new ShortcutInfo(this);
	}

	@Override
	public String toString() {
		return "ApplicationInfo(title=" + title + ")";
	}
}
