/*
 * Builds the launcher's shared objects when the process starts, and hooks them up to system
 * events. The icon cache is created first and handed to both the apps list and the workspace
 * model. Both are registered for package changes and external-storage app changes. A content
 * observer reloads the workspace whenever the favorites table changes. The apps model is created
 * lazily, and a background thread warms it up at startup.
 */
package com.motorola.blur.home;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

import com.motorola.blur.apps.AppsList;
import com.motorola.blur.apps.AppsModel;
import com.motorola.blur.home.provider.LauncherSettings;

public class HomeApplication extends Application {
	private static final String TAG = "HomeApplication";

	public IconCache mIconCache;
	private AppsModel mAppsModel;
	public WorkspaceModel mModel;
	public static HomeActivity.LocaleConfiguration sLocaleConfiguration;
	private AppsList mAppsList;
	/**
	 * The Handler is built during field initialization on the thread creating the application, so
	 * onChange is posted to that thread's looper.
	 */
	private final ContentObserver mFavoritesObserver = new ContentObserver(
			new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			// Marking the workspace dirty before startLoader makes the loader reload, not reuse,
			// what it has cached.
			mModel.setWorkspaceDirty();
			mModel.startLoader(HomeApplication.this, false);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mIconCache = new IconCache(this);
		mAppsList = new AppsList(this, mIconCache);
		mModel = new WorkspaceModel(this, mIconCache);

		// When profile setup is waiting for the model, an explicit WALLPAPER_CHANGED intent
		// addressed to FavoritesReceiver is sent to wake it.
		if (ProfileUtils.isWaitingForModel()) {
			Intent intent = new Intent("android.intent.action.WALLPAPER_CHANGED");
			ComponentName cn = new ComponentName(this.getBaseContext(),
					WorkspaceProvider.FavoritesReceiver.class);
			intent.setComponent(cn);
			sendBroadcast(intent);
		}

		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		// Package intents carry a package: URI, so the filter needs this data scheme to match
		// them.
		filter.addDataScheme("package");
		registerReceiver(mAppsList, filter);
		registerReceiver(mModel, filter);

		// External-application intents carry no data URI, and a filter with a data scheme would
		// not match them, so they need this separate filter.
		IntentFilter filter2 = new IntentFilter();
		filter2
				.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
		filter2
				.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
		registerReceiver(mAppsList, filter2);
		registerReceiver(mModel, filter2);

		ContentResolver resolver = getContentResolver();
		resolver.registerContentObserver(
				LauncherSettings.Favorites.CONTENT_URI, true,
				mFavoritesObserver);

		// Load the apps model in the background.
		new Thread(new Runnable() {
			public void run() {
				try {
					getAppsModel();
				} catch (Exception e) {
					Log.w(TAG, e);
				}
			}
		}).start();

	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		unregisterReceiver(mModel);
		ContentResolver resolver = getContentResolver();
		resolver.unregisterContentObserver(mFavoritesObserver);
	}

	/**
	 * Synchronized so that the startup thread and any other caller share one AppsModel and never
	 * build two.
	 */
	public synchronized AppsModel getAppsModel() {
		if (mAppsModel == null) {
			mAppsModel = new AppsModel(this);
		}
		return mAppsModel;
	}

	public AppsList getAppsList() {
		return mAppsList;
	}

	public IconCache getIconCache() {
		return mIconCache;
	}

	public WorkspaceModel getModel() {
		return mModel;
	}

	public void loadWorkspace() {
		if (mModel != null) {
			mModel.setWorkspaceDirty();
			mModel.startLoader(HomeApplication.this, false);
		}
	}
}
