/*
 * Keeps one in-memory copy of the favorites table and drives three flows over it. A load runs
 * loadWorkspace on a single worker HandlerThread under the model's monitor, then bindWorkspace
 * posts bind steps to the main thread through DeferredHandler, each dropped if a newer load has
 * stopped this one or the Callbacks have changed. Static database helpers write single rows and
 * clear mWorkspaceLoaded through sModel so the next load reads the table again. Profile saves and
 * switches write the loaded items as JSON to AppSettings and replace the favorites, also on the
 * worker. Package broadcasts delete or reload items.
 */
package com.motorola.blur.home;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcelable;
import android.os.Process;

import com.motorola.blur.home.provider.DeviceSetup.AppSettings;
import com.motorola.blur.home.provider.LauncherSettings.Favorites;
import com.motorola.blur.home.util.DefaultHotSeatLoaderHelper;
import com.motorola.blur.home.util.Logger;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The home screen's model: loads the favorites off the UI thread and binds them to the
 * Callbacks, writes item changes to WorkspaceProvider and saves and switches the profiles.
 */
public class WorkspaceModel extends BroadcastReceiver {
	static final String TAG = "Launcher.Model";

	/** Number of items bound per bindItems call. */
	private static final int ITEMS_CHUNK = 6;

	/**
	 * Column 0 is the row id and column 1 the intent URI; deletePackageItems reads them by index.
	 */
	private static final String[] ID_INTENT_PROJECTION = new String[] { "_id", "intent" };

	/**
	 * The most recently constructed model; the static helpers reach the instance through it and
	 * skip the dirty flag while it is null.
	 */
	private static WorkspaceModel sModel;

	private final IconCache mIconCache;
	private final DeferredHandler mHandler = new DeferredHandler();
	/**
	 * Handler of the one background thread started in the constructor; loads, saves, profile
	 * switches and package deletions all queue on it, so they run one at a time in posting order.
	 */
	private final Handler mWorker;
	/**
	 * Guards mCallbacks and mLoaderTask; the item lists are guarded by the model's own monitor
	 * instead.
	 */
	private final Object mLock = new Object();

	/**
	 * Held weakly, so a HomeActivity that has gone away can be collected; getCallbacks then
	 * returns null and loads stop binding.
	 */
	private WeakReference<Callbacks> mCallbacks;
	private LoaderTask mLoaderTask;

	/** False until the favorites have been read, and again once they changed. */
	private volatile boolean mWorkspaceLoaded;
	/** True while the current profile's saved workspace may differ from the favorites. */
	private volatile boolean mModelDirty;

	// The items of the last load; replaced as a whole by each load.
	private ArrayList<ItemInfo> mAllItems = new ArrayList<ItemInfo>();
	/**
	 * Items whose container is the desktop (-100), bound in chunks.
	 */
	private ArrayList<ItemInfo> mItems = new ArrayList<ItemInfo>();
	/**
	 * Items whose container is the hotseat (-200), plus the defaults filled in for the current
	 * profile.
	 */
	private ArrayList<ItemInfo> mHotseatItems = new ArrayList<ItemInfo>();
	/**
	 * Widgets of every screen, split into current and other screens at bind time.
	 */
	private ArrayList<HomeAppWidgetInfo> mAppWidgets = new ArrayList<HomeAppWidgetInfo>();
	/**
	 * User and live folders keyed by row id; user folders also hold their contents.
	 */
	private HashMap<Long, FolderInfo> mFolders = new HashMap<Long, FolderInfo>();

	/**
	 * What the model binds to: implemented by HomeActivity.
	 */
	public interface Callbacks {
		/**
		 * Asked on the worker thread by bindWorkspace, to decide which widgets are bound first.
		 */
		int getCurrentWorkspaceScreen();
		void startBinding();
		void bindHotSeats(ArrayList<ItemInfo> dockItems);
		void bindItems(ArrayList<ItemInfo> shortcuts, int start, int end);
		void bindFolders(HashMap<Long, FolderInfo> folders);
		void bindCurrentScreen(ArrayList<HomeAppWidgetInfo> appWidgets);
		void bindOthersScreens(ArrayList<HomeAppWidgetInfo> appWidgets);
		void finishBindingItems();
		void finishBindingIcons();
		/**
		 * Called directly from addShortCutView on the caller's thread, not through the bind queue.
		 */
		void addShortcutInPanel(ShortcutInfo info, WorkspacePanelView.CellInfo cell);
	}

	public WorkspaceModel(Context context, IconCache iconCache) {
		mIconCache = iconCache;
		final HandlerThread worker = new HandlerThread("launcher-loader",
				Process.THREAD_PRIORITY_BACKGROUND);
		worker.start();
		mWorker = new Handler(worker.getLooper());
		// Replaces any earlier model, so the static helpers always reach the newest one.
		sModel = this;
	}

