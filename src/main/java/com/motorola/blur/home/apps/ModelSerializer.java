/*
 * Saves the apps grouping model (groups, the groups each app belongs to, and folders with their
 * apps) from the apps provider into one JSON string in shared preferences, and rebuilds database
 * rows from that string. run reads four queries in a fixed order and writes the result with one
 * preferences edit; each query phase catches its own errors, so a failure there leaves only that
 * array short. load falls back to a product-config raw resource when preferences hold nothing. It
 * must insert groups before apps and launcher shortcuts, because the file-to-database group id map
 * it builds is what translates the group ids those later steps refer to.
 */
package com.motorola.blur.home.apps;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.motorola.blur.home.LauncherApplication;
import com.motorola.blur.home.LauncherSettings;
import com.motorola.blur.home.product.config.ProductConfigManager;
import com.motorola.blur.home.util.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Running this saves the current model; load is called separately with the provider's own database
 * so rows go in through insertInternal and updateInternal rather than the content resolver.
 */
class ModelSerializer implements Runnable {
    static final String PREFS_FILE_SETTINGS = "AppsModel";
    static final String KEY_SETTINGS = "com.motorola.blur.home.AppsModel";

    static final String KEY_GROUPS = "groups";
    static final String KEY_APPS = "apps";
    static final String KEY_FOLDERS = "folders";

    static final String KEY_ID = "id";
    static final String KEY_NAME = "name";
    static final String KEY_TYPE = "type";
    static final String KEY_SORT = "sort";
    static final String KEY_ICON = "icon";
    /**
     * Folder objects reuse the "name" key for the folder title, and each object in a folder's
     * "apps" array is also keyed by "name".
     */
    static final String KEY_FOLDER = "name";

    static final String PRODUCT_CONFIG_APPSMODEL = "appsmodel";

    /**
     * Caps groups in load, where the counter already starts at three for the defaults, so at most
     * five groups from the file get new rows; also the initial capacity of the id map.
     */
    static final int MAX_GROUPS_FLEX = 8;

    private static final String TAG = "ModelSerializer";

    private final Context mContext;
    private final ProductConfigManager mConfig;

    ModelSerializer(Context context) {
        mContext = context;
        LauncherApplication launcher = (LauncherApplication) context.getApplicationContext();
        // The application context must be a LauncherApplication, or this cast throws and no
        // serializer is made.
        mConfig = launcher.getConfigManager();
    }

