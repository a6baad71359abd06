/*
 * Builds, off the UI thread, one list of installed app widget providers with a positive minimum
 * size plus activities that handle ACTION_CREATE_SHORTCUT, sorted by name. It then passes that
 * list to the callback on the UI thread. Cancellation is checked between steps and releases the
 * launcher, package manager and list.
 */
package com.motorola.blur.home;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class UpgradePackageAsyncTask extends AsyncTask<Void, Void, Void> {
	Launcher mLauncher;
	PackageManager mPackageManager;
	/**
	 * Holds both AppWidgetProviderInfo and ResolveInfo entries, hence the Object element type.
	 */
	ArrayList<Object> mWidgets;
	UpgradePackageRunnable mPostExecute;

	UpgradePackageAsyncTask(Launcher launcher, PackageManager pm, UpgradePackageRunnable postExecute) {
		mLauncher = launcher;
		mPackageManager = pm;
		mPostExecute = postExecute;
	}

	/**
	 * Returns null so doInBackground can exit with return cleanup().
	 */
	private Void cleanup() {
		mLauncher = null;
		mPackageManager = null;
		if (mWidgets != null) {
			mWidgets.clear();
		}
		mPostExecute = null;
		return null;
	}

	@Override
	protected void onCancelled() {
		cleanup();
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (isCancelled()) {
			return cleanup();
		}

		mWidgets = new ArrayList<Object>();
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(mLauncher);
		List<AppWidgetProviderInfo> widgets = widgetManager.getInstalledProviders();
		if (isCancelled()) {
			return cleanup();
		}

		// Create a list of shortcuts
		Intent shortcutsIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
		List<ResolveInfo> shortcuts = mPackageManager.queryIntentActivities(shortcutsIntent, 0);


		if (isCancelled()) {
			return cleanup();
		}

		for (AppWidgetProviderInfo widget : widgets) {
			if (isCancelled()) {
				return cleanup();
			}

			// A zero or negative minimum drops the provider; for example, minWidth 0 with
			// minHeight 40 is skipped.
			if (widget.minWidth > 0 && widget.minHeight > 0) {
				mWidgets.add(widget);
			} else {
				// Widgets with invalid dimensions are skipped
				Log.e("AppsCustomizePagedView", "Widget " + widget.provider + " has invalid dimensions ("
				+ widget.minWidth + ", " + widget.minHeight + ")");
			}
		}
		mWidgets.addAll(shortcuts);

		if (isCancelled()) {
			return cleanup();
		}

		// Widgets and shortcuts are sorted together into one name order, not grouped by kind.
		Collections.sort(mWidgets, new LauncherModel.WidgetAndShortcutNameComparator(mPackageManager));

		return null;
	}

	@Override
	protected void onPostExecute(final Void result) {
		// A launcher that is finishing or destroyed gets no callback, and its references are
		// released instead.
		if (isCancelled() || mLauncher.isDestroyed() || mLauncher.isFinishing()) {
			cleanup();
		} else {
			mPostExecute.run(mWidgets);
		}
	}
}
