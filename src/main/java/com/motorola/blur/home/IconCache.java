/*
 * Maps each ComponentName to a label and an icon-sized bitmap, computed from the ResolveInfo the
 * first time a component is asked for. All access goes through the mCache monitor, so loads on a
 * worker thread and lookups on the UI thread do not collide. remove and flush drop entries so that
 * they are built again. Intents that don't resolve get one shared default bitmap.
 */
package com.motorola.blur.home;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Caches the title and icon of launcher activities by component.
 */
public class IconCache {

	/**
	 * One cached result; its fields are filled once and then only read.
	 */
	private static class CacheEntry {
		public Bitmap icon;
		public String title;
	}

	private final Context mContext;
	private final PackageManager mPackageManager;
	/**
	 * Unbounded: an entry stays until remove or flush.
	 */
	private final HashMap<ComponentName, CacheEntry> mCache =
			new HashMap<ComponentName, CacheEntry>();
	/**
	 * Built on first use and kept for the life of the cache.
	 */
	private Bitmap mDefaultIcon;

	public IconCache(Context context) {
		mContext = context;
		mPackageManager = context.getPackageManager();
	}

	/**
	 * Forgets one component, so that its title and icon are read again.
	 */
	public void remove(ComponentName componentName) {
		synchronized (mCache) {
			mCache.remove(componentName);
		}
	}

	/**
	 * Forgets everything, e.g. after a locale change.
	 */
	public void flush() {
		synchronized (mCache) {
			mCache.clear();
		}
	}

	/**
	 * Fills the application's title and icon from the cache, loading them once.
	 */
	public void getTitleAndIcon(ApplicationInfo application, ResolveInfo info) {
		synchronized (mCache) {
			// The application's componentName is the key. The ResolveInfo is read only when no
			// entry exists yet, so a later, newer ResolveInfo does not change a cached entry.
			final CacheEntry entry = cacheLocked(application.componentName, info);
			application.title = entry.title;
			application.iconBitmap = entry.icon;
		}
	}

	/**
	 * The icon of the activity the intent resolves to, or the default icon.
	 */
	public Bitmap getIcon(Intent intent) {
		synchronized (mCache) {
			// A null intent, an intent with no explicit component, or one that resolves to no
			// activity all fall back to the default icon.
			final ComponentName component = intent != null ? intent.getComponent() : null;
			final ResolveInfo resolveInfo = intent != null
					? mPackageManager.resolveActivity(intent, 0) : null;
			if (resolveInfo == null || component == null) {
				return getDefaultIcon();
			}
			// The key is the intent's own component, while the label and icon come from whatever
			// activity the intent resolves to.
			return cacheLocked(component, resolveInfo).icon;
		}
	}

	private Bitmap getDefaultIcon() {
		// Called only with mCache held, so it is built at most once.
		if (mDefaultIcon == null) {
			mDefaultIcon = Utilities.createIconBitmap(mPackageManager.getDefaultActivityIcon(),
					mContext);
		}
		return mDefaultIcon;
	}

	private CacheEntry cacheLocked(ComponentName componentName, ResolveInfo info) {
		// Callers must hold mCache. A miss loads the label and icon through the PackageManager and
		// stores them.
		CacheEntry entry = mCache.get(componentName);
		if (entry == null) {
			entry = new CacheEntry();
			final CharSequence label = info.loadLabel(mPackageManager);
			// With no label, the activity's class name becomes the title.
			entry.title = label != null ? label.toString() : info.activityInfo.name;
			entry.icon = Utilities.createIconBitmap(info.activityInfo.loadIcon(mPackageManager),
					mContext);
			mCache.put(componentName, entry);
		}
		return entry;
	}
}