	/**
	 * The application's model, or null before the application has created it.
	 */
	public static WorkspaceModel getModel() {
		return sModel;
	}

	public void setCallbacks(Callbacks callbacks) {
		synchronized (mLock) {
			mCallbacks = new WeakReference<Callbacks>(callbacks);
		}
	}

	public Callbacks getCallbacks() {
		synchronized (mLock) {
			return mCallbacks != null ? mCallbacks.get() : null;
		}
	}

	/** Runs the runnable on the model's worker thread; a negative delay runs it now. */
	public void postDelayed(Runnable runnable, long delay) {
		mWorker.postDelayed(runnable, Math.max(0, delay));
	}

	public void cancelPost(Runnable runnable) {
		// Removes only runnables still queued; one already running finishes.
		mWorker.removeCallbacks(runnable);
	}

	/**
	 * The next load reads the favorites again instead of binding the items already loaded.
	 */
	public void setWorkspaceDirty() {
		// Only the flag changes; the lists keep the old items until the next loadWorkspace
		// replaces them.
		mWorkspaceLoaded = false;
	}

	private static void markWorkspaceDirty() {
		// Reads the static once, so the null check and the call see the same instance; before any
		// model exists only the database is written.
		final WorkspaceModel model = sModel;
		if (model != null) {
			model.setWorkspaceDirty();
		}
	}

	// ------------------------------------------------------------------------------------------
	// Loader
	// ------------------------------------------------------------------------------------------

	/**
	 * Loads the workspace on the worker thread and binds it. A running load is stopped first.
	 * Nothing happens while no Callbacks are set.
	 */
	public void startLoader(Context context, boolean isLaunching) {
		synchronized (mLock) {
			// getCallbacks takes mLock again, which is allowed because Java monitors are
			// reentrant.
			if (getCallbacks() == null) {
				return;
			}
			if (mLoaderTask != null) {
				// The old task only sets its flag: if it is mid-load it still finishes
				// loadWorkspace but binds nothing, and any bind steps it already posted skip
				// themselves.
				mLoaderTask.stopLocked();
			}
			mLoaderTask = new LoaderTask(context, isLaunching);
			// The worker runs tasks one at a time, so the new load starts only after the stopped
			// one returns.
			mWorker.post(mLoaderTask);
		}
	}

	public void stopLoader() {
		synchronized (mLock) {
			if (mLoaderTask != null) {
				mLoaderTask.stopLocked();
				mLoaderTask = null;
			}
		}
	}

	/**
	 * Reads the favorites now, on the caller's thread.
	 */
	public void forceLoadWorkspace(Context context) {
		// Takes the model's monitor, the same one the loader and the saves hold, so it never
		// overlaps another read or write of the lists; it runs on whatever thread calls it.
		synchronized (this) {
			loadWorkspace(context);
		}
	}

	private class LoaderTask implements Runnable {
		private final Context mContext;
		private final boolean mIsLaunching;
		/**
		 * volatile, so a flag set by stopLocked on another thread is seen by the worker and by
		 * bind steps on the main thread.
		 */
		private volatile boolean mStopped;

		LoaderTask(Context context, boolean isLaunching) {
			mContext = context;
			mIsLaunching = isLaunching;
		}

		void stopLocked() {
			mStopped = true;
		}

		public void run() {
			// The user waits on a launch, so it loads at the normal priority.
			Process.setThreadPriority(mIsLaunching ? Process.THREAD_PRIORITY_DEFAULT
					: Process.THREAD_PRIORITY_BACKGROUND);
			// Checking mStopped inside the monitor means a load stopped before it began never
			// touches the lists.
			synchronized (WorkspaceModel.this) {
				if (mStopped) {
					return;
				}
				// Once loaded, the table is read again only after setWorkspaceDirty or a database
				// helper; otherwise the items already held are bound again.
				if (!mWorkspaceLoaded) {
					loadWorkspace(mContext);
				}
			}
			// Binding happens outside the monitor. bindWorkspace shares the item lists as they
			// are, which holds because loadWorkspace assigns new lists rather than editing the old
			// ones.
			if (!mStopped) {
				bindWorkspace();
			}
			// Drops back to background priority for the saves and package tasks that follow on the
			// same thread.
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		}

		/**
		 * Posts a bind step that runs only while this load is current and the callbacks
		 * unchanged.
		 */
		private void post(final Callbacks callbacks, final Runnable r) {
			mHandler.post(new Runnable() {
				public void run() {
					// Both conditions are checked again on the main thread when the step runs.
					// Example: a second startLoader after the first load's steps were posted turns
					// the rest of those steps into no-ops.
					if (!mStopped && getCallbacks() == callbacks) {
						r.run();
					}
				}
			});
		}

