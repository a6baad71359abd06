/*
 * Stores home screen items in one SQLite table behind a content provider, and every query, insert,
 * update and delete first turns its uri into a table, selection and arguments through
 * SqlArguments. Writes that change rows notify observers of the affected uri. On first start,
 * checkFavorites parses the current profile's workspace JSON and inserts its items without per-row
 * notification. Folders go in before their contents so the contents can be pointed at the folders'
 * new row ids, and one change notification then covers the whole load. A shared preference flag
 * limits this seeding to one completed run.
 */
package com.motorola.blur.home;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.motorola.blur.home.provider.LauncherSettings;
import com.motorola.blur.home.provider.LauncherSettings.Favorites;
import com.motorola.blur.home.util.Logger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the home screen's items: table "favorites" in launcher.db. A uri's "notify" parameter
 * (true when absent) tells whether a change notifies observers.
 */
public class WorkspaceProvider extends ContentProvider {
	private static final String TAG = "Launcher.WorkspaceProvider";

	static final String DATABASE_NAME = "launcher.db";
	/**
	 * Raising this makes onUpgrade drop the table and recreate it empty, so every stored item is
	 * lost.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String PARAMETER_NOTIFY = "notify";

	private static final String PREFERENCES = "com.motorola.blur.home.prefs";
	private static final String PREF_FAVORITES_CHECKED = "favorites_checked";

	/** Notified when the stored widgets have been replaced. */
	public static final Uri CONTENT_APPWIDGET_RESET_URI =
			Uri.parse("content://" + LauncherSettings.AUTHORITY + "/appWidgetReset");