    @Override
    public void run() {
        final ContentResolver cr = mContext.getContentResolver();

        JSONArray groups = new JSONArray();
        JSONArray apps = new JSONArray();
        JSONArray folders = new JSONArray();
        Cursor cursor;

        // Get all the groups.
        cursor = cr.query(AppsSchema.Groups.CONTENT_URI,
                AppsSchema.Groups.PROJECTION, null, null, "_id");
        try {
            // A null cursor just leaves the groups array empty instead of throwing.
            while (cursor != null && cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String name = cursor.getString(1);
                int type = cursor.getInt(2);
                int sort = cursor.getInt(3);
                int icon = cursor.getInt(4);
                JSONObject group = new JSONObject();
                group.put(KEY_ID, id);
                group.put(KEY_NAME, name);
                group.put(KEY_TYPE, type);
                // Sort and icon set are stored by name, not index, so load resolves them again
                // with getSortFromName and getIconSetFromName. An index outside either array
                // throws, and the catch ends the whole loop, keeping only the groups already
                // added.
                group.put(KEY_SORT, AppsSchema.Groups.SORT_NAMES[sort]);
                group.put(KEY_ICON, mConfig.getStringArray("icon_set_names")[icon]);
                groups.put(group);
            }
        } catch (Exception e) {
            Logger.w(TAG, e, "Error loading groups");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Get each group for every app.
        HashMap<Long, HashSet<Long>> ag_map = new HashMap<Long, HashSet<Long>>();
        cursor = cr.query(AppsSchema.Members.CONTENT_URI,
                AppsSchema.Members.PROJECTION, null, null, "apps_id");
        // -1 marks that no app row has been seen yet.
        long app_id = -1;
        HashSet<Long> groupIds = null;
        try {
            while (cursor != null && cursor.moveToNext()) {
                // Column 1 is the app id and column 2 the group id; rows come ordered by apps_id.
                long cur_app_id = cursor.getLong(1);
                long g_id = cursor.getLong(2);

                // Rows are sorted by app, so a new app id closes the previous set
                if (cur_app_id != app_id) {
                    if (app_id != -1 && !groupIds.isEmpty()) {
                        ag_map.put(app_id, groupIds);
                        // Clearing the reference makes the next app start a fresh set. For rows
                        // (5,1),(5,2),(7,1) the map ends as {5:{1,2}, 7:{1}}.
                        groupIds = null;
                    }
                    app_id = cur_app_id;
                }

                if (groupIds == null) {
                    groupIds = new HashSet<Long>();
                }
                groupIds.add(g_id);
            }
            // Flushes the last app's set after the loop; with no rows app_id is still -1, so the
            // null set is never touched.
            if (app_id != -1 && !groupIds.isEmpty()) {
                ag_map.put(app_id, groupIds);
            }
        } catch (Exception e) {
            Logger.w(TAG, e, "Error loading group membership");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Now get all the apps.
        cursor = cr.query(AppsSchema.Apps.CONTENT_URI,
                AppsSchema.Apps.PROJECTION, null, null, "_id");
        try {
            while (cursor != null && cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String comp = cursor.getString(1);
                HashSet<Long> groups_ids = ag_map.get(id);
                // Apps with no group membership are left out, so load recreates only apps that
                // belong to at least one group.
                if (groups_ids != null && groups_ids.size() > 0) {
                    JSONArray j_groups = new JSONArray();
                    for (long g : groups_ids) {
                        j_groups.put(g);
                    }
                    JSONObject app = new JSONObject();
                    app.put(KEY_NAME, comp);
                    app.put(KEY_GROUPS, j_groups);
                    apps.put(app);
                }
            }
        } catch (Exception e) {
            Logger.w(TAG, e, "Error loading apps");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Now Folders
        cursor = cr.query(AppsSchema.Folders.CONTEN_URI_ALL, AppsSchema.Folders.PROJECTION_ALL,
                "folders._id=relationship.folder_id AND appstofolder._id=relationship.app_id",
                null, null);
        // Tracks the folder of the previous row; a new folder object starts whenever the id
        // changes, so each run of consecutive rows with one id becomes one folder entry.
        long folderId = -1;
        JSONObject currentFolder = null;
        JSONArray currentFolderApps = null;
        try {
            while (cursor != null && cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String name = cursor.getString(1);
                String component = cursor.getString(2);

                if (folderId != id) {
                    currentFolder = new JSONObject();
                    currentFolder.put(KEY_FOLDER, name);
                    currentFolderApps = new JSONArray();
                    folderId = id;
                    folders.put(currentFolder);
                }

                JSONObject app = new JSONObject();
                app.put(KEY_NAME, component);
                currentFolderApps.put(app);

                // putOpt stores the array object itself, so apps appended on later rows of the
                // same folder end up in it too.
                currentFolder.putOpt(KEY_APPS, currentFolderApps);
            }
        } catch (Exception e) {
            Logger.w(TAG, e, "Error loading folders");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Store it in prefs.
        try {
            // Produces {"groups":[...],"apps":[...],"folders":[...]}; apply commits the edit
            // asynchronously.
            JSONObject model = new JSONObject();
            model.put(KEY_GROUPS, groups);
            model.put(KEY_APPS, apps);
            model.put(KEY_FOLDERS, folders);

            String json = model.toString();
            SharedPreferences.Editor editor = mContext.getSharedPreferences(
                    PREFS_FILE_SETTINGS, Context.MODE_PRIVATE).edit();
            editor.putString(KEY_SETTINGS, json);
            editor.apply();
        } catch (JSONException e) {
            Logger.e(TAG, e, "Unable to serialize app groups");
        }
    }

    /**
     * Rebuilds groups, app memberships, folders and group shortcuts from the saved JSON. Each
     * array element is read in its own try, so one bad entry is skipped and the rest still load.
     */
    void load(AppsProvider provider, SQLiteDatabase db) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                PREFS_FILE_SETTINGS, Context.MODE_PRIVATE);
        String json = prefs.getString(KEY_SETTINGS, null);
        // With no saved model the product-config default is used; if that is also absent nothing
        // is inserted and launcher shortcuts are left untouched.
        if (TextUtils.isEmpty(json)) {
            json = getInitialSetup();
            if (TextUtils.isEmpty(json)) {
                Logger.w(TAG, "App settings not found in setup or prefs");
                return;
            }
        }

        JSONArray groups = null;
        JSONArray apps = null;
        JSONArray folders = null;
        try {
            JSONObject model = new JSONObject(json);
            groups = model.optJSONArray(KEY_GROUPS);
            apps = model.optJSONArray(KEY_APPS);
            folders = model.optJSONArray(KEY_FOLDERS);
        } catch (JSONException e) {
            Logger.e(TAG, e, "Unable to read application group settings");
            // Fall through and do as much as possible
        }

        final int groupCount = (groups == null) ? 0 : groups.length();
        final int appCount = (apps == null) ? 0 : apps.length();
        final int folderCount = (folders == null) ? 0 : folders.length();

        String name = null;

        // groups is serialized as an array of objects, so that meta
        // information is encoded along with each group.
        //
        // For example:
        // "groups":[{id:0, "name":"Social","sort"="LastMessage", ...}, ...]
        //
        int groupcount = 3;     // Number of groups created so far, including defaults

        // Remember id mapping from file to database.  We need this later when we see
        // group ids inside other structures, such as launcher items
        final SparseIntArray fileToDBids = new SparseIntArray(MAX_GROUPS_FLEX);

        for (int i = 0; i < groupCount; ++i) {
            name = null;
            try {
                JSONObject group = groups.getJSONObject(i);
                // A missing id becomes -1; the group is still created and mapped under key -1.
                final int id = group.optInt(KEY_ID, -1);
                name = group.optString(KEY_NAME, null);
                if (id < 0) {
                    Logger.w(TAG, "Unable to read group with id=", id, ", name=", name);
                    // Fall through and do as much as possible
                }

                // Generate a new id only if it is under max
                if (groupcount >= MAX_GROUPS_FLEX) {
                    // If not, then ignore it.  The app
                    // associations for this group will be a no-op
                    Logger.w(TAG, "Ignoring group ", name, ": max=", MAX_GROUPS_FLEX);
                    // Groups past the cap get no row and no map entry, so apps naming them only
                    // log "Unknown group".
                    continue;
                }

                // A missing type, or type 3, becomes 100, which addGroup treats as a new custom
                // group. Any other non-negative type updates the predefined row of that type and
                // returns -1, so that file id is not mapped either.
                int type = group.optInt(KEY_TYPE, 100);
                if (type == 3) {
                    type = 100; // default type
                }
                String sort = group.optString(KEY_SORT);
                String icon = group.optString(KEY_ICON);
                // optString yields an empty string for a missing key, which matches no name, so
                // sort falls back to index 0 and the icon set to index 3.
                int sortIdx = getSortFromName(sort, 0);
                int iconIdx = getIconSetFromName(icon, 3);
                final long newId = addGroup(provider, db, name, type, sortIdx, iconIdx);
                // For example, file group 12 inserted as row 9 gives the map {12:9} and raises
                // groupcount from 3 to 4; a failed insert leaves both unchanged.
                if (newId > 0) {
                    fileToDBids.put(id, (int)(newId));
                    ++groupcount;
                }
            } catch (JSONException e) {
                Logger.e(TAG, e, "Unable to read settings for group ", name);
                // Fall through and do as much as possible
            }
        }

        // The apps arrays correlates a component string with one or more
        // group ids, allowing launcher to know which group an app is in.
        // For example:
        // "apps":[{"name":"com.android.email@com.android.Email",groups:[0, 12]}, ...]
        for (int i = 0; i < appCount; ++i) {
            String component = null;
            try {
                JSONObject app = apps.getJSONObject(i);
                // A missing name throws before any insert, skipping the app. Once addApp has run,
                // a bad group id later in the list keeps the memberships already added.
                component = app.getString(KEY_NAME);
                final long app_id = addApp(provider, db, component);
                final JSONArray g_ids = app.optJSONArray(KEY_GROUPS);
                final int length = (g_ids == null) ? 0 : g_ids.length();
                // Associate app with all group ids it belongs to
                for (int j = 0; j < length; ++j) {
                    final int file_id = g_ids.getInt(j);
                    // indexOfKey is checked first because SparseIntArray.get returns 0 for an
                    // absent key, which would look like a real id.
                    if (fileToDBids.indexOfKey(file_id) < 0) {
                        Logger.w(TAG, "Unknown group ", file_id, " for app ", component);
                    } else {
                        final long group_id = fileToDBids.get(file_id);
                        addAppToGroup(provider, db, app_id, group_id);
                    }
                }
            } catch (JSONException e) {
                Logger.e(TAG, e, "Unable to read settings for app ", component);
                // Fall through and do as much as possible
            }
        }

        // Add folder to the database
        for (int i = 0; i < folderCount; ++i) {
            String folderid = null;
            try {
                JSONObject folder = folders.getJSONObject(i);
                // A folder without a title throws here and is skipped entirely.
                folderid = folder.getString(KEY_FOLDER);

                // Add the folder
                final long folder_id = addFolder(provider, db, folderid);

                // For each folder, extract the list of apps.
                JSONArray folderApps = folder.optJSONArray("apps");
                final int length = (folderApps == null) ? 0 : folderApps.length();

                // Now insert the apps in the folder, if any and associate them to their folder id
                for (int j = 0; j < length; ++j) {
                    final JSONObject appname = folderApps.getJSONObject(j);
                    String app_name = appname.getString(KEY_NAME);
                    // Each listed app gets a new AppsToFolder row even if the same component
                    // appears in another folder, and that row is then linked to this folder.
                    long app_id2 = addAppToFolder(provider, db, app_name);
                    addRelationship(provider, db, app_id2, folder_id);
                }
            } catch (JSONException e) {
                Logger.e(TAG, e, "Unable to read settings for folder ", folderid);
                // Fall through and do as much as possible
            }
        }

        // If we've added a group, then we need to fixup any launcher
        // shortcuts that point to a group in the list.
        //
        // We encode a group shortcut launcher item similar to an app
        // item, with the group id stored in the intent data field:
        //   "intent":"groups://xxx",title=Games";
        if (fileToDBids.size() > 0) {

            // Get all group launcher items
            final ContentResolver cr = mContext.getContentResolver();
            final Cursor items = cr.query(LauncherSettings.Favorites.CONTENT_URI,
                    new String[] {
                        "_id",
                        "intent" },
                    "itemType='1' AND intent LIKE 'groups://%'",
                    null, null);

            if (items != null) {
                while (items.moveToNext()) {
                    final Uri item_uri = ContentUris.withAppendedId(
                            LauncherSettings.Favorites.CONTENT_URI, items.getLong(0));
                    String item_intent = items.getString(1);
                    // Crack out the group id
                    try {
                        Intent item = Intent.parseUri(item_intent, 0);
                        // The intent data's last path segment is taken as the file's group id and
                        // looked up in the same map the apps used.
                        int file_id = Integer.parseInt(item.getData().getLastPathSegment());
                        if (fileToDBids.indexOfKey(file_id) >= 0) {
                            int group_id = fileToDBids.get(file_id);
                            // Rewrite this intent with the correct group id
                            item = GroupItem.createGroupIntent(group_id);
                            item_intent = item.toUri(0);
                            final ContentValues values = new ContentValues();
                            values.put("intent", item_intent);
                            cr.update(item_uri, values, null, null);
                        }
                    } catch (URISyntaxException e) {
                        Logger.e(TAG, e);
                    }
                }
                items.close();
            }
        }
    }

    /**
     * Type 100 inserts a new group row and returns its id. Any other non-negative type updates
     * every row of that type with the sort value alone, ignoring name and icon set, and returns
     * -1; a negative type does nothing.
     */
    private long addGroup(AppsProvider provider, SQLiteDatabase db,
            String name, int type, int sort, int iconset) {
        final ContentValues values = new ContentValues();
        // The callers pass an index or the default 0, so sort is always set here.
        if (sort >= 0) {
            values.put("sort", sort);
        }
        if (type == 100) {
            if (name != null) {
                values.put("name", name);
            }
            values.put("type", type);
            if (iconset >= 0) {
                values.put("icon_set", iconset);
            }
            final Uri groupUri =
                provider.insertInternal(db, AppsSchema.Groups.CONTENT_URI, values);
            return ContentUris.parseId(groupUri);
        } else if (type >= 0) {
            // Update predefined groups here
            provider.updateInternal(db, AppsSchema.Groups.CONTENT_URI, values,
                    "type=" + type, null);
        }
        return -1;
    }

    /**
     * Returns -1 without inserting when the name is null; otherwise the new folder row id.
     */
    private long addFolder(AppsProvider provider, SQLiteDatabase db, String folderName) {
        long folderId = -1;
        final ContentValues values = new ContentValues();
        if (folderName != null) {
            values.put("name", folderName);
            final Uri folderUri =
                    provider.insertInternal(db, AppsSchema.Folders.CONTENT_URI, values);
            folderId = ContentUris.parseId(folderUri);
        }
        return folderId;
    }

    /**
     * Writes to the AppsToFolder table, separate from the Apps table used for group membership,
     * and returns the new row id.
     */
    private long addAppToFolder(AppsProvider provider, SQLiteDatabase db, String name) {
        final ContentValues values = new ContentValues();
        values.put("component", name);
        final Uri appFolderUri =
            provider.insertInternal(db, AppsSchema.AppsToFolder.CONTENT_URI, values);
        return ContentUris.parseId(appFolderUri);
    }

    private void addRelationship(AppsProvider provider, SQLiteDatabase db, long appId, long folderId) {
        final ContentValues values = new ContentValues();
        values.put("app_id", appId);
        values.put("folder_id", folderId);
        provider.insertInternal(db, AppsSchema.Relationship.CONTENT_URI, values);
    }

    /**
     * Inserts a new row for every call; there is no check for an existing component here.
     */
    private long addApp(AppsProvider provider, SQLiteDatabase db, String name) {
        final ContentValues values = new ContentValues();
        values.put("component", name);
        final Uri appUri =
            provider.insertInternal(db, AppsSchema.Apps.CONTENT_URI, values);
        return ContentUris.parseId(appUri);
    }

    private void addAppToGroup(AppsProvider provider, SQLiteDatabase db,
            long app_id, long group_id) {
        final ContentValues values = new ContentValues();
        values.put("apps_id", app_id);
        values.put("groups_id", group_id);
        provider.insertInternal(db, AppsSchema.Members.CONTENT_URI, values);
    }

    /**
     * Scans from the end of the configured names, so for duplicate names the highest index wins;
     * null entries are skipped and def is returned when the name is null or unmatched.
     */
    private final int getIconSetFromName(String icon, int def) {
        String[] names = mConfig.getStringArray("icon_set_names");
        int res = def;
        if (icon != null) {
            int i = names.length;
            while (--i >= 0) {
                if (names[i] != null && names[i].equals(icon)) {
                    res = i;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Same lookup as getIconSetFromName over the fixed sort names, returning def when nothing
     * matches.
     */
    private final int getSortFromName(String sort, int def) {
        int res = def;
        String[] names = AppsSchema.Groups.SORT_NAMES;
        if (sort != null) {
            int i = names.length;
            while (--i >= 0) {
                if (names[i] != null && names[i].equals(sort)) {
                    res = i;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Returns the raw resource's whole contents as a string, or null if the resource is missing or
     * reading fails.
     */
    private String getInitialSetup() {
        String contents = null;
        if (mConfig.isResourceAvailable("raw", PRODUCT_CONFIG_APPSMODEL)) {
            InputStream is = mConfig.openRawResource("raw", PRODUCT_CONFIG_APPSMODEL);
            if (null != is) {
                BufferedInputStream bis = new BufferedInputStream(is);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int readInt;
                try {
                    // Copies one byte at a time until read returns -1; toString then decodes the
                    // bytes with the platform default charset.
                    while (-1 != (readInt = bis.read())) {
                        baos.write(readInt);
                    }
                    contents = baos.toString();
                } catch (EOFException e) {
                    Logger.d(TAG, "EOFException in toFileString");
                } catch (IOException e) {
                    Logger.d(TAG, "toFileString error: ", e);
                } finally {
                    // Close errors are ignored because the contents are already captured or the
                    // read has already failed.
                    try { bis.close(); baos.close(); } catch (IOException e) {}
                }
            }
        }
        return contents;
    }
}