		private void bindWorkspace() {
			final Callbacks callbacks = getCallbacks();
			if (callbacks == null) {
				return;
			}
			// Local references pin this load's lists; a later loadWorkspace assigns new lists to
			// the fields without touching these.
			final ArrayList<ItemInfo> items = mItems;
			final ArrayList<ItemInfo> hotseat = mHotseatItems;
			// The folder map is copied, so the Callbacks get a map that a later load does not
			// change.
			final HashMap<Long, FolderInfo> folders = new HashMap<Long, FolderInfo>(mFolders);
			final int currentScreen = callbacks.getCurrentWorkspaceScreen();
			final ArrayList<HomeAppWidgetInfo> current = new ArrayList<HomeAppWidgetInfo>();
			final ArrayList<HomeAppWidgetInfo> others = new ArrayList<HomeAppWidgetInfo>();
			// A widget on the screen being shown goes to current and every other widget to others,
			// so the visible screen is filled before the rest.
			for (HomeAppWidgetInfo widget : mAppWidgets) {
				(widget.screen == currentScreen ? current : others).add(widget);
			}

			// The main handler runs posts in the order they were made, so the Callbacks always see
			// start, hotseat, desktop items, folders, current-screen widgets, other widgets, then
			// the two finish calls.
			post(callbacks, new Runnable() {
				public void run() {
					callbacks.startBinding();
				}
			});
			post(callbacks, new Runnable() {
				public void run() {
					callbacks.bindHotSeats(hotseat);
				}
			});
			final int n = items.size();
			// Example: 14 items give three steps, [0,6), [6,12) and [12,14); each is a separate
			// main-thread message, so the UI can draw between them. With no items, no bindItems
			// step is posted.
			for (int i = 0; i < n; i += ITEMS_CHUNK) {
				final int start = i;
				final int end = Math.min(i + ITEMS_CHUNK, n);
				post(callbacks, new Runnable() {
					public void run() {
						callbacks.bindItems(items, start, end);
					}
				});
			}
			post(callbacks, new Runnable() {
				public void run() {
					callbacks.bindFolders(folders);
				}
			});
			post(callbacks, new Runnable() {
				public void run() {
					callbacks.bindCurrentScreen(current);
				}
			});
			post(callbacks, new Runnable() {
				public void run() {
					callbacks.bindOthersScreens(others);
				}
			});
			post(callbacks, new Runnable() {
				public void run() {
					callbacks.finishBindingItems();
				}
			});
			post(callbacks, new Runnable() {
				public void run() {
					callbacks.finishBindingIcons();
				}
			});
		}
	}

	/**
	 * Reads every favorite into new lists: desktop items, hotseat items (the current profile's
	 * defaults when none is stored), folders with their contents, and widgets.
	 */
	private void loadWorkspace(Context context) {
		// Builds fresh lists and publishes them at the end, so readers holding the previous lists
		// never see a half-filled one; the caller must hold the model's monitor.
		final ArrayList<ItemInfo> all = new ArrayList<ItemInfo>();
		final ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
		final ArrayList<ItemInfo> hotseat = new ArrayList<ItemInfo>();
		final ArrayList<HomeAppWidgetInfo> widgets = new ArrayList<HomeAppWidgetInfo>();
		final HashMap<Long, FolderInfo> folders = new HashMap<Long, FolderInfo>();

		final Cursor c = context.getContentResolver().query(Favorites.CONTENT_URI, null, null,
				null, null);
		// A null cursor leaves everything empty, but the hotseat defaults are still filled in
		// below.
		if (c != null) {
			try {
				while (c.moveToNext()) {
					final ItemInfo item = itemFromCursor(context, c, folders);
					if (item == null) {
						continue;
					}
					all.add(item);
					// Widgets go to their own list whatever their container. Then -100 is the
					// desktop and -200 the hotseat, and any other container is a folder id, into
					// which only applications and shortcuts are filed. Folders themselves stay in
					// all and in the folder map.
					if (item instanceof HomeAppWidgetInfo) {
						widgets.add((HomeAppWidgetInfo) item);
					} else if (item.container == -100L) {
						items.add(item);
					} else if (item.container == -200L) {
						hotseat.add(item);
					} else if (item instanceof ShortcutInfo) {
						// A child row may come before its folder's row: the folder is created
						// empty here, and its own row later finds the same object and sets the
						// title.
						findOrMakeUserFolder(folders, item.container).add((ShortcutInfo) item);
					}
				}
			} finally {
				c.close();
			}
		}
		// Runs after the cursor is closed and before the lists are published, so the defaults are
		// part of this load's hotseat.
		DefaultHotSeatLoaderHelper.fillMissingHotSeats(context,
				ProfileUtils.getCurrentProfile(context), hotseat);

		mAllItems = all;
		mItems = items;
		mHotseatItems = hotseat;
		mAppWidgets = widgets;
		mFolders = folders;
		// Set last, so a load that throws leaves the flag false and the next load reads again.
		mWorkspaceLoaded = true;
	}