	private SQLiteOpenHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		// The helper opens the database only on the first getReadableDatabase or
		// getWritableDatabase call, so onCreate does no disk work.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Only the uri's shape matters here: a row id makes where non-null and so gives an item
		// type, e.g. favorites/5 gives vnd.android.cursor.item/favorites while favorites gives
		// vnd.android.cursor.dir/favorites.
		final SqlArguments args = new SqlArguments(uri, null, null);
		return (args.where == null ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/")
				+ args.table;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		final SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
		final Cursor c = mOpenHelper.getReadableDatabase().query(args.table, projection,
				args.where, args.args, null, null, sortOrder);
		// Watching the requested uri lets a later notifyChange on it from a write tell the
		// cursor's observers to reload.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final SqlArguments args = new SqlArguments(uri, null, null);
		final long rowId = mOpenHelper.getWritableDatabase().insert(args.table, null, values);
		// SQLiteDatabase.insert returns -1 on failure; the null return tells the caller nothing
		// was stored, and no notification goes out.
		if (rowId <= 0) {
			return null;
		}
		final Uri result = ContentUris.withAppendedId(uri, rowId);
		// The notification names the new row's uri, not the table uri the caller passed.
		sendNotify(result);
		return result;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
		final int count = mOpenHelper.getWritableDatabase().delete(args.table, args.where,
				args.args);
		// No notification when nothing matched, so observers don't reload for a no-op.
		if (count > 0) {
			sendNotify(uri);
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		final SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
		final int count = mOpenHelper.getWritableDatabase().update(args.table, values,
				args.where, args.args);
		if (count > 0) {
			sendNotify(uri);
		}
		return count;
	}

	private void sendNotify(Uri uri) {
		// Only the exact string "false" suppresses the notification; an absent parameter or any
		// other value, such as "0", still notifies.
		if (!"false".equals(uri.getQueryParameter(PARAMETER_NOTIFY))) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
	}

	/**
	 * Seeds the favorites on the first run: the profiles are initialised from the defaults and
	 * the current profile's workspace is stored.
	 */
	public static void checkFavorites(Context context) {
		// The flag is set only after loading returns, so a process killed mid-load runs the whole
		// seeding again on the next call.
		if (!getSharedPreferences(context).getBoolean(PREF_FAVORITES_CHECKED, false)) {
			ProfileUtils.initializeFavorites(context);
			final String workspace = ProfileUtils.getFavoritesForLoad(context,
					ProfileUtils.getCurrentProfile(context));
			loadFavorites(context, workspace);
			setSharedBoolean(context, PREF_FAVORITES_CHECKED, true);
		}
	}

	/**
	 * Stores the items of a profile's workspace JSON and notifies the favorites and the widget
	 * reset uris. Folder contents name their folder by the "_id" the folder was saved with.
	 * Returns the number of items stored.
	 */
	static int loadFavorites(Context context, String workspace) {
		final ContentResolver cr = context.getContentResolver();
		int count = 0;
		JSONArray items;
		try {
			// Invalid JSON becomes an empty array, so nothing is stored, 0 is returned and both
			// notifications are still sent.
			items = new JSONArray(workspace);
		} catch (JSONException e) {
			Logger.w(TAG, e, "Couldn't parse workspace ", workspace);
			items = new JSONArray();
		}
		// Maps a folder's saved "_id" to the row id its insert produced; filled in the first pass
		// and read by valuesFromJSON in the second.
		final HashMap<Long, Long> folderIds = new HashMap<Long, Long>();
		// folders first, so that their contents can point at their new ids
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < items.length(); i++) {
				final JSONObject item = items.optJSONObject(i);
				// Pass 0 takes only itemType 2, pass 1 everything else; e.g.
				// [{itemType:0,container:7},{itemType:2,_id:7}] stores the folder first, maps 7 to
				// its new id, then stores the shortcut inside it although it came first.
				if (item == null || (item.optInt("itemType", 0) == 2) != (pass == 0)) {
					continue;
				}
				final ContentValues values = valuesFromJSON(item, folderIds);
				if (values == null) {
					Logger.w(TAG, "Skipping workspace item ", item);
					continue;
				}
				// A null uri means the insert failed: the item isn't counted, and a failed folder
				// leaves its contents unmapped, so they are skipped.
				final Uri uri = cr.insert(Favorites.CONTENT_URI_NO_NOTIFICATION, values);
				if (uri != null) {
					count++;
					// A folder saved without "_id" is still stored, but no item can be placed in
					// it.
					if (pass == 0 && item.has("_id")) {
						folderIds.put(item.optLong("_id"), ContentUris.parseId(uri));
					}
				}
			}
		}
		// These two notifications stand in for the per-row ones the inserts above leave out.
		cr.notifyChange(Favorites.CONTENT_URI, null);
		cr.notifyChange(CONTENT_APPWIDGET_RESET_URI, null);
		return count;
	}

	/**
	 * The row of one workspace item, or null when it can't be stored. An application's intent
	 * may be a flattened component ("package/class"); other intents are intent URIs.
	 */
	private static ContentValues valuesFromJSON(JSONObject item, HashMap<Long, Long> folderIds) {
		final ContentValues values = new ContentValues();
		final int itemType = item.optInt("itemType", 0);
		// Negative containers (default -100) are kept as they are; zero or above names a saved
		// folder id that must already be mapped, e.g. container 7 with 7→42 becomes 42, and an
		// unmapped one drops the item.
		long container = item.optLong("container", -100L);
		if (container >= 0) {
			final Long folderId = folderIds.get(container);
			if (folderId == null) {
				return null;
			}
			container = folderId;
		}
		String intent = item.optString("intent", null);
		// A type 0 intent without "#Intent" is read as a flattened component and rebuilt into a
		// launcher intent URI; a string without "/" gives no component and drops the item.
		if (itemType == 0 && intent != null && !intent.contains("#Intent")) {
			final ComponentName cn = ComponentName.unflattenFromString(intent);
			if (cn == null) {
				return null;
			}
			final Intent launch = new Intent(Intent.ACTION_MAIN);
			launch.addCategory(Intent.CATEGORY_LAUNCHER);
			launch.setComponent(cn);
			launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			intent = launch.toUri(0);
		}
		// Types 0 and 1 need an intent and type 4 needs a widget id; other types are stored
		// without either.
		if ((itemType <= 1 && TextUtils.isEmpty(intent))
				|| (itemType == 4 && !item.has("appWidgetId"))) {
			return null;
		}
		values.put("itemType", itemType);
		values.put("container", container);
		values.put("screen", item.optInt("screen", 0));
		values.put("cellX", item.optInt("cellX", 0));
		values.put("cellY", item.optInt("cellY", 0));
		// Absent spans default to one cell, and an absent position to screen 0, cell 0,0.
		values.put("spanX", item.optInt("spanX", 1));
		values.put("spanY", item.optInt("spanY", 1));
		values.put("title", item.optString("title", null));
		values.put("intent", intent);
		// Copied only when present, so an absent appWidgetId leaves the column default of -1.
		for (String key : new String[] { "appWidgetId", "displayMode" }) {
			if (item.has(key)) {
				values.put(key, item.optInt(key));
			}
		}
		for (String key : new String[] { "itemData", "uri" }) {
			// isNull is true both for a missing key and for JSON null, so either leaves the column
			// unset.
			if (!item.isNull(key)) {
				values.put(key, item.optString(key));
			}
		}
		return values;
	}

	public static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static void setSharedBoolean(Context context, String key, boolean value) {
		// commit writes the preference before returning, so the flag is saved once checkFavorites
		// finishes.
		getSharedPreferences(context).edit().putBoolean(key, value).commit();
	}

	/**
	 * Receives the wallpaper-changed broadcast, which HomeApplication also sends when a
	 * wallpaper change came before the model existed: the current profile's wallpaper is saved.
	 */
	public static class FavoritesReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any other action delivered here is ignored.
			if (Intent.ACTION_WALLPAPER_CHANGED.equals(intent.getAction())) {
				ProfileUtils.handleSystemWallpaperChanged(context);
			}
		}
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// valuesFromJSON never sets iconType, iconPackage, iconResource or icon, so they stay
			// null for seeded items.
			db.execSQL("CREATE TABLE favorites (" +
					"_id INTEGER PRIMARY KEY," +
					"title TEXT," +
					"intent TEXT," +
					"container INTEGER," +
					"screen INTEGER," +
					"cellX INTEGER," +
					"cellY INTEGER," +
					"spanX INTEGER," +
					"spanY INTEGER," +
					"itemType INTEGER," +
					"appWidgetId INTEGER NOT NULL DEFAULT -1," +
					"itemData TEXT," +
					"iconType INTEGER," +
					"iconPackage TEXT," +
					"iconResource TEXT," +
					"icon BLOB," +
					"uri TEXT," +
					"displayMode INTEGER" +
					");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The preference flag lives outside the database, so checkFavorites does not seed the
			// recreated table again.
			db.execSQL("DROP TABLE IF EXISTS favorites");
			onCreate(db);
		}
	}

	/**
	 * The table, selection and arguments of a uri: content://authority/favorites[/id].
	 */
	private static class SqlArguments {
		final String table;
		final String where;
		final String[] args;

		SqlArguments(Uri uri, String selection, String[] selectionArgs) {
			final java.util.List<String> segments = uri.getPathSegments();
			// Any path but favorites or favorites/<id> throws, including the appWidgetReset uri,
			// which serves only for notifications.
			if (segments.size() < 1 || segments.size() > 2
					|| !Favorites.TABLE_NAME.equals(segments.get(0))) {
				throw new IllegalArgumentException("Invalid URI: " + uri);
			}
			table = segments.get(0);
			if (segments.size() == 1) {
				where = selection;
				args = selectionArgs;
			} else {
				where = TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
				final int n = selectionArgs != null ? selectionArgs.length : 0;
				args = new String[n + 1];
				args[0] = segments.get(1);
				if (n > 0) {
					System.arraycopy(selectionArgs, 0, args, 1, n);
				}
			}
		}
	}
}