	/**
	 * A missing column makes getColumnIndexOrThrow throw IllegalArgumentException. A row of
	 * unknown type, or an application or shortcut whose intent won't parse, returns null and is
	 * skipped.
	 */
	private ItemInfo itemFromCursor(Context context, Cursor c, HashMap<Long, FolderInfo> folders) {
		final long id = c.getLong(c.getColumnIndexOrThrow("_id"));
		final int itemType = c.getInt(c.getColumnIndexOrThrow("itemType"));
		final String title = c.getString(c.getColumnIndexOrThrow("title"));
		final String intentUri = c.getString(c.getColumnIndexOrThrow("intent"));
		final ItemInfo item;
		switch (itemType) {
		case 0:
		case 1:
			final ShortcutInfo info = new ShortcutInfo();
			try {
				// A null intent column makes parseUri throw NullPointerException, which is caught
				// the same way as a malformed URI.
				info.intent = Intent.parseUri(intentUri, 0);
			} catch (URISyntaxException | NullPointerException e) {
				Logger.w(TAG, "Skipping item with bad intent ", intentUri);
				return null;
			}
			info.title = title;
			// iconType 1 with a stored blob makes the icon custom; a missing blob leaves the icon
			// to be filled from the cache on the first getIcon.
			if (c.getInt(c.getColumnIndexOrThrow("iconType")) == 1) {
				final byte[] data = c.getBlob(c.getColumnIndexOrThrow("icon"));
				if (data != null) {
					info.setIcon(BitmapFactory.decodeByteArray(data, 0, data.length));
					info.customIcon = true;
				}
			} else if (itemType == 1) {
				// Only shortcuts (type 1) read a resource icon; applications always take theirs
				// from IconCache.
				final String packageName = c.getString(c.getColumnIndexOrThrow("iconPackage"));
				final String resourceName = c.getString(c.getColumnIndexOrThrow("iconResource"));
				if (packageName != null && resourceName != null) {
					info.iconResource = new Intent.ShortcutIconResource();
					info.iconResource.packageName = packageName;
					info.iconResource.resourceName = resourceName;
					// loadIconResource returns null on failure, which also leaves getIcon to fall
					// back to the cache.
					info.setIcon(loadIconResource(context, info.iconResource));
				}
			}
			item = info;
			break;
		case 2:
			// The same object may already hold children added by earlier rows.
			final UserFolderInfo folder = findOrMakeUserFolder(folders, id);
			folder.title = title;
			item = folder;
			break;
		case 3:
			final LiveFolderInfo live = new LiveFolderInfo();
			live.title = title;
			try {
				// A bad base intent is logged and left null; the folder still loads, and
				// LiveFolder uses baseIntent only for rows without their own intent.
				live.baseIntent = intentUri != null ? Intent.parseUri(intentUri, 0) : null;
			} catch (URISyntaxException e) {
				Logger.w(TAG, "Bad live folder intent ", intentUri);
			}
			final String uri = c.getString(c.getColumnIndexOrThrow("uri"));
			live.uri = uri != null ? Uri.parse(uri) : null;
			live.displayMode = c.getInt(c.getColumnIndexOrThrow("displayMode"));
			final String packageName = c.getString(c.getColumnIndexOrThrow("iconPackage"));
			if (packageName != null) {
				live.iconResource = new Intent.ShortcutIconResource();
				live.iconResource.packageName = packageName;
				live.iconResource.resourceName = c.getString(
						c.getColumnIndexOrThrow("iconResource"));
				live.icon = loadIconResource(context, live.iconResource);
			}
			// Covers both no icon package and a resource that failed to load, so a live folder
			// always has a bitmap.
			if (live.icon == null) {
				live.icon = Utilities.createIconBitmap(context.getResources().getDrawable(
						R.drawable.ic_launcher_folder), context);
			}
			// Stored under its row id, so getFolderById and the bound folder map find it.
			folders.put(id, live);
			item = live;
			break;
		case 4:
			// The widget is built from its appWidgetId and itemData columns; the placement columns
			// are added below.
			item = new HomeAppWidgetInfo(c.getInt(c.getColumnIndexOrThrow("appWidgetId")),
					c.getString(c.getColumnIndexOrThrow("itemData")));
			break;
		default:
			Logger.w(TAG, "Unknown item type ", itemType);
			return null;
		}
		// The common columns are copied last, overwriting the defaults the constructors set, such
		// as container -1 and span 1.
		item.id = id;
		item.itemType = itemType;
		item.container = c.getLong(c.getColumnIndexOrThrow("container"));
		item.screen = c.getInt(c.getColumnIndexOrThrow("screen"));
		item.cellX = c.getInt(c.getColumnIndexOrThrow("cellX"));
		item.cellY = c.getInt(c.getColumnIndexOrThrow("cellY"));
		item.spanX = c.getInt(c.getColumnIndexOrThrow("spanX"));
		item.spanY = c.getInt(c.getColumnIndexOrThrow("spanY"));
		return item;
	}

	private static UserFolderInfo findOrMakeUserFolder(HashMap<Long, FolderInfo> folders,
			long id) {
		FolderInfo folder = folders.get(id);
		// instanceof is false for null, so an id not yet in the map gets a new user folder, which
		// is stored so later rows find the same object.
		if (!(folder instanceof UserFolderInfo)) {
			folder = new UserFolderInfo();
			folder.id = id;
			folders.put(id, folder);
		}
		return (UserFolderInfo) folder;
	}

	/**
	 * The icon of another package's resource, or null when it can't be loaded.
	 */
	private static Bitmap loadIconResource(Context context, Intent.ShortcutIconResource res) {
		try {
			final Resources resources = context.getPackageManager().getResourcesForApplication(
					res.packageName);
			// With a null type and package, getIdentifier needs a fully qualified name; it returns
			// 0 when nothing matches, and getDrawable(0) then throws into the catch below.
			final int id = resources.getIdentifier(res.resourceName, null, null);
			return Utilities.createIconBitmap(resources.getDrawable(id), context);
		} catch (Exception e) {
			Logger.w(TAG, "Could not load icon ", res.resourceName);
			return null;
		}
	}

	/**
	 * The folder with this id: the bound one, else the one stored; null when there is none.
	 */
	public FolderInfo getFolderById(Context context, HashMap<Long, FolderInfo> folders,
			long id) {
		// The database is queried only when the id is not in the given map.
		final FolderInfo folder = folders.get(id);
		if (folder != null) {
			return folder;
		}
		final Cursor c = context.getContentResolver().query(Favorites.CONTENT_URI, null,
				"_id=? AND (itemType=? OR itemType=?)",
				new String[] { String.valueOf(id), "2", "3" }, null);
		try {
			if (c != null && c.moveToFirst()) {
				// A fresh map is passed so the lookup never adds to the caller's folders; a user
				// folder read this way comes back with no contents.
				return (FolderInfo) itemFromCursor(context, c, new HashMap<Long, FolderInfo>());
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	public void dumpState() {
		Logger.d(TAG, "mWorkspaceLoaded=", mWorkspaceLoaded, " mModelDirty=", mModelDirty);
		Logger.d(TAG, "items=", mItems.size(), " hotseat=", mHotseatItems.size(), " folders=",
				mFolders.size(), " widgets=", mAppWidgets.size());
	}

	// ------------------------------------------------------------------------------------------
	// Database helpers
	// ------------------------------------------------------------------------------------------

	/**
	 * Stores a new item at the given place and sets its id.
	 */
	public static void addItemToDatabase(Context context, ItemInfo item, long container,
			int screen, int cellX, int cellY, boolean notify) {
		// The placement is set on the object before the insert, so it changes even if the insert
		// fails; the spans come from the item.
		item.container = container;
		item.screen = screen;
		item.cellX = cellX;
		item.cellY = cellY;
		final ContentValues values = new ContentValues();
		item.onAddToDatabase(values);
		final Uri result = context.getContentResolver().insert(
				notify ? Favorites.CONTENT_URI : Favorites.CONTENT_URI_NO_NOTIFICATION, values);
		if (result != null) {
			// parseId takes the number at the end of the returned uri, e.g. a uri ending in /42
			// gives id 42; a null result leaves the id as it was.
			item.id = ContentUris.parseId(result);
		}
		// Every helper clears mWorkspaceLoaded this way, so the next startLoader reads the table
		// again instead of binding old items.
		markWorkspaceDirty();
	}

	/**
	 * Moves a stored item to the given place, or stores it there when it is not stored yet.
	 */
	public static void addOrMoveItemInDatabase(Context context, ItemInfo item, long container,
			int screen, int cellX, int cellY) {
		// Id -1 means never stored and container -1 means never placed; either way a full insert
		// is made, without notification.
		if (item.id == -1 || item.container == -1) {
			addItemToDatabase(context, item, container, screen, cellX, cellY, false);
			return;
		}
		item.container = container;
		item.screen = screen;
		item.cellX = cellX;
		item.cellY = cellY;
		final ContentValues values = new ContentValues();
		// Only the placement columns are written; the spans and all other columns keep their
		// stored values.
		values.put("container", container);
		values.put("screen", screen);
		values.put("cellX", cellX);
		values.put("cellY", cellY);
		updateItem(context, item, values);
	}

	public static void resizeItemInDatabase(Context context, ItemInfo item, int cellX, int cellY,
			int spanX, int spanY) {
		item.cellX = cellX;
		item.cellY = cellY;
		item.spanX = spanX;
		item.spanY = spanY;
		final ContentValues values = new ContentValues();
		values.put("cellX", cellX);
		values.put("cellY", cellY);
		values.put("spanX", spanX);
		values.put("spanY", spanY);
		updateItem(context, item, values);
	}

	/**
	 * Writes all of the item's fields to its row.
	 */
	public static void updateItemInDatabase(Context context, ItemInfo item) {
		final ContentValues values = new ContentValues();
		item.onAddToDatabase(values);
		updateItem(context, item, values);
	}

	private static void updateItem(Context context, ItemInfo item, ContentValues values) {
		// Addresses the single row by the item's id, so the item must already have been stored.
		context.getContentResolver().update(Favorites.getContentUri(item.id, false), values,
				null, null);
		markWorkspaceDirty();
	}

	public static void deleteItemFromDatabase(Context context, ItemInfo item) {
		context.getContentResolver().delete(Favorites.getContentUri(item.id, false), null, null);
		markWorkspaceDirty();
	}

	/**
	 * Deletes the rows of the items inside the folder; the folder's own row stays.
	 */
	public static void deleteUserFolderContentsFromDatabase(Context context,
			UserFolderInfo info) {
		// Removes every row whose container is the folder's id in one statement, without
		// notification.
		context.getContentResolver().delete(Favorites.CONTENT_URI_NO_NOTIFICATION,
				"container=?", new String[] { String.valueOf(info.id) });
		markWorkspaceDirty();
	}

	/**
	 * Handles an UPDATE_SHORTCUT broadcast: every stored shortcut with the broadcast's
	 * EXTRA_SHORTCUT_INTENT gets its new name and icon.
	 */
	public static void updateMultItemFromDatabase(Context context, Intent data) {
		final Intent intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		if (intent == null) {
			Logger.w(TAG, "Cannot update shortcut without an intent: ", data);
			return;
		}
		// A scratch item that only turns the icon extras into columns through onAddIconToDatabase;
		// it is never stored itself.
		final ShortcutInfo info = new ShortcutInfo();
		final ContentValues values = new ContentValues();
		final String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
		if (name != null) {
			values.put("title", name);
		}
		setShortcutIcon(context, info, data.getExtras());
		// A bitmap extra yields iconType 1 and an icon blob, a resource extra yields iconType 0
		// with its package and resource, and with neither no icon columns are added.
		info.onAddIconToDatabase(values);
		// The method stops here only when neither a name nor an icon came with the broadcast.
		if (values.size() == 0) {
			Logger.w(TAG, "Nothing to update in shortcut");
			return;
		}
		// Matches rows by the exact stored intent string, so a stored URI that differs in any
		// character is not updated.
		context.getContentResolver().update(Favorites.CONTENT_URI, values, "intent=?",
				new String[] { intent.toUri(0) });
		markWorkspaceDirty();
	}

	// ------------------------------------------------------------------------------------------
	// Shortcuts
	// ------------------------------------------------------------------------------------------

	/**
	 * An application item for the activity the intent names, or null when it doesn't resolve.
	 */
	public ShortcutInfo getShortcutInfo(PackageManager manager, Intent intent, Context context) {
		final ResolveInfo resolveInfo = manager.resolveActivity(intent, 0);
		if (resolveInfo == null) {
			return null;
		}
		// The component is built from the resolved activity, so an implicit intent becomes an
		// explicit one.
		final ComponentName componentName = new ComponentName(
				resolveInfo.activityInfo.applicationInfo.packageName,
				resolveInfo.activityInfo.name);
		final ShortcutInfo info = new ShortcutInfo();
		// setActivity also sets itemType 0, making the result an application item.
		info.setActivity(componentName,
				Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		info.title = resolveInfo.activityInfo.loadLabel(manager);
		// The icon is taken now, so the item carries it before it is bound.
		info.setIcon(mIconCache.getIcon(info.intent));
		return info;
	}

	/**
	 * A shortcut item from the extras of a shortcut-creating result or an INSTALL_SHORTCUT
	 * broadcast: EXTRA_SHORTCUT_INTENT, _NAME and _ICON or _ICON_RESOURCE.
	 */
	public ShortcutInfo infoFromShortcutIntent(Context context, Bundle extras) {
		final ShortcutInfo info = new ShortcutInfo();
		info.itemType = 1;
		// A missing EXTRA_SHORTCUT_INTENT leaves the intent null, and the icon lookup below then
		// returns the default icon.
		info.intent = extras.getParcelable(Intent.EXTRA_SHORTCUT_INTENT);
		info.title = extras.getString(Intent.EXTRA_SHORTCUT_NAME);
		setShortcutIcon(context, info, extras);
		// Applies only when neither icon extra was usable; a resource icon that failed to load
		// still counts here, so the icon stays null until getIcon falls back to the cache.
		if (!info.customIcon && info.iconResource == null) {
			info.setIcon(mIconCache.getIcon(info.intent));
		}
		return info;
	}

	private static void setShortcutIcon(Context context, ShortcutInfo info, Bundle extras) {
		final Parcelable bitmap = extras != null
				? extras.getParcelable(Intent.EXTRA_SHORTCUT_ICON) : null;
		final Parcelable extra = extras != null
				? extras.getParcelable(Intent.EXTRA_SHORTCUT_ICON_RESOURCE) : null;
		// A bitmap extra wins over a resource extra; it is redrawn at icon size, so any size of
		// bitmap comes out as an icon-size square with its aspect kept.
		if (bitmap instanceof Bitmap) {
			final Drawable d = new BitmapDrawable(context.getResources(), (Bitmap) bitmap);
			info.setIcon(Utilities.createIconBitmap(d, context));
			info.customIcon = true;
		} else if (extra instanceof Intent.ShortcutIconResource) {
			// The resource is kept on the item even when its icon fails to load, so the row still
			// records the package and resource.
			info.iconResource = (Intent.ShortcutIconResource) extra;
			info.setIcon(loadIconResource(context, info.iconResource));
		}
	}

	/**
	 * Places an installed shortcut in the given cell: the Callbacks add it to the panel and the
	 * database; without Callbacks it is only stored.
	 */
	public void addShortCutView(Context context, Bundle extras,
			WorkspacePanelView.CellInfo cell) {
		final ShortcutInfo info = infoFromShortcutIntent(context, extras);
		final Callbacks callbacks = getCallbacks();
		if (callbacks != null) {
			callbacks.addShortcutInPanel(info, cell);
		} else {
			// -100 is the desktop container; the row goes in without notification.
			addItemToDatabase(context, info, -100L, cell.screen, cell.cellX, cell.cellY, false);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Profiles
	// ------------------------------------------------------------------------------------------

	/**
	 * The current profile's saved workspace is out of date; it is saved with the next save.
	 */
	public void setDirty(Context context) {
		// Only the flag changes; nothing is written until saveModel or saveModelNow runs.
		mModelDirty = true;
	}

	/**
	 * Saves the loaded workspace to the current profile on the worker thread.
	 */
	public void saveModel(final Context context) {
		// Set before posting, so saveModelNow on the worker does not return early.
		mModelDirty = true;
		mWorker.post(new Runnable() {
			public void run() {
				saveModelNow(context);
			}
		});
	}

	/**
	 * Saves the loaded workspace to the current profile now.
	 */
	public void saveModelNow(Context context) {
		// Holds the model's monitor, so mAllItems can't be replaced by a load halfway through the
		// loop.
		synchronized (this) {
			if (!mModelDirty) {
				return;
			}
			final JSONArray workspace = new JSONArray();
			// Saves mAllItems, including folder contents and widgets, as one JSON object each; an
			// item that fails is logged and left out while the rest are still saved.
			for (ItemInfo item : mAllItems) {
				final JSONObject values = new JSONObject();
				try {
					item.onSaveValues(values);
					workspace.put(values);
				} catch (JSONException e) {
					Logger.w(TAG, e, "Couldn't save ", item);
				}
			}
			// The whole array is stored as one string under the current profile's workspace key,
			// replacing what was there.
			AppSettings.setAppSettings(context.getContentResolver(),
					ProfileUtils.appSettingsWorkspaceKey(ProfileUtils.getCurrentProfile(context)),
					workspace.toString());
			mModelDirty = false;
		}
	}

	/**
	 * Saves the current profile's workspace, read from the database, and its wallpaper.
	 */
	public void saveCurrentProfileInfo(final Context context) {
		mWorker.post(new Runnable() {
			public void run() {
				synchronized (WorkspaceModel.this) {
					// Reads the table again first, so the save matches the database rather than
					// the last load; this also sets mWorkspaceLoaded.
					loadWorkspace(context);
					// Forces the save even when nothing was marked dirty.
					mModelDirty = true;
					saveModelNow(context);
				}
				// The wallpaper is saved outside the model's monitor, after the workspace.
				ProfileUtils.saveWallpaperIfDirty(context);
			}
		});
	}

	/**
	 * Saves the current profile, then replaces the favorites with the other profile's
	 * workspace, sets its wallpaper and reloads. HomeActivity.finishBindingItems ends the
	 * switch.
	 */
	public void switchProfile(final Context context, final int toProfile) {
		mWorker.post(new Runnable() {
			public void run() {
				final ContentResolver cr = context.getContentResolver();
				synchronized (WorkspaceModel.this) {
					// The outgoing profile is saved from the current table before anything
					// changes.
					loadWorkspace(context);
					mModelDirty = true;
					saveModelNow(context);

					ProfileUtils.profileChanging();
					// The current profile changes before the new workspace is read, so later
					// getCurrentProfile calls and the hotseat defaults refer to the new profile.
					ProfileUtils.setCurrentProfile(context, toProfile);
					String workspace = AppSettings.getAppSettings(cr,
							ProfileUtils.appSettingsWorkspaceKey(toProfile));
					// A profile that was never saved falls back to its default favorites from
					// ProfileUtils.
					if (workspace == null) {
						workspace = ProfileUtils.getFavoritesForLoad(context, toProfile);
					}
					// Empties the whole table without notification before loadFavorites writes the
					// new profile's items.
					cr.delete(Favorites.CONTENT_URI_NO_NOTIFICATION, null, null);
					WorkspaceProvider.loadFavorites(context, workspace);
					// Clears mWorkspaceLoaded, which loadWorkspace set above, so the load below
					// reads the new table.
					setWorkspaceDirty();
				}
				ProfileUtils.setWallpaper(context, toProfile);
				// startLoader posts its task behind this one on the same worker, and does nothing
				// while no Callbacks are set.
				startLoader(context, false);
			}
		});
	}

	// ------------------------------------------------------------------------------------------
	// Package changes
	// ------------------------------------------------------------------------------------------

	/**
	 * A removed package's applications and shortcuts are deleted; any other package change
	 * reloads the workspace, whose icons may have changed.
	 */
	@Override
	public void onReceive(final Context context, Intent intent) {
		final String action = intent.getAction();
		// A removal that is part of an update (EXTRA_REPLACING) takes the reload branch instead,
		// so the package's items survive.
		if (Intent.ACTION_PACKAGE_REMOVED.equals(action)
				&& !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
			// Package broadcasts carry a package: uri whose scheme-specific part is the package
			// name.
			final String packageName = intent.getData().getSchemeSpecificPart();
			// The scan and deletes run on the worker, after any load or save already queued there.
			mWorker.post(new Runnable() {
				public void run() {
					deletePackageItems(context, packageName);
				}
			});
		} else if (action != null) {
			// Any other non-null action, such as a package being added or changed, reloads every
			// item.
			setWorkspaceDirty();
			startLoader(context, false);
		}
	}

	private static void deletePackageItems(Context context, String packageName) {
		final ContentResolver cr = context.getContentResolver();
		// Only applications and shortcuts are checked; folders and widgets belonging to the
		// package stay.
		final Cursor c = cr.query(Favorites.CONTENT_URI, ID_INTENT_PROJECTION,
				"itemType=? OR itemType=?", new String[] { "0", "1" }, null);
		if (c == null) {
			return;
		}
		int count = 0;
		try {
			while (c.moveToNext()) {
				try {
					// A null intent column makes parseUri throw NullPointerException, which the
					// catch treats like a bad URI and skips.
					final Intent intent = Intent.parseUri(c.getString(1), 0);
					final ComponentName cn = intent.getComponent();
					// Only explicit intents whose component is in the package match; an intent
					// with no component is kept.
					if (cn != null && packageName.equals(cn.getPackageName())) {
						// Deletes one row at a time through its own uri; count adds up the rows
						// removed.
						count += cr.delete(Favorites.getContentUri(c.getLong(0), false), null,
								null);
					}
				} catch (URISyntaxException | NullPointerException e) {
					// not an intent of the package
				}
			}
		} finally {
			c.close();
		}
		// Only when something was removed: the model reads the table again on its next load and
		// observers of the favorites are told once.
		if (count > 0) {
			markWorkspaceDirty();
			cr.notifyChange(Favorites.CONTENT_URI, null);
		}
	}
}
