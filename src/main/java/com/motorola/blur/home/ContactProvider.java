/*
 * Keeps three in-memory views of the device's starred contacts: every starred contact
 * ("favorites"), an ordered, hideable subset shown on screen ("display favorites") whose order
 * lives in a local SQLite table "contactorder" of lookup key and displayorder, and photo textures
 * keyed by lookup key. Startup runs a chain of AsyncTasks: read starred contacts, read the
 * contactorder rows and merge them into those entries, apply any deferred star changes, then
 * delete rows for contacts no longer starred. Provider and SQLite I/O run in doInBackground. Most
 * cache maps are swapped or edited in onPreExecute, onPostExecute or completion callbacks, and the
 * database is opened and closed around each database-backed task. The mAsyncTask flag makes most
 * entry points skip work while a chain is running.
 */
package com.motorola.blur.home;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.motorola.blur.home.util.Logger;
import com.motorola.ui3dv2.Texture2DState;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ContactProvider {
    private static final String TAG = "ContactProvider";
    private static boolean DEBUG = HomeConfig.LOGD;
    private static final boolean DEBUG_MORE = false;

    /**
     * Sentinel values for ContactInfo.mOrder. A value of 0 or more is a fixed screen position.
     * NO_ORDER means the entry has no position yet, so sortDisplayFavorites places it after the
     * positioned entries, in alphabetical order. NO_DISPLAY means the entry stays in the display
     * map and its database row but is hidden. The hidden entries are skipped by
     * countDisplayFavorites, getDisplayFavoritesIdArray, sortDisplayFavorites and
     * isDisplayFavorite.
     */
    public static final int NO_ORDER = -1;
    public static final int NO_DISPLAY = -2;

    private static ContactProvider sInstance;

    /**
     * Creates the shared instance on first use. After destroyInstance drops the reference, the
     * next call builds a fresh instance with empty caches and mFavoritesLoaded false.
     * destroyInstance itself never calls closeDatabase.
     */
    public static ContactProvider getInstance() {
        if (sInstance == null) {
            sInstance = new ContactProvider();
        }
        return sInstance;
    }

    public static void destroyInstance() {
        sInstance = null;
    }

    private ContactProvider() {
        if (DEBUG) Logger.d(TAG, "ContactProvider()");
    }

    /**
     * Persisted under PREFERENCE_FAVORITES_SET. It is reloaded whenever openDatabase creates a new
     * database helper, and it is set to true and written by addRemoveDisplayFavoritesAsync.
     */
    private boolean mFavoritesSet = false;
    private static final String PREFERENCE_FAVORITES_SET = "FavoritesSet";

    // Contact photo textures keyed by lookup key.
    private HashMap<String, Texture2DState> mTextureCache = new HashMap<String, Texture2DState>();

    /**
     * Read by getMostLikely, which returns an empty list while this is null.
     */
    private HashMap<String, ContactInfo> mContactMostLikelyCache;

    /**
     * Becomes true only after the display favorites have been read, following the starred-contact
     * load. Until then, almost every public getter returns an empty list, zero or "" instead of
     * touching the caches.
     */
    private boolean mFavoritesLoaded = false;
    /**
     * Starred contacts keyed by lookup key. LoadFavoritesTask replaces the whole map, and so does
     * UpdateFavoritesTask when the starred set changes. SetFavoritesTask and the display-favorite
     * tasks add and remove single entries.
     */
    private HashMap<String, ContactInfo> mContactFavoritesCache = new HashMap<String, ContactInfo>();
    /**
     * Display favorites keyed by lookup key. When a row matches a starred contact,
     * loadDisplayFavorites stores that same ContactInfo object here. A change to its order or
     * flags therefore shows up through both maps.
     */
    private HashMap<String, ContactInfo> mContactDisplayFavoritesCache = new HashMap<String, ContactInfo>();

    /**
     * Non-null only between openDatabase and closeDatabase. Every dbXxx helper and
     * loadDisplayFavorites dereferences it, so each task that uses them opens it in onPreExecute
     * and closes it in onPostExecute.
     */
    private ContactsHeroDatabase mDatabase;
    /**
     * Contact ids handed to setFavoritesAsync before the favorites finished loading. Only the
     * latest array is kept. loadDisplayFavoritesAsync runs it once and then clears it.
     */
    private long[] mPendingSetFavorites;

    /**
     * True while a load or update chain is in flight. initialLoadFavoritesAsync,
     * updateFavoritesAsync, setFavoritesAsync and the two display-favorite updaters return without
     * starting anything while it is set. Each chain's final callback clears it.
     */
    private boolean mAsyncTask = false;

    public synchronized boolean isUpdating() {
        return mAsyncTask;
    }

    private void dumpCache(String why) {
        Logger.d("Shade", "ContactProvider dump: ============================ " + why);
        Logger.d("Shade", "ContactProvider dump: display favorites");
        for (ContactInfo contact : mContactDisplayFavoritesCache.values()) {
            Logger.d("Shade", contact.toString());
        }
        Logger.d("Shade", "ContactProvider dump: favorites");
        for (ContactInfo contact : mContactFavoritesCache.values()) {
            Logger.d("Shade", contact.toString());
        }
        if (mContactMostLikelyCache != null) {
            Logger.d("Shade", "ContactProvider dump: most likely");
            for (ContactInfo contact : mContactMostLikelyCache.values()) {
                Logger.d("Shade", contact.toString());
            }
        }
        Logger.d("Shade", "ContactProvider dump end: ============================ " + why);
    }

    /**
     * A missing preference reads as false, so a fresh install starts with mFavoritesSet false.
     */
    private void updatePreferences(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        mFavoritesSet = prefs.getBoolean(PREFERENCE_FAVORITES_SET, false);
    }

    /**
     * commit() writes synchronously on the calling thread.
     */
    private void savePreferences(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(PREFERENCE_FAVORITES_SET, mFavoritesSet);
        edit.commit();
    }

    /**
     * Does nothing when a helper already exists. Only the first call after a closeDatabase builds
     * a new helper and reloads mFavoritesSet from preferences.
     */
    public void openDatabase(Context context) {
        if (mDatabase == null) {
            mDatabase = new ContactsHeroDatabase(context);

            updatePreferences(context);
        }
    }

    /**
     * Safe to call twice. The second call sees null and does nothing, and the next openDatabase
     * starts over with a new helper.
     */
    public void closeDatabase() {
        if (mDatabase != null) {
            mDatabase.close();
            mDatabase = null;
        }
    }

    public boolean favoritesLoaded() {
        return mFavoritesLoaded;
    }

    @Override
    protected void finalize() throws Throwable {
        closeDatabase();
        super.finalize();
    }

    /**
     * Returns "" until the favorites are loaded. After that it reads the name from the
     * starred-contact entry for this lookup key.
     */
    public String getDisplayName(Context context, String lookup) {
        String result = "";
        if (mFavoritesLoaded) {
            ContactInfo info = mContactFavoritesCache.get(lookup);
            result = info.mDisplayName;
        }
        return result;
    }

    /**
     * Returns null when no texture is stored. PhotosChangedTask and
     * AddUpdateRemoveDisplayFavoritesTask remove entries, so null after either of them tells the
     * caller to build the texture again.
     */
    public Texture2DState getTextureForLookupKey(String lookup) {
        return mTextureCache.get(lookup);
    }

    public void setTextureForLookupKey(String lookup, Texture2DState texture) {
        mTextureCache.put(lookup, texture);
    }

    public void clearTextureCache() {
        mTextureCache.clear();
    }

    /**
     * Deletes one contactorder row per contact, matched on mDatabaseId. An entry whose row was
     * never inserted keeps id -1 and matches nothing. The result is the real number of rows
     * deleted. For example, three contacts, one of them with id -1, log want=3 deleted=2. An empty
     * list returns 0 before a writable database is opened. Otherwise the database handle is closed
     * after the loop, so mDatabase must have been opened first.
     */
    private int dbDeleteDisplayFavorites(ArrayList<ContactInfo> deleteList) {
        int deletedRows = 0;

        if (deleteList.size() == 0) {
            return deletedRows;
        }

        String where = "_id=?";
        String[] whereArgs;

        SQLiteDatabase db = mDatabase.getWritableDatabase();
        for (ContactInfo other : deleteList) {
            whereArgs = new String[] {
                    Long.toString(other.mDatabaseId)
            };
            int deleted = db.delete("contactorder", where, whereArgs);
            deletedRows += deleted;
        }
        db.close();

        if (DEBUG) Logger.d(TAG, "dbDeleteDisplayFavorites want="
                + deleteList.size() + " deleted=" + deletedRows);

        return deletedRows;
    }

    /**
     * Writes each contact's mOrder into displayorder for its row. A single ContentValues and a
     * single argument array are reused on every pass.
     */
    private int dbUpdateDisplayFavorites(ArrayList<ContactInfo> updateList) {
        int updatedRows = 0;

        if (updateList.size() == 0) {
            return updatedRows;
        }

        // Could use the SQL "OR" notation for faster update
        String where = "_id=?";
        String[] whereArgs = new String[] {
            ""
        };

        SQLiteDatabase db = mDatabase.getWritableDatabase();
        int updated;
        ContentValues values = new ContentValues(1);
        for (ContactInfo other : updateList) {
            values.clear();
            values.put("displayorder", new Integer(other.mOrder));
            whereArgs[0] = Long.toString(other.mDatabaseId);
            updated = db.update("contactorder", values, where, whereArgs);
            // mUpdated ends false when a row matched and true when none did. An unmatched entry
            // therefore stays flagged, and AddUpdateDisplayFavoritesTask treats mUpdated as a
            // reason to write it again on the next pass.
            other.mUpdated = updated <= 0;
            updatedRows += updated;
        }
        db.close();

        if (DEBUG) Logger.d(TAG, "dbUpdateDisplayFavorites want="
                + updateList.size() + " updated=" + updatedRows);

        return updatedRows;
    }

    /**
     * Inserts a row holding lookup key and current mOrder for each contact. SQLite assigns _id,
     * which is stored in mDatabaseId so later updates and deletes can find the row.
     * mIsDisplayFavorite is set before the insert, so it is true even when insert returns -1. A
     * failed insert leaves mDatabaseId and mUpdated as they were and is not counted.
     */
    private int dbAddDisplayFavorites(List<ContactInfo> addList) {
        int addedRows = 0;

        if (addList.size() == 0) {
            return addedRows;
        }

        SQLiteDatabase db = mDatabase.getWritableDatabase();
        long dbRow;
        ContentValues values = new ContentValues(2);
        for (ContactInfo other : addList) {
            other.mIsDisplayFavorite = true;
            values.clear();
            // note there is no _id value
            values.put("displayorder", new Integer(other.mOrder));
            values.put("lookup", other.getLookupKey());
            dbRow = db.insert("contactorder", null, values);
            if (dbRow != -1) {
                other.mUpdated = false;
                other.mDatabaseId = dbRow;
                addedRows++;
            }
        }
        db.close();

        if (DEBUG) Logger.d(TAG, "dbAddDisplayFavorites want="
                + addList.size() + " added=" + addedRows);

        return addedRows;
    }

    /**
     * Indexes a list by lookup key for matching one list against another. When two entries share a
     * key, the later one wins.
     */
    public static HashMap<String, ContactInfo> getFavoritesLookupMap(List<ContactInfo> contactList) {
        HashMap<String, ContactInfo> result = new HashMap<String, ContactInfo>(contactList.size());
        int numFavorites = contactList.size();
        for (int ndx = 0; ndx < numFavorites; ++ndx) {
            ContactInfo contact = contactList.get(ndx);
            result.put(contact.getLookupKey(), contact);
        }
        return result;
    }

    /**
     * Builds the complete new display list and passes it to AddUpdateRemoveDisplayFavoritesTask.
     * Added keys get NO_ORDER, which places them alphabetically after the positioned entries.
     * Removed keys get NO_DISPLAY, so they are hidden rather than deleted. setOrder also marks
     * each one as updated, so its row is written. Example: display {A:0, B:1}, add C, remove B
     * gives [A:0, B:NO_DISPLAY, C:NO_ORDER], and sortDisplayFavorites then shows A followed by C.
     */
    public void addRemoveDisplayFavoritesAsync(final Context context,
            final TaskComplete completionTask, String[] addKeys, String[] removeKeys) {
        ArrayList<ContactInfo> newList = new ArrayList<ContactInfo>();
        // New List starts as a copy of the existing list
        newList.addAll(mContactDisplayFavoritesCache.values());

        // Added keys get NO_ORDER so they are sorted by name.
        for (String key : addKeys) {
            // A key that is already a display favorite, for example a hidden one, is not appended
            // a second time. Resetting its order to NO_ORDER is enough to show it again.
            ContactInfo newContact = mContactDisplayFavoritesCache.get(key);
            if (newContact == null) {
                // favorite that is not yet a display favorite
                newContact = mContactFavoritesCache.get(key);
                if (newContact == null) {
                    // should never happen
                    Logger.d(TAG, "addRemoveDisplayFavoritesAsync received null for " + key);
                } else {
                    // Because it is absent from the display map, the task will find it only in
                    // newList and insert a row for it.
                    newList.add(newContact);
                    newContact.setOrder(NO_ORDER);
                }
            } else {
                newContact.setOrder(NO_ORDER);
            }
        }

        // Removed keys are hidden with NO_DISPLAY.
        for (String key : removeKeys) {
            ContactInfo contact = mContactDisplayFavoritesCache.get(key);
            if (contact == null) {
                // should never happen
                Logger.d(TAG, "addRemoveDisplayFavoritesAsync received null for " + key);
            } else {
                contact.setOrder(NO_DISPLAY);
            }
        }

        // newList starts with every current display favorite, so the task finds nothing to delete.
        // Passing false also keeps database rows out of any deletion.
        updateDisplayFavoritesDatabaseAsync(context, completionTask, newList, false);
        if (DEBUG) Logger.d(TAG, "addRemoveDisplayFavoritesAsync added="
                + addKeys.length + " hide=" + removeKeys.length);
        // Set and saved whether or not the task above actually started.
        mFavoritesSet = true;
        savePreferences(context);
    }

    /**
     * Starts AddUpdateDisplayFavoritesTask only when the favorites are loaded and no chain is
     * running. Otherwise the call does nothing. The internal callback only clears mAsyncTask, so
     * the caller gets no completion notice.
     */
    public void updateDisplayFavoritesFromContactInfoListAsync(final Context context,
            ArrayList<ContactInfo> newList) {
        if (mFavoritesLoaded && !mAsyncTask) {
            // Need something let us know if it's OK to update the view.
            TaskComplete asyncComplete = new TaskComplete() {
                @Override
                public void taskIsComplete(Object obj) {
                    if (DEBUG) Logger.d(TAG, "setFavoritesAsync asyncComplete");
                    mAsyncTask = false;
                }
            };
            synchronized (this) {
                if (DEBUG) Logger.d(TAG, "updateDisplayFavoritesFromContactInfoListAsync");
                mAsyncTask = true;
                new AddUpdateDisplayFavoritesTask(context, asyncComplete, newList).execute();
            }
        }
    }

    /**
     * Has the same loaded-and-idle gate. The wrapper callback clears mAsyncTask before forwarding
     * the task's Integer change count to completionTask. favoritesChanged becomes the task's
     * okToDelete, which decides whether database rows of dropped entries are deleted.
     */
    private void updateDisplayFavoritesDatabaseAsync(final Context context,
            final TaskComplete completionTask,
            ArrayList<ContactInfo> newList,
            boolean favoritesChanged) {
        if (mFavoritesLoaded && !mAsyncTask) {
            // Need something let us know if it's OK to update the view.
            TaskComplete asyncComplete = new TaskComplete() {
                @Override
                public void taskIsComplete(Object obj) {
                    if (DEBUG) Logger.d(TAG, "setFavoritesAsync asyncComplete");
                    mAsyncTask = false;
                    completionTask.taskIsComplete(obj);
                }
            };
            synchronized (this) {
                if (DEBUG) Logger.d(TAG, "updateDisplayFavoritesDatabaseAsync");
                mAsyncTask = true;
                new AddUpdateRemoveDisplayFavoritesTask(context,
                        asyncComplete, newList, favoritesChanged).execute();
            }
        }
    }

    /**
     * Copies mOrder from each cached display favorite onto the caller's entry with the same lookup
     * key. It writes the field directly, so mUpdated is untouched. Caller entries with no cached
     * counterpart keep their order. Before loading it does nothing.
     */
    public void getDisplayFavoritesOrder(final Context context,
            ArrayList<ContactInfo> contactsList) {
        if (mFavoritesLoaded) {
            HashMap<String, ContactInfo> contactsMap = getFavoritesLookupMap(contactsList);
            for (ContactInfo contact : mContactDisplayFavoritesCache.values()) {
                String key = contact.getLookupKey();
                ContactInfo matach = contactsMap.get(key);
                int order = contact.mOrder;
                if (matach != null) {
                    matach.mOrder = order;
                }
            }
        }
    }

    // Column order must match the COLUMN_ indexes below.
    private static final String[] mProjection = new String[] {
        ContactsContract.Contacts._ID, // 0
        ContactsContract.Contacts.LOOKUP_KEY, // 1
        ContactsContract.Contacts.DISPLAY_NAME, // 2
        ContactsContract.Contacts.PHOTO_ID, // 3
    };

    // Column indexes into mProjection
    private static final int COLUMN_ID = 0;
    private static final int COLUMN_LOOKUP_KEY = 1;
    private static final int COLUMN_DISPLAY_NAME = 2;
    private static final int COLUMN_PHOTO_ID = 3;

    /*
     * We need the photo_id for each contact to determine if we need to reload it.
     */
    private static final String[] mPhotoIdProjection = new String[] {
        ContactsContract.Contacts.PHOTO_ID,
    };

    // Used to read photo id off of contact
    private static final int PHOTO_ID_COLUMN_PHOTO_ID = 0;

    /*
     * Sync columns of the photo data row, used to test whether the photo
     * has changed.
     */
    private static final String[] mPhotoChangedProjection = new String[] {
        ContactsContract.Data.SYNC1,
        ContactsContract.Data.SYNC2,
        ContactsContract.Data.SYNC3,
        ContactsContract.Data.SYNC4};
    /**
     * Positions of the sync columns in mPhotoChangedProjection, read by photoChangedSlow.
     */
    private static final int PHOTO_CHANGED_SYNC1_COLUMN = 0;
    private static final int PHOTO_CHANGED_SYNC2_COLUMN = 1;
    private static final int PHOTO_CHANGED_SYNC3_COLUMN = 2;
    private static final int PHOTO_CHANGED_SYNC4_COLUMN = 3;

    /*
     * Photo row id, photo data and its sync columns.
     */
    private static final String[] mPhotoProjection = new String[] {
        ContactsContract.CommonDataKinds.Photo._ID, // 0
        ContactsContract.CommonDataKinds.Photo.PHOTO, // 1
        ContactsContract.Data.SYNC1, // 2
        ContactsContract.Data.SYNC2, // 3
        ContactsContract.Data.SYNC3, // 4
        ContactsContract.Data.SYNC4, // 5
    };
    /**
     * Positions in mPhotoProjection, read by loadContactPhotoFromCursor.
     */
    private static final int PHOTO_ID_COLUMN = 0;
    private static final int PHOTO_DATA_COLUMN = 1;
    private static final int PHOTO_SYNC1_COLUMN = 2;
    private static final int PHOTO_SYNC2_COLUMN = 3;
    private static final int PHOTO_SYNC3_COLUMN = 4;
    private static final int PHOTO_SYNC4_COLUMN = 5;

    /*
     * Column indexes used by setFromMostLikelyCursor
     */
    private static final int ML_COLUMN_CONTACT_ID = 1;
    private static final int ML_COLUMN_DISPLAY_NAME = 1;

    /**
     * Selects contacts with STARRED equal to "1" using a bound argument, with mProjection columns
     * and no sort order. The caller owns the returned cursor and must close it. It may be null.
     */
    private static Cursor queryNamedFavorites(Context context) {
        if (DEBUG) Logger.d(TAG, "queryNamedFavorites");
        final ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        final String selection = ContactsContract.Contacts.STARRED + "=?";
        final String[] selectionArgs = {
            "1"
        };
        cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, mProjection, selection, selectionArgs, null);
        return cursor;
    }


    /**
     * Addresses a single contact by appending its id to the Contacts content URI and reads only
     * PHOTO_ID. The caller closes the cursor.
     */
    private static Cursor queryPhotoIdForContactById(ContentResolver resolver, long contactId) {
        final Cursor cursor;
        Uri contactUri;
        contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Long.toString(contactId));

        String selection = null;
        final String[] selectionArgs = null;
        cursor = resolver.query(contactUri, mPhotoIdProjection, selection, selectionArgs, null);

        if (DEBUG) Logger.d(TAG, "queryPhotoIdForContactById uri="
                + contactUri.toString() + " results=" + cursor.getCount());
        return cursor;
    }

    /**
     * Reads the full mProjection for one contact, so the row can be passed to setFromNamedCursor.
     * The caller closes the cursor.
     */
    private static Cursor queryContactById(Context context, long contactId) {
        Cursor cursor = null;
        Uri contactUri;
        contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Long.toString(contactId));
        final ContentResolver resolver = context.getContentResolver();
        String selection = null;
        final String[] selectionArgs = null;
        cursor = resolver.query(contactUri, mProjection, selection, selectionArgs, null);

        if (DEBUG) Logger.d(TAG, "queryContactById uri="
                + contactUri.toString() + " results=" + cursor.getCount());
        return cursor;
    }

    /**
     * Runs on a background thread. A null cursor yields an empty map rather than null, so callers
     * cannot tell "no starred contacts" from a failed query. Rows sharing a lookup key collapse
     * into one entry. The cursor is closed in finally even if parsing throws.
     */
    private HashMap<String, ContactInfo> loadFavorites(Context context) {
        HashMap<String, ContactInfo> favoritesList = null;

        Cursor cursor = queryNamedFavorites(context);
        if (cursor == null) {
            favoritesList = new HashMap<String, ContactInfo>();
        } else {
            try {
                int cursorCount = cursor.getCount();
                favoritesList = new HashMap<String, ContactInfo>(cursorCount);

                ContactInfo contactInfo;
                while (cursor.moveToNext()) {
                    contactInfo = new ContactInfo();
                    contactInfo.setFromNamedCursor(cursor, false);
                    favoritesList.put(contactInfo.getLookupKey(), contactInfo);
                }
            } finally {
                cursor.close();
            }
        }

        return favoritesList;
    }

    /**
     * Reads every contactorder row sorted by displayorder. A HashMap keeps no order, so callers
     * rebuild screen order from mOrder with sortDisplayFavorites. Rows are matched against
     * mContactFavoritesCache, which must already hold the new starred set; this is why
     * LoadFavoritesTask runs first. Requires mDatabase to be open, and closes both the cursor and
     * the database.
     */
    private HashMap<String, ContactInfo> loadDisplayFavorites(Context context) {
        HashMap<String, ContactInfo> displayList = null;

        String sortOrder = "displayorder";
        SQLiteDatabase db = mDatabase.getReadableDatabase();
        Cursor cursor = db.query("contactorder", null, null, null, null,
                null, sortOrder, null);
        if (cursor == null) {
            displayList = new HashMap<String, ContactInfo>();
        } else {
            try {
                int cursorCount = cursor.getCount();
                displayList =
                        new HashMap<String, ContactInfo>(cursorCount);

                int columnIndex = cursor.getColumnIndex("lookup");
                ContactInfo contactInfo;
                while (cursor.moveToNext()) {
                    String lookup = cursor.getString(columnIndex);
                    // Reusing the starred entry here is what makes both maps share one object per
                    // contact. Its order and row id are written onto it.
                    contactInfo = mContactFavoritesCache.get(lookup);
                    if (contactInfo == null) {
                        // Display favorite that is not a favorite;
                        // build it from the display row.
                        if (DEBUG) Logger.d(TAG, "loadDisplayFavorites: found non-favorite "
                                + lookup);
                        // This entry carries only lookup key, order and row id. Its contact id
                        // stays 0 and its name stays "" until ReconcileFavoritesTask removes it.
                        contactInfo = new ContactInfo();
                        contactInfo.setFromDisplayCursor(cursor);
                    } else {
                        contactInfo.setOrderFromDisplayCursor(cursor);
                    }
                    contactInfo.mIsDisplayFavorite = true;
                    displayList.put(contactInfo.getLookupKey(), contactInfo);
                }
            } finally {
                cursor.close();
                db.close();
            }
        }

        return displayList;
    }

    /**
     * Counts entries that are not hidden, including unpositioned NO_ORDER ones. Returns 0 before
     * loading.
     */
    public int countDisplayFavorites(final Context context) {
        int result = 0;
        if (mFavoritesLoaded) {
            for (ContactInfo contact : mContactDisplayFavoritesCache.values()) {
                if (contact.mOrder != NO_DISPLAY) {
                    ++result;
                }
            }
        }
        return result;
    }

    public int countFavorites(final Context context) {
        int result = 0;
        if (mFavoritesLoaded) {
            result = mContactFavoritesCache.size();
        }
        return result;
    }

    /**
     * Renumbers entries to their list index and flags only those whose order actually changed.
     * Example: orders [0, 2, NO_ORDER] become [0, 1, 2], and the second and third entries are
     * marked updated.
     */
    private void setDisplayFavoritesOrder(ArrayList<ContactInfo> orderedContactList) {
        for (int ndx = 0; ndx < orderedContactList.size(); ++ndx) {
            ContactInfo resultContact = orderedContactList.get(ndx);
            if (resultContact.mOrder != ndx) {
                resultContact.mOrder = ndx;
                resultContact.mUpdated = true;
            }
        }
    }

    /**
     * Returns at most requestedCount visible display favorites in screen order. If there are too
     * few, it tops up with starred contacts in alphabetical order, renumbers every position and
     * writes the result in the background. Example: requestedCount 4, display A:0 and B:1, starred
     * C, D, E not hidden: C and D are added, the list becomes A, B, C, D with orders 0 to 3, and C
     * and D get rows inserted.
     */
    public List<ContactInfo> getDisplayFavorites(final Context context, final int requestedCount) {
        final List<ContactInfo> result;

        if (!mFavoritesLoaded) {
            result = new ArrayList<ContactInfo>();
        } else {
            HashMap<String, ContactInfo> cachedDisplayFavs = mContactDisplayFavoritesCache;

            // Display favorites without the hidden ones, then sorted.
            ArrayList<ContactInfo> unfiltered = getContactsFromCache(cachedDisplayFavs, NO_ORDER, true);
            ArrayList<ContactInfo> unorderedList = sortDisplayFavorites(unfiltered);
            if (unorderedList.size() == requestedCount) {
                result = unorderedList;
            } else if (unorderedList.size() > requestedCount) {
                // subList returns a view backed by the list built above, not the cache.
                result = unorderedList.subList(0, requestedCount);
            } else {
                if (DEBUG) Logger.d(TAG, "getDisplayFavorites mFavoritesSet="
                        + mFavoritesSet
                        + " found=" + unorderedList.size() + " limit=" + requestedCount);
                HashMap<String, ContactInfo> favoriteMap = getFavoritesLookupMap(unorderedList);
                // Passing false keeps hidden starred contacts in the list. The loop below skips
                // them itself, after checking against favoriteMap.
                ArrayList<ContactInfo> favorites = getContactsFromCache(mContactFavoritesCache, NO_ORDER, false);
                sortByDisplayName(favorites);
                int addedCount = 0;
                for (ContactInfo contact : favorites) {
                    String key = contact.mLookupKey;
                    ContactInfo favorite = favoriteMap.get(key);
                    // If not NO_DISPLAY go ahead and add some
                    // favorites to the favorites list.
                    if (favorite == null && contact.mOrder != NO_DISPLAY) {
                        ++addedCount;
                        unorderedList.add(contact);
                        contact.mUpdated = true;
                    }
                    // Stops as soon as the target is reached, so only the first few names
                    // alphabetically are used.
                    if (unorderedList.size() >= requestedCount) {
                        break;
                    }
                }
                // Nothing was added, so the visible entries need no renumbering and no database
                // write.
                if (addedCount == 0) {
                    result = unorderedList;
                } else {
                    TaskComplete asyncComplete = new TaskComplete() {
                        @Override
                        public void taskIsComplete(Object obj) {
                            if (DEBUG) Logger.d(TAG, "getDisplayFavorites db update asyncComplete");
                        }
                    };
                    // Re-sort the display order and store the new
                    // positions.
                    ArrayList<ContactInfo> orderedList = sortDisplayFavorites(unorderedList);
                    // Renumbering happens before the database task starts, because the task copies
                    // the new mOrder values into rows and flags entries whose order differs from
                    // the cache.
                    setDisplayFavoritesOrder(orderedList);
                    updateDisplayFavoritesDatabaseAsync(context,
                            asyncComplete, unorderedList, false);
                    if (DEBUG) Logger.d(TAG, "getDisplayFavorites unsorted="
                            + unfiltered.size() + " adding=" + addedCount);
                    result = orderedList;
                }
            }
        }
        return result;
    }

    /**
     * Keeps entries with order 0 or more, sorted numerically. Subtracting orders cannot overflow
     * because both values are non-negative. Other entries except NO_DISPLAY are sorted by the
     * default locale's Collator on display name. Hidden entries are dropped. Example: [B:NO_ORDER,
     * X:1, A:NO_ORDER, Y:0, Z:NO_DISPLAY] yields [Y, X, A, B]. The input list is not modified.
     */
    private static ArrayList<ContactInfo> sortDisplayFavorites(
            ArrayList<ContactInfo> unsortedDisplayFavorites) {
        final ArrayList<ContactInfo> sortedDisplayFavorites = new ArrayList<ContactInfo>();
        final ArrayList<ContactInfo> noOrderList = new ArrayList<ContactInfo>();
        for (ContactInfo contact : unsortedDisplayFavorites) {
            if (contact.mOrder >= 0) {
                sortedDisplayFavorites.add(contact);
            } else if (contact.mOrder != NO_DISPLAY) {
                noOrderList.add(contact);
            }
        }
        if (sortedDisplayFavorites.size() > 1) {
            Collections.sort(sortedDisplayFavorites, new Comparator<ContactInfo>() {
                @Override
                public int compare(ContactInfo item1, ContactInfo item2) {
                    return item1.mOrder - item2.mOrder;
                }
            });
        }
        if (noOrderList.size() > 1) {
            final Collator myCollator = Collator.getInstance();
            Collections.sort(noOrderList, new Comparator<ContactInfo>() {
                @Override
                public int compare(ContactInfo item1, ContactInfo item2) {
                    return myCollator.compare(item1.mDisplayName, item2.mDisplayName);
                }
            });
        }
        ArrayList<ContactInfo> result = sortedDisplayFavorites;
        result.addAll(noOrderList);
        return result;
    }

    /**
     * Sorts in place using the default locale's Collator, so accented and mixed-case names sort in
     * the user's language rather than by code point.
     */
    private static void sortByDisplayName(ArrayList<ContactInfo> unsortedList) {
        final Collator myCollator = Collator.getInstance();
        Collections.sort(unsortedList, new Comparator<ContactInfo>() {
            @Override
            public int compare(ContactInfo item1, ContactInfo item2) {
                return myCollator.compare(item1.mDisplayName, item2.mDisplayName);
            }
        });
    }

    /**
     * A limit of zero or less means the whole cache. Up to limit values are copied in HashMap
     * iteration order, before any sorting. Example: limit 2 over five entries returns two of them,
     * with capacity sized to 2. When filterDisplay is true, NO_DISPLAY entries are skipped and do
     * not count toward the limit.
     */
    private static ArrayList<ContactInfo> getContactsFromCache(HashMap<String, ContactInfo> cache, int limit, boolean filterDisplay) {
        if (limit <= 0) {
            limit = cache.size();
        }
        int size = Math.min(limit, cache.size());
        ArrayList<ContactInfo> contactList = new ArrayList<ContactInfo>(size);
        int count = 0;
        for (ContactInfo contact : cache.values()) {
            if (!filterDisplay || contact.mOrder != NO_DISPLAY) {
                contactList.add(contact);
                if (++count >= limit) {
                    break;
                }
            }
        }
        return contactList;
    }

    public ArrayList<ContactInfo> getFavorites(Context context, int limit) {
        ArrayList<ContactInfo> contactList;
        if (!mFavoritesLoaded) {
            contactList = new ArrayList<ContactInfo>();
        } else {
            // Sort a local list so the cache itself is left alone.
            contactList = getContactsFromCache(mContactFavoritesCache, limit, false);
            sortByDisplayName(contactList);
        }
        return contactList;

    }

    /**
     * Contact ids of every non-hidden display favorite, in map iteration order. Returns an empty
     * list before loading.
     */
    public ArrayList<Long> getDisplayFavoritesIdArray(Context context) {
        ArrayList<Long> result;
        if (!mFavoritesLoaded) {
            result = new ArrayList<Long>();
        } else {
            HashMap<String, ContactInfo> cache = mContactDisplayFavoritesCache;
            result = new ArrayList<Long>();
            for (ContactInfo contact : cache.values()) {
                if (contact.mOrder != NO_DISPLAY) {
                    result.add(new Long(contact.mContactId));
                }
            }
        }
        return result;
    }

    /**
     * Re-keys the starred cache by contact id, because SetFavoritesTask receives contact ids
     * rather than lookup keys.
     */
    private HashMap<Long, ContactInfo> getFavoritesIdMap() {
        HashMap<Long, ContactInfo> result;
        HashMap<String, ContactInfo> cache = mContactFavoritesCache;
        result = new HashMap<Long, ContactInfo>(cache.size());
        for (ContactInfo contact : cache.values()) {
            result.put(new Long(contact.mContactId), contact);
        }
        return result;
    }

    /**
     * Re-keys the display cache by contact id for the same id-based matching in SetFavoritesTask.
     */
    private HashMap<Long, ContactInfo> getDisplayFavoritesIdMap() {
        HashMap<Long, ContactInfo> result;
        HashMap<String, ContactInfo> cache = mContactDisplayFavoritesCache;
        result = new HashMap<Long, ContactInfo>(cache.size());
        for (ContactInfo contact : cache.values()) {
            result.put(new Long(contact.mContactId), contact);
        }
        return result;
    }

    /**
     * Returns an empty map before loading or when the query fails. A row matching a starred
     * contact reuses that entry and sets mMostLikely on it. Any other row gets a fresh entry
     * marked most likely.
     */
    private HashMap<String, ContactInfo> loadMostLikely(Context context) {
        HashMap<String, ContactInfo> mostLikely = null;

        if (!mFavoritesLoaded) {
            mostLikely = new HashMap<String, ContactInfo>();
        } else {
            Cursor cursor = queryMostLikely(context);
            if (cursor == null) {
                mostLikely = new HashMap<String, ContactInfo>();
            } else {
                try {
                    int cursorCount = cursor.getCount();
                    mostLikely = new HashMap<String, ContactInfo>(cursorCount);

                    int columnIndex = cursor.getColumnIndex("lookup");
                    ContactInfo contactInfo;
                    while (cursor.moveToNext()) {
                        String lookup = cursor.getString(columnIndex);
                        contactInfo = mContactFavoritesCache.get(lookup);
                        if (contactInfo == null) {
                            contactInfo = new ContactInfo();
                            contactInfo.setFromNamedCursor(cursor, true);
                        } else {
                            contactInfo.mMostLikely = true;
                        }
                        mostLikely.put(contactInfo.getLookupKey(), contactInfo);
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        return mostLikely;
    }

    /**
     * Returns at most limit entries from the most-likely cache, in map order, and an empty list
     * while the cache is null.
     */
    public ArrayList<ContactInfo> getMostLikely(final Context context, final int limit) {
        ArrayList<ContactInfo> result;

        if (mContactMostLikelyCache == null) {
            result = new ArrayList<ContactInfo>();
        } else {
            result = getContactsFromCache(mContactMostLikelyCache, limit, false);
        }

        return result;
    }

    /**
     * Queries the ContactsContract.Data table with the contact projection, no selection, sorted by
     * display name. The caller closes the cursor.
     */
    private static Cursor queryMostLikely(Context context) {
        Uri queryUri;
        Cursor cursor = null;
        final ContentResolver resolver = context.getContentResolver();
        queryUri = ContactsContract.Data.CONTENT_URI;
        String selection = null;
        final String[] selectionArgs = null;
        String sortOrder = ContactsContract.Contacts.DISPLAY_NAME;
        cursor = resolver.query(queryUri, mProjection, selection, selectionArgs, sortOrder);
        return cursor;
    }

    /**
     * The check-and-set under the lock means a second call while anything is running returns at
     * once, and its completionTask is never called. completionTask receives null once the load
     * chain reaches its reconcile step and that step finishes.
     */
    public void initialLoadFavoritesAsync(final Context context,
            final TaskComplete completionTask) {
        if (DEBUG) Logger.d(TAG, "initialLoadFavoritesAsync");

        synchronized (this) {
            if (mAsyncTask) {
                if (DEBUG) Logger.d(TAG, "initialLoadFavoritesAsync mAsyncTask=true");
                return;
            }
            mAsyncTask = true;
        }
        // mAsyncTask stays true until the display favorites have been
        // loaded and reconciled.
        final TaskComplete asyncComplete = new TaskComplete() {
            @Override
            public void taskIsComplete(Object obj) {
                if (DEBUG) Logger.d(TAG, "initialLoadFavorites asyncComplete");
                mAsyncTask = false;
                completionTask.taskIsComplete(obj);
            }
        };

        // The starred cache must be replaced before the display load starts, because
        // loadDisplayFavorites matches its rows against it.
        TaskComplete loadFavoritesComplete = new TaskComplete() {
                @Override
                public void taskIsComplete(Object obj) {
                    if (DEBUG) Logger.d(TAG, "initialLoadFavorites loadFavoritesComplete");
                    LoadFavoritesTask task = (LoadFavoritesTask)obj;
                    HashMap<String, ContactInfo> result = task.getResult();
                    if (result != null) {
                        mContactFavoritesCache = result;
                        loadDisplayFavoritesAsync(context, asyncComplete);
                    }
                }
            };

        LoadFavoritesTask loaded = new LoadFavoritesTask(context, loadFavoritesComplete);
        loaded.execute();

    }

    /**
     * Installs the display map and marks the favorites loaded before reconciling. Any ids deferred
     * by setFavoritesAsync are applied first, so reconciling sees the updated starred set.
     * mAsyncTask is still held by the initial load, so SetFavoritesTask runs here directly rather
     * than through setFavoritesAsync.
     */
    private void loadDisplayFavoritesAsync(final Context context,
            final TaskComplete completionTask) {
        TaskComplete loadDisplayFavoritesComplete = new TaskComplete() {
                @Override
                public void taskIsComplete(Object obj) {
                    if (DEBUG) Logger.d(TAG, "initialLoadFavorites loadDisplayFavoritesComplete");
                    LoadDisplayFavoritesTask displayFavoritesTask = (LoadDisplayFavoritesTask)obj;
                    mContactDisplayFavoritesCache = displayFavoritesTask.getResult();
                    mFavoritesLoaded = true;

                    if (mPendingSetFavorites != null) {

                        if (DEBUG) Logger.d(TAG, "loadDisplayFavoritesAsync pending set favorites");

                        TaskComplete setFavoritesComplete = new TaskComplete() {
                            @Override
                            public void taskIsComplete(Object obj) {
                                if (DEBUG) Logger.d(TAG, "loadDisplayFavoritesAsync setFavoritesComplete");
                                reconcileDisplayFavoritesAsync(context, completionTask);
                            }
                        };
                        SetFavoritesTask task = new SetFavoritesTask(context,
                                setFavoritesComplete, mPendingSetFavorites);
                        task.execute();
                        // execute() has already handed the array to the task, so clearing the
                        // field here only stops it being applied again.
                        mPendingSetFavorites = null;
                    } else {
                        reconcileDisplayFavoritesAsync(context, completionTask);
                    }
                }
            };
        LoadDisplayFavoritesTask displayFavoritesTask =
                new LoadDisplayFavoritesTask(context, loadDisplayFavoritesComplete);
        displayFavoritesTask.execute();
    }

    /**
     * Removes display favorites whose contact is no longer starred, then calls completionTask with
     * null instead of the task object.
     */
    private void reconcileDisplayFavoritesAsync(final Context context,
            final TaskComplete completionTask) {

        TaskComplete reconcileComplete = new TaskComplete() {
                @Override
                public void taskIsComplete(Object obj) {
                    if (DEBUG) Logger.d(TAG, "initialLoadFavorites reconcileComplete");
                    completionTask.taskIsComplete(null);
                }
            };

        ReconcileFavoritesTask reconcileFavoritesTask =
                new ReconcileFavoritesTask(context, reconcileComplete);
        reconcileFavoritesTask.execute();
    }

    /**
     * Re-reads the starred contacts and tells refreshViewsTask, as a Boolean, whether views should
     * refresh: forceRefresh OR any change the chain found. Example: forceRefresh false, same
     * starred set, one display photo changed gives TRUE. Before loading, it replies forceRefresh
     * at once and releases the busy flag. A call made while busy returns without any reply.
     */
    public void updateFavoritesAsync(final Context context,
            final TaskComplete refreshViewsTask, final boolean forceRefresh) {
        synchronized (this) {
            if (mAsyncTask) {
                if (DEBUG) Logger.d(TAG, "updateFavoritesAsync mAsyncTask=true");
                return;
            }
            if (DEBUG) Logger.d(TAG, "updateFavoritesAsync");

            mAsyncTask = true;
        }
        TaskComplete task = new TaskComplete() {
            @Override
            public void taskIsComplete(Object obj) {
                UpdateFavoritesTask result = (UpdateFavoritesTask)obj;
                synchronized (this) {
                    mAsyncTask = false;
                }
                refreshViewsTask.taskIsComplete(new Boolean(forceRefresh || result.hasChanged()));
            }
        };
        UpdateFavoritesTask update;
        if (!mFavoritesLoaded) {
            refreshViewsTask.taskIsComplete(new Boolean(forceRefresh));
            mAsyncTask = false;
        } else {
            update = new UpdateFavoritesTask(context, task);
            update.execute();
        }
    }

    /**
     * Returns an unstarted task. The caller queues contacts with addPhoto and then calls
     * execute(). The callback receives the task, so the caller can read bitmaps with getPhoto.
     */
    public LoadPhotosTask getLoadPhotosTask(final Context context,
            final TaskComplete refreshViewsTask) {
        return new LoadPhotosTask(context, refreshViewsTask);
    }

    /**
     * newFavorites is the complete set of contact ids that should be starred. While busy, the call
     * is dropped with no callback. Before loading, the ids are only stored for
     * loadDisplayFavoritesAsync. In that case mAsyncTask is not set and this completionTask is not
     * kept.
     */
    public void setFavoritesAsync(final Context context, long[] newFavorites,
            final TaskComplete completionTask) {
        if (!mAsyncTask) {
            // Need something let us know if it's OK to update the view.
            TaskComplete asyncComplete = new TaskComplete() {
                @Override
                public void taskIsComplete(Object obj) {
                    if (DEBUG) Logger.d(TAG, "setFavoritesAsync asyncComplete");
                    mAsyncTask = false;
                    completionTask.taskIsComplete(obj);
                }
            };
            synchronized (this) {
                if (mFavoritesLoaded) {
                    if (DEBUG) Logger.d(TAG, "setFavoritesAsync mFavoritesLoaded=true");
                    mAsyncTask = true;
                    new SetFavoritesTask(context, asyncComplete, newFavorites).execute();
                } else {
                    if (DEBUG) Logger.d(TAG, "setFavoritesAsync deferring task");
                    mPendingSetFavorites = newFavorites;
                }
            }
        }
    }



     /**
      * The argument depends on the caller. Most tasks pass themselves so results can be read from
      * them. SetFavoritesTask and AddUpdateRemoveDisplayFavoritesTask pass an Integer row count,
      * updateFavoritesAsync passes a Boolean, and the reconcile wrapper passes null.
      */
     public static interface TaskComplete {
        public void taskIsComplete(Object obj);
    }

    /**
     * Reads starred contacts on a background thread. It stores the map in onPostExecute, on the UI
     * thread, before calling back with itself, so getResult is only meaningful inside or after the
     * callback.
     */
    public class LoadFavoritesTask extends AsyncTask<Void, Void, HashMap<String, ContactInfo>> {
        private Context mContext;
        private TaskComplete mComplete;
        private HashMap<String, ContactInfo> mResult;
        private SimpleTimer mTimer = new SimpleTimer("LoadFavoritesTask");

        LoadFavoritesTask(Context context, TaskComplete task) {
            if (DEBUG) Logger.d(TAG, "LoadFavoritesTask()");
            mContext = context;
            mComplete = task;
        }

        HashMap<String, ContactInfo> getResult() {
            return mResult;
        }

        @Override
        protected HashMap<String, ContactInfo> doInBackground(Void... params) {
            if (DEBUG) Logger.d(TAG, "LoadFavoritesTask.doInBackground");
            mTimer.start();
            return loadFavorites(mContext);
        }

        @Override
        protected void onPostExecute(HashMap<String, ContactInfo> result) {
            mTimer.end();
            if (DEBUG) Logger.d(TAG, "LoadFavoritesTask.onPostExecute result="
                    + (result == null ? "null" : result.size()) + " ms=" + mTimer.elapsed());
            mResult = result;
            mComplete.taskIsComplete(this);
        }
    }

    /**
     * Opens the database on the UI thread before the background read and closes it in
     * onPostExecute. Because the open creates a new helper, mFavoritesSet is also reloaded from
     * preferences each time.
     */
    private class LoadDisplayFavoritesTask extends AsyncTask<Void, Void, HashMap<String, ContactInfo>> {
        private Context mContext;
        private TaskComplete mComplete;
        private HashMap<String, ContactInfo> mResult;
        private SimpleTimer mTimer = new SimpleTimer("LoadDisplayFavoritesTask");

        LoadDisplayFavoritesTask(Context context, TaskComplete task) {
            mContext = context;
            mComplete = task;
        }

        HashMap<String, ContactInfo> getResult() {
            return mResult;
        }

        @Override
        protected void onPreExecute() {
            openDatabase(mContext);
        }

        @Override
        protected HashMap<String, ContactInfo> doInBackground(Void... params) {
            if (DEBUG) Logger.d(TAG, "LoadDisplayFavoritesTask.doInBackground");
            mTimer.start();
            return loadDisplayFavorites(mContext);
        }

        @Override
        protected void onPostExecute(HashMap<String, ContactInfo> result) {
            mTimer.end();
            closeDatabase();
            if (DEBUG) Logger.d(TAG, "LoadDisplayFavoritesTask.onPostExecute result="
                    + (result == null ? "null" : result.size()) + " ms=" + mTimer.elapsed());

            mResult = result;
            mComplete.taskIsComplete(this);
        }
    }

    /**
     * Decodes contact photos off the UI thread. Contacts must be queued with addPhoto before
     * execute(), since doInBackground iterates the list without copying it. getPhoto looks entries
     * up through ContactInfo.equals and hashCode, which use the contact id. Any entry with the
     * same id therefore finds the bitmap.
     */
    public class LoadPhotosTask extends AsyncTask<Void, Void, Integer> {

        private Context mContext;
        private TaskComplete mComplete;
        private ArrayList<ContactInfo> mContacts = new ArrayList<ContactInfo>();
        private HashMap<ContactInfo, Bitmap> mPhotos = new HashMap<ContactInfo, Bitmap>();
        private SimpleTimer mTimer = new SimpleTimer("LoadPhotosTask");
        private boolean mPhotosLoaded = false;

        LoadPhotosTask(Context context, TaskComplete task) {
            mContext = context;
            mComplete = task;
        }

        public void addPhoto(ContactInfo contact) {
            mContacts.add(contact);
        }

        public Bitmap getPhoto(ContactInfo contact) {
            return mPhotos.get(contact);
        }

        public boolean photosLoaded() {
            return mPhotosLoaded;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            if (DEBUG) Logger.d(TAG, "LoadPhotosTask.doInBackground numPhotos="
                    + mContacts.size());
            mTimer.start();
            int numPhotosLoaded = 0;

            ContentResolver cr = mContext.getContentResolver();
            Bitmap photo;
            for (ContactInfo contact : mContacts) {
                // Also records the photo row's sync columns in the contact's mPhotoInfo. A contact
                // without a photo maps to null.
                photo = contact.loadContactPhoto(cr);
                mPhotos.put(contact, photo);
                // Counts every attempted contact, including ones with no photo, so the total
                // equals the number queued.
                ++numPhotosLoaded;
            }
            return new Integer(numPhotosLoaded);
        }

        @Override
        protected void onPostExecute(Integer result) {
            mTimer.end();
            if (DEBUG) Logger.d(TAG, "LoadPhotosTask.onPostExecute result="
                    + (result == null ? "null" : result.toString()) + " ms=" + mTimer.elapsed());
            // doInBackground always returns a count, so photosLoaded becomes true whenever the
            // task runs to completion.
            if (result != null) {
                mPhotosLoaded = true;
            }
            mComplete.taskIsComplete(this);
        }
    }

    /**
     * Refreshes the starred set. If it changed, the task also reloads and reconciles the display
     * favorites. In every path that reaches the end, it checks display photos and then calls back
     * with itself so hasChanged can be read. The constructor throws if favorites are not loaded,
     * which is why updateFavoritesAsync checks first.
     */
    private class UpdateFavoritesTask extends AsyncTask<Void, Void, HashMap<String, ContactInfo>> {
        private Context mContext;
        private TaskComplete mComplete;
        private boolean mChanged = false;
        private SimpleTimer mTimer = new SimpleTimer("UpdateFavoritesTask");

        UpdateFavoritesTask(Context context, TaskComplete task) {
            mContext = context;
            mComplete = task;
            if (!mFavoritesLoaded) {
                throw new IllegalStateException();
            }
        }
        public boolean hasChanged() {
            return mChanged;
        }

        @Override
        protected HashMap<String, ContactInfo> doInBackground(Void... params) {
            if (DEBUG) Logger.d(TAG, "UpdateFavoritesTask.doInBackground");
            mTimer.start();
            return loadFavorites(mContext);
        }

        @Override
        protected void onPostExecute(HashMap<String, ContactInfo> result) {
            mTimer.end();

            if (result != null) {
                // With equal sizes, the two key sets are identical exactly when every cached key
                // is present in the result. In that case the existing cache objects and their
                // order state are kept. Example: cache {a, b}, result {a, c}: b is missing, so the
                // cache is replaced and mChanged is set.
                if (result.size() == mContactFavoritesCache.size()) {
                    // Same size: changed if any cached key is missing
                    for (String key : mContactFavoritesCache.keySet()) {
                        if (!result.containsKey(key)) {
                            mContactFavoritesCache = result;
                            mChanged = true;
                            break;
                        }
                    }
                } else {
                    mContactFavoritesCache = result;
                    mChanged = true;
                }
            }
            if (DEBUG) Logger.d(TAG, "UpdateFavoritesTask.onPostExecute result="
                    + (result == null ? "null" : result.size()) + " changed=" + mChanged
                    + " ms=" + mTimer.elapsed());

            // Only a changed starred set needs the display map rebuilt. Both paths end in
            // photosChangedAsync, which delivers the final callback.
            if (mChanged) {
                if (DEBUG) Logger.d(TAG, "UpdateFavoritesTask.onPostExecute cache changed");
                loadDisplayFavoritesAsync();
            } else {
                photosChangedAsync();
            }
        }

        /**
         * Re-reads contactorder and replaces the whole display map, matching rows against the new
         * starred cache.
         */
        private void loadDisplayFavoritesAsync() {

            TaskComplete loadDisplayFavoritesComplete = new TaskComplete() {
                @Override
                public void taskIsComplete(Object obj) {
                    if (DEBUG) Logger.d(TAG,
                            "UpdateFavoritesTask.taskIsComplete LoadDisplayFavoritesTask");
                    LoadDisplayFavoritesTask displayFavoritesTask = (LoadDisplayFavoritesTask)obj;
                    HashMap<String, ContactInfo> result = displayFavoritesTask.getResult();
                    if (result != null) {
                        mContactDisplayFavoritesCache = result;
                        reconcileFavoritesAsync();
                    }
                }
            };
            new LoadDisplayFavoritesTask(mContext,
                    loadDisplayFavoritesComplete).execute();

        }

        /**
         * Drops rows for contacts that are no longer starred, then moves on to the photo check.
         */
        private void reconcileFavoritesAsync() {

            TaskComplete reconcileComplete = new TaskComplete() {
                    @Override
                    public void taskIsComplete(Object obj) {
                        if (DEBUG) Logger.d(TAG, "UpdateFavoritesTask.taskIsComplete ReconcileFavoritesTask");
                        photosChangedAsync();
                    }
                };
            new ReconcileFavoritesTask(mContext, reconcileComplete).execute();

        }


        // Check display favorites for changed photos
        private void photosChangedAsync() {
            // Any changed photo counts as a change, even when the starred set was unchanged.
            TaskComplete photosChangedComplete = new TaskComplete() {
                    @Override
                    public void taskIsComplete(Object obj) {
                        PhotosChangedTask task = (PhotosChangedTask)obj;
                        List<ContactInfo> changed = task.getResult();
                        if (changed != null && changed.size() > 0) {
                            mChanged = true;
                        }
                        if (DEBUG) Logger.d(TAG,
                                "UpdateFavoritesTask.taskIsComplete PhotosChangedTask changed=" +
                                changed.size() + "");
                        mComplete.taskIsComplete(UpdateFavoritesTask.this);
                    }
                };
            new PhotosChangedTask(mContext,
                    photosChangedComplete).execute();

        }
    }

    /**
     * Finds display favorites whose lookup key is no longer in the starred cache. It removes them
     * from the display map on the UI thread, then deletes their database rows in the background.
     * Example: display {A, B, X} and starred {A, B, C} leave X to delete.
     */
    private class ReconcileFavoritesTask extends AsyncTask<Void, Void, Integer> {
        private Context mContext;
        private TaskComplete mComplete;
        private ArrayList<ContactInfo> mDeleteList  = new ArrayList<ContactInfo>();
        private SimpleTimer mTimer = new SimpleTimer("ReconcileFavoritesTask");

        ReconcileFavoritesTask(Context context, TaskComplete task) {
            mContext = context;
            mComplete = task;
        }

        @Override
        protected void onPreExecute() {
            ContactInfo info;

            HashMap<String, ContactInfo> displayFavorites
                    = new HashMap<String, ContactInfo>();
            // The shallow clone holds the same ContactInfo objects, so flags changed below are
            // seen by anyone holding them.
            displayFavorites = (HashMap<String, ContactInfo>)
                    mContactDisplayFavoritesCache.clone();

            // With no display favorites there is nothing to subtract, and the loop below sees an
            // empty map.
            if (displayFavorites.size() > 0) {
                for (ContactInfo contact : mContactFavoritesCache.values()) {
                    String key = contact.getLookupKey();
                    displayFavorites.remove(key);
                }
            }

            // What remains are display favorites that are no longer
            // favorites: delete them from the database.
            for (String key : displayFavorites.keySet()) {
                info = displayFavorites.get(key);
                mDeleteList.add(info);
                info.mIsDisplayFavorite = false;
                info.mUpdated = false;

                // The loop iterates the clone, so removing from the live map during the loop does
                // not disturb iteration.
                mContactDisplayFavoritesCache.remove(key);
            }

            // Opened here so the background delete has a helper.
            openDatabase(mContext);

            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            if (DEBUG) Logger.d(TAG, "ReconcileFavoritesTask.doInBackground");
            mTimer.start();

            int deleted = dbDeleteDisplayFavorites(mDeleteList);

            return  new Integer(deleted);
        }

        @Override
        protected void onPostExecute(Integer result) {
            mTimer.end();

            closeDatabase();

            if (DEBUG) Logger.d(TAG, "ReconcileFavoritesTask.onPostExecute result="
                    + (result == null ? "null" : result.toString()) + " ms=" + mTimer.elapsed());
            mComplete.taskIsComplete(this);
        }
    }

    /**
     * Makes the starred set match an array of contact ids. Example: starred {1, 2, 3}, display {1,
     * 2 hidden}, input [2, 4]: contact 2 is shown again, 4 is starred and added to the display, 1
     * is unstarred and its row deleted. Contact 3, starred but not displayed, is left alone. The
     * callback receives the Integer count of rows changed.
     */
    public class SetFavoritesTask extends AsyncTask<Void, Void, Integer> {
        private Context mContext;
        private TaskComplete mComplete;
        private long[] mNewFavorites;
        private ArrayList<Long> mNewDisplayFavorites  = new ArrayList<Long>();
        private ArrayList<Long> mStarList = new ArrayList<Long>();
        private ArrayList<ContactInfo> mUpdatedDisplayFavorites  = new ArrayList<ContactInfo>();
        private ArrayList<ContactInfo> mDeleteList  = new ArrayList<ContactInfo>();
        private ArrayList<ContactInfo> mNewDisplayFavoritesInfo  = new ArrayList<ContactInfo>();
        private SimpleTimer mTimer = new SimpleTimer("SetFavoritesTask");

        SetFavoritesTask(Context context, TaskComplete task, long[] newFavorites) {
            mContext = context;
            mComplete = task;
            mNewFavorites = newFavorites;
        }

        @Override
        protected void onPreExecute() {
            if (DEBUG) Logger.d(TAG, "SetFavoritesTask.onPreExecute numFavorites="
                    + mNewFavorites.length);

            HashMap<Long, ContactInfo> favoritesMap = getFavoritesIdMap();
            HashMap<Long, ContactInfo> displayFavoritesMap = getDisplayFavoritesIdMap();

            Long contactId;
            ContactInfo info1, info2;
            for (long id: mNewFavorites) {
                contactId = new Long(id);
                info1 = favoritesMap.get(contactId);
                // The id is removed from the map so that, after the loop, only starred contacts
                // missing from the input remain.
                if (info1 != null) { // No need to add it again
                    // remove it here (for delete old favorites later).
                    favoritesMap.remove(contactId);

                    // Now determine if it's on display favorites
                    info2 = displayFavoritesMap.get(contactId);
                    if (info2 == null) { // Must add it to display favorites
                        mNewDisplayFavorites.add(contactId);
                    } else if (info2.mOrder == ContactProvider.NO_DISPLAY) {
                        // Hidden display favorite is shown again
                        info2.mOrder = ContactProvider.NO_ORDER;
                        // The flag makes dbUpdateDisplayFavorites write the new NO_ORDER value
                        // into the existing row.
                        info2.mUpdated = true;
                        mUpdatedDisplayFavorites.add(info2);
                    }
                } else {
                    // A contact that is not starred yet is both starred in the provider and built
                    // as a new display favorite in the background.
                    mStarList.add(contactId);
                    mNewDisplayFavorites.add(contactId);
                }
            }

            // Favorites left in the map are no longer favorites.
            if (favoritesMap.size() > 0) {
                // Only leftovers that are also display favorites are unstarred and removed from
                // both caches. A starred contact that was never displayed stays starred.
                for (ContactInfo contact : favoritesMap.values()) {
                    contactId = new Long(contact.mContactId);
                    info2 = displayFavoritesMap.get(contactId);
                    if (info2 != null) {
                        info2.mIsDisplayFavorite = false;
                        info2.mUpdated = false;
                        mDeleteList.add(info2);
                        mContactDisplayFavoritesCache.remove(info2.mLookupKey);
                        mContactFavoritesCache.remove(info2.mLookupKey);
                    }
                }
            }

            // The cache edits above happen on the UI thread. The database is opened here for the
            // background writes.
            openDatabase(mContext);

            super.onPreExecute();
        }


        @Override
        protected Integer doInBackground(Void... params) {
            mTimer.start();
            ContentResolver resolver = mContext.getContentResolver();
            Uri uri;
            int fixed = 0;

            ContentValues values = new ContentValues();
            // Stars each new contact by updating STARRED on its Contacts URI.
            values.put(ContactsContract.Contacts.STARRED, 1);
            int numStarred = 0;
            for (Long cid : mStarList) {
                uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                        Long.toString(cid.longValue()));
                resolver.update(uri, values, null, null);
                ++numStarred;
            }
            if (DEBUG) Logger.d(TAG, "updateFavorites starred=" + numStarred);

            // The same ContentValues is reused with STARRED set to 0 to unstar the removed display
            // favorites.
            values.clear();
            values.put(ContactsContract.Contacts.STARRED, 0);
            int deletedDisplayFavorites = 0;
            for (ContactInfo contact : mDeleteList) {
                uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                        Long.toString(contact.mContactId));
                resolver.update(uri, values, null, null);
                deletedDisplayFavorites += dbDeleteDisplayFavorites(mDeleteList);
            }
            fixed += deletedDisplayFavorites;

            if (mNewDisplayFavorites.size() > 0) {
                Cursor cursor;
                for (Long cid : mNewDisplayFavorites) {
                    // Rows come from the full projection, so each becomes a complete entry with
                    // name, lookup key and photo id.
                    cursor = queryContactById(mContext, cid);
                    if (cursor != null) {
                        try {
                            while (cursor.moveToNext()) {
                                ContactInfo contact = new ContactInfo();
                                contact.setFromNamedCursor(cursor, false);
                                mNewDisplayFavoritesInfo.add(contact);
                                contact.mIsDisplayFavorite = true;
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }
                // These entries still have the default NO_ORDER, so their rows store -1 and they
                // sort alphabetically after positioned favorites.
                fixed += dbAddDisplayFavorites(mNewDisplayFavoritesInfo);
            }

            if (mUpdatedDisplayFavorites.size() > 0) {
                fixed += dbUpdateDisplayFavorites(mUpdatedDisplayFavorites);
            }

            return new Integer(fixed);
        }

        @Override
        protected void onPostExecute(Integer result) {
            mTimer.end();

            closeDatabase();

            if (DEBUG) Logger.d(TAG, "SetFavoritesTask.onPostExecute result="
                    + (result == null ? "null" : result.toString()) + " ms=" + mTimer.elapsed());
            // The new entries are added to both caches only here, on the UI thread, after their
            // rows have ids.
            for (ContactInfo contact : mNewDisplayFavoritesInfo) {
                mContactFavoritesCache.put(contact.getLookupKey(), contact);
                mContactDisplayFavoritesCache.put(contact.getLookupKey(), contact);
            }
            mComplete.taskIsComplete(result);
        }
    }

    /**
     * Finds display favorites whose photo id changed and removes their textures, so the next
     * getTextureForLookupKey returns null and the caller rebuilds them. The result is null when
     * the favorites are not loaded.
     */
    public class PhotosChangedTask extends AsyncTask<Void, Void, List<ContactInfo>> {
        private Context mContext;
        private TaskComplete mComplete;
        private List<ContactInfo> mResult;
        private SimpleTimer mTimer = new SimpleTimer("PhotosChangedTask");
        ArrayList<ContactInfo> mDisplayFavorites = new ArrayList<ContactInfo>();

        PhotosChangedTask(Context context, TaskComplete complete) {
            mContext = context;
            mComplete = complete;
        }

        List<ContactInfo> getResult() {
            return mResult;
        }

        @Override
        protected void onPreExecute() {
            // The display map is copied on the UI thread, so the background loop never iterates
            // the live map.
            mDisplayFavorites.addAll(mContactDisplayFavoritesCache.values());
            super.onPreExecute();
        }

        @Override
        protected List<ContactInfo> doInBackground(Void... params) {
            if (DEBUG) Logger.d(TAG, "PhotosChangedTask.doInBackground");
            ArrayList<ContactInfo> changed;
            if (!mFavoritesLoaded) {
                changed = null;
            } else {
                changed = new ArrayList<ContactInfo>();
                mTimer.start();
                ContentResolver cr = mContext.getContentResolver();
                for (ContactInfo contact : mDisplayFavorites) {
                    // photoChanged also stores the new photo id, so the same change is reported
                    // only once.
                    if (contact.photoChanged(cr)) {
                        if (DEBUG) Logger.d(TAG, "PhotosChangedTask id=" + contact.mContactId);
                        changed.add(contact);
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(List<ContactInfo> result) {
            mTimer.end();
            if (DEBUG) Logger.d(TAG, "PhotosChangedTask.onPostExecute result="
                    + (result == null ? "null" : result.size()) + " ms=" + mTimer.elapsed());

            if (result != null) {
                // Remove changed photos from texture cache
                for (ContactInfo contact : result) {
                    mTextureCache.remove(contact.mLookupKey);
                }
            }
            mResult = result;
            mComplete.taskIsComplete(this);
        }
    }

    /**
     * Applies a caller's list without deleting anything. A contact that is not starred is starred,
     * inserted and added to both caches. For a displayed favorite, the row is updated when the
     * order differs or the entry is flagged. For a starred contact that is not displayed, a row is
     * inserted only when the entry is flagged. The callback receives the task itself.
     */
    private class AddUpdateDisplayFavoritesTask extends AsyncTask<Void, Void, Integer> {
        private Context mContext;
        private TaskComplete mComplete;
        private ArrayList<ContactInfo> mContactList;
        private ArrayList<ContactInfo> mUpdateList = new ArrayList<ContactInfo>();
        private ArrayList<ContactInfo> mInsertList = new ArrayList<ContactInfo>();
        private ArrayList<ContactInfo> mStarList = new ArrayList<ContactInfo>();
        private SimpleTimer mTimer = new SimpleTimer("UpdateDisplayFavoritesTask");

        AddUpdateDisplayFavoritesTask(Context context,
                TaskComplete task, ArrayList<ContactInfo> contacts) {
            mContext = context;
            mComplete = task;
            mContactList = contacts;
        }

        @Override
        protected void onPreExecute() {
            ContactInfo info1, info2;
            for (ContactInfo info : mContactList) {
                info1 = mContactFavoritesCache.get(info.mLookupKey);
                info2 = mContactDisplayFavoritesCache.get(info.mLookupKey);
                if (info1 == null) {
                    mStarList.add(info);
                    mInsertList.add(info);
                    mContactDisplayFavoritesCache.put(info.mLookupKey, info);
                    mContactFavoritesCache.put(info.mLookupKey, info);
                } else {
                    if (info2 != null) {
                        // The new order is copied onto the cached entry, which may be the same
                        // object, so the caches match before the database write.
                        if (info2.mOrder != info.mOrder || info.mUpdated) {
                            info2.mOrder = info.mOrder;
                            mUpdateList.add(info);
                            // The flag is cleared once the entry is queued.
                            // dbUpdateDisplayFavorites sets it again if no row matched.
                            info.mUpdated = false;
                        }
                    } else {
                        if (info.mUpdated) {
                            mContactDisplayFavoritesCache.put(info.mLookupKey, info);
                            mInsertList.add(info);
                            info.mUpdated = false;
                        } // otherwise not display favorite
                    }
                }
            }

            // Opened after the cache edits, for the background writes.
            openDatabase(mContext);

            super.onPreExecute();
        }
        @Override
        protected Integer doInBackground(Void... params) {
            if (DEBUG) Logger.d(TAG, "UpdateDisplayFavoritesTask.doInBackground");
            mTimer.start();
            ContentResolver resolver = mContext.getContentResolver();
            Uri uri;

            ContentValues values = new ContentValues();
            values.put(ContactsContract.Contacts.STARRED, 1);
            for (ContactInfo info : mStarList) {
                uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                        Long.toString(info.mContactId));
                resolver.update(uri, values, null, null);
            }

            int numChanged = 0;
            int updated = dbUpdateDisplayFavorites(mUpdateList);
            int added = dbAddDisplayFavorites(mInsertList);
            numChanged += updated;
            numChanged += added;

            return new Integer(numChanged);
        }

        @Override
        protected void onPostExecute(Integer result) {
            closeDatabase();
            mTimer.end();
            if (DEBUG) Logger.d(TAG, "UpdateDisplayFavoritesTask.onPostExecute result="
                    + (result == null ? "null" : result.toString()) + " ms=" + mTimer.elapsed());

            mComplete.taskIsComplete(this);
        }
    }

    /**
     * Compares a complete new display list with the display map by lookup key. Example: map {A, B}
     * and new [A with changed order, C] mean update A, drop B, insert C. Dropped entries leave the
     * map and the texture cache here. Their rows are deleted only when okToDelete is true.
     */
    private class AddUpdateRemoveDisplayFavoritesTask extends AsyncTask<Void, Void, Integer> {
        private Context mContext;
        private TaskComplete mComplete;
        ArrayList<ContactInfo> mNewDisplayFavorites;
        ArrayList<ContactInfo> mUpdateList = new ArrayList<ContactInfo>();
        ArrayList<ContactInfo> mInsertList = new ArrayList<ContactInfo>();
        ArrayList<ContactInfo> mDeleteList = new ArrayList<ContactInfo>();
        private boolean mOkToDelete;
        private SimpleTimer mTimer = new SimpleTimer("AddUpdateRemoveDisplayFavoritesTask");

        AddUpdateRemoveDisplayFavoritesTask(Context context,
                TaskComplete task, ArrayList<ContactInfo> newDisplayFavorites, boolean okToDelete) {
            mContext = context;
            mComplete = task;
            mNewDisplayFavorites = newDisplayFavorites;
            mOkToDelete = okToDelete;
        }

        @Override
        protected void onPreExecute() {
            ContactInfo info;
            HashMap<String, ContactInfo> newLookupMap = getFavoritesLookupMap(mNewDisplayFavorites);
            // Determine update and delete from existing favorites
            for (ContactInfo info2 : mContactDisplayFavoritesCache.values()) {
                info = newLookupMap.get(info2.getLookupKey());
                if (info != null) {
                    if (info2.mOrder != info.mOrder || info.mUpdated) {
                        mUpdateList.add(info);
                    }
                } else {
                    mDeleteList.add(info2);
                }
                // Every key already in the map is removed from newLookupMap, so only keys that are
                // new to the display remain for insertion.
                newLookupMap.remove(info2.getLookupKey());
            }

            // Remove from display and favorites
            for (ContactInfo contact : mDeleteList) {
                String key = contact.mLookupKey;
                mContactDisplayFavoritesCache.remove(key);
                // A dropped contact's texture is removed along with its display entry.
                mTextureCache.remove(key);
                contact.mIsDisplayFavorite = false;
                contact.mUpdated = false;
            }

            // "added" is whatever remains
            for (ContactInfo info2 : newLookupMap.values()) {
                mInsertList.add(info2);
                mContactDisplayFavoritesCache.put(info2.mLookupKey, info2);
            }

            openDatabase(mContext);

            super.onPreExecute();
        }
        @Override
        protected Integer doInBackground(Void... params) {
            if (DEBUG) Logger.d(TAG, "AddUpdateRemoveDisplayFavoritesTask.doInBackground");
            mTimer.start();
            int numChanged = 0;
            // When false, dropped entries keep their contactorder rows, so a later reload from the
            // database brings them back into the display map.
            if (mOkToDelete) {
                int deleted = dbDeleteDisplayFavorites(mDeleteList);
                numChanged += deleted;
            }
            int updated = dbUpdateDisplayFavorites(mUpdateList);
            int added = dbAddDisplayFavorites(mInsertList);
            numChanged += updated;
            numChanged += added;

            return new Integer(numChanged);
        }

        @Override
        protected void onPostExecute(Integer result) {
            mTimer.end();

            closeDatabase();
            if (DEBUG) Logger.d(TAG,
                    "AddUpdateRemoveDisplayFavoritesTask.onPostExecute result="
                    + (result == null ? "null" : result.toString()) + " ms=" + mTimer.elapsed());

            // The callback receives the Integer total of rows deleted, updated and inserted,
            // rather than the task.
            mComplete.taskIsComplete(result);
        }
    }


    /**
     * Holds the photo row id and its four sync columns as read when the photo was decoded.
     */
    private static class PhotoInfo {
        long mPhotoDataId;
        String mPhotoSync1, mPhotoSync2, mPhotoSync3, mPhotoSync4;
        /**
         * This overloads rather than overrides Object.equals. It returns true when the two objects
         * have the same null pattern across the four columns and, if all four are present, equal
         * values. When some but not all are null, a matching null pattern alone counts as equal.
         * Example: (a, null, c, d) and (x, null, y, z) return true.
         */
        boolean equals(PhotoInfo that) {
            boolean result = false;
            boolean challenge =
                (mPhotoSync1 == null) == (that.mPhotoSync1 == null) &&
                (mPhotoSync2 == null) == (that.mPhotoSync2 == null) &&
                (mPhotoSync3 == null) == (that.mPhotoSync3 == null) &&
                (mPhotoSync4 == null) == (that.mPhotoSync4 == null);
            if (challenge) {
                result = true;
                // Only compare the values when all of them are present
                if (mPhotoSync1 != null && mPhotoSync2 != null
                        && mPhotoSync3 != null && mPhotoSync4 != null) {
                    result = mPhotoSync1.equals(that.mPhotoSync1)
                            && mPhotoSync2.equals(that.mPhotoSync2)
                            && mPhotoSync3.equals(that.mPhotoSync3)
                            && mPhotoSync4.equals(that.mPhotoSync4);
                }
            }
            return result;
        }
    }

    /**
     * One contact as seen by every cache. Equality and hashCode use only the contact id, so
     * HashMap and HashSet lookups on ContactInfo match on id.
     */
    public static class ContactInfo {

        private String mLookupKey;
        String mDisplayName = "";
        long mContactId;
        /**
         * -1 means no photo. setFromNamedCursor and photoChanged replace it with the provider's
         * PHOTO_ID.
         */
        long mPhotoId = -1;
        boolean mMostLikely;
        /**
         * Filled in by loadContactPhotoFromCursor. It stays null until a photo has been loaded.
         */
        PhotoInfo mPhotoInfo;

        private int mOrder = NO_ORDER;
        /**
         * The contactorder row _id, or -1 until a row is inserted or read, so updates and deletes
         * by -1 match no row.
         */
        private long mDatabaseId = -1;
        boolean mIsDisplayFavorite = false;
        /**
         * Marks an order change not yet written to the database. setOrder,
         * setDisplayFavoritesOrder and getDisplayFavorites set it. The update tasks clear it when
         * they queue a write, and dbUpdateDisplayFavorites sets it again when no row matched.
         */
        private boolean mUpdated = false;

        ContactInfo() {
        }

        /*
         * Shallow copy: photoInfo is shared.
         */
        ContactInfo(ContactInfo that) {
            // mUpdated is not copied, so a copy starts with no pending write.
            mLookupKey = that.getLookupKey();
            mDisplayName = that.mDisplayName;
            mContactId = that.mContactId;
            mPhotoId = that.mPhotoId;
            mMostLikely = that.mMostLikely;

            mOrder = that.mOrder;
            mDatabaseId = that.mDatabaseId;
            mIsDisplayFavorite = that.mIsDisplayFavorite;
            mPhotoInfo = that.mPhotoInfo;
        }

        @Override
        public String toString() {
            String result = "ContactInfo"
                    + " , d=" + mDisplayName
                    + ", id=" + mContactId
                    + ", m=" + mMostLikely
                    + ", o=" + mOrder
                    + ", db=" + mDatabaseId
                    + ", f=" + mIsDisplayFavorite
                    + ", k=" + mLookupKey;

            return result;
        }

        /**
         * Builds the contact's URI from its id and reads that contact's "photo" sub-directory.
         */
        private Bitmap loadContactPhoto(ContentResolver cr) {
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mContactId);
            return loadContactPhoto(cr, uri);
        }

        /**
         * Records the photo row id and sync columns in mPhotoInfo even when the blob is empty. It
         * returns null for a null cursor, a missing or empty blob, or data BitmapFactory cannot
         * decode. The cursor must already be on a row.
         */
        private Bitmap loadContactPhotoFromCursor(Cursor cursor) {
            final Bitmap bm;

            if (cursor == null) {
                bm = null;
            } else {
                PhotoInfo pInfo = new PhotoInfo();
                mPhotoInfo = pInfo;
                pInfo.mPhotoDataId = Long.parseLong(cursor.getString(PHOTO_ID_COLUMN));
                pInfo.mPhotoSync1 = cursor.getString(PHOTO_SYNC1_COLUMN);  // 2
                pInfo.mPhotoSync2 = cursor.getString(PHOTO_SYNC2_COLUMN);  // 3
                pInfo.mPhotoSync3 = cursor.getString(PHOTO_SYNC3_COLUMN);  // 4
                pInfo.mPhotoSync4 = cursor.getString(PHOTO_SYNC4_COLUMN);  // 5
                final byte[] data;
                data = cursor.getBlob(PHOTO_DATA_COLUMN);
                if (data == null || data.length <= 0) {
                    bm = null;
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes with BitmapFactory's inPurgeable option set.
                    options.inPurgeable = true;
                    bm = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                }
            }
            return bm;
        }

        /**
         * Only the first photo row is used. The cursor is closed in finally even when decoding
         * throws.
         */
        private Bitmap loadContactPhoto(ContentResolver cr, Uri contactUri) {
            Cursor cursor = null;
            Bitmap bm = null;
            try {
                Uri photoUri = Uri.withAppendedPath(contactUri, "photo");
                cursor = cr.query(photoUri, mPhotoProjection, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    bm = loadContactPhotoFromCursor(cursor);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return bm;
        }

        /**
         * Stores a photo id that differs from mPhotoId into mPhotoId and reports it as changed.
         */
        private boolean photoChanged(ContentResolver cr) {
                    Cursor cursor = null;
                    boolean changed = false;
                    try {
                        cursor = queryPhotoIdForContactById(cr, mContactId);
                        if (cursor != null && cursor.moveToFirst()) {
                            // A null PHOTO_ID reads as -1, so a contact whose photo was removed is
                            // reported changed once. If no row comes back, the method returns
                            // false and mPhotoId is left as it was.
                            long photoId = cursor.isNull(PHOTO_ID_COLUMN_PHOTO_ID)
                                    ? -1 : cursor.getLong(PHOTO_ID_COLUMN_PHOTO_ID);
                            if (photoId != mPhotoId) {
                                // A different photo id counts as a changed photo.
                                if (DEBUG) Logger.d(TAG, "photoChanged id=" + mContactId + " changed=" + changed);
                                mPhotoId = photoId;
                                changed = true;
                            }
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    return changed;
                }

        // Compares the photo's sync columns with the ones read by
        // loadContactPhotoFromCursor.
        private boolean photoChangedSlow(ContentResolver cr) {
            Cursor cursor = null;
            boolean changed = false;
            try {
                Uri photoUri = Uri.withAppendedPath(
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mContactId),
                        "photo");
                cursor = cr.query(photoUri, mPhotoChangedProjection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    PhotoInfo pInfo = new PhotoInfo();
                    pInfo.mPhotoSync1 = cursor.getString(PHOTO_CHANGED_SYNC1_COLUMN);
                    pInfo.mPhotoSync2 = cursor.getString(PHOTO_CHANGED_SYNC2_COLUMN);
                    pInfo.mPhotoSync3 = cursor.getString(PHOTO_CHANGED_SYNC3_COLUMN);
                    pInfo.mPhotoSync4 = cursor.getString(PHOTO_CHANGED_SYNC4_COLUMN);
                    changed = mPhotoInfo.equals(pInfo);
                    if (DEBUG) Logger.d(TAG, "photoChanged id=" + mContactId + " changed=" + changed);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return changed;
        }

        /**
         * Also marks the entry for a database write, unlike the direct field assignments made by
         * the tasks.
         */
        public void setOrder(int newOrder) {
            mOrder = newOrder;
            mUpdated = true;
        }

        public int getOrder() {
            return mOrder;
        }

        /**
         * Column positions follow mProjection. The contact id is parsed from its string form, a
         * null name becomes "", and a null or empty photo id leaves mPhotoId unchanged. Order, row
         * id and mUpdated are not touched.
         */
        void setFromNamedCursor(Cursor cursor, boolean mostLikely) {

            String columnValue = cursor.getString(COLUMN_ID);
            mContactId = Long.parseLong(columnValue);

            mLookupKey = cursor.getString(COLUMN_LOOKUP_KEY);
            mDisplayName = cursor.getString(COLUMN_DISPLAY_NAME);
            if (mDisplayName == null) {
                mDisplayName = "";
            }
            columnValue = cursor.getString(COLUMN_PHOTO_ID);
            if (columnValue != null && !"".equals(columnValue)) {
                mPhotoId = Long.parseLong(columnValue);
            }

            mMostLikely = mostLikely;
        }

        void setFromMostLikelyCursor(Cursor cursor, boolean mostLikely) {

            String columnValue = cursor.getString(ML_COLUMN_CONTACT_ID);
            mContactId = Long.parseLong(columnValue);

            mDisplayName = cursor.getString(ML_COLUMN_DISPLAY_NAME);
            if (mDisplayName == null) {
                mDisplayName = "";
            }

            mMostLikely = mostLikely;
        }

        /**
         * True when the contact has a photo id, not when a bitmap has actually been decoded.
         */
        public boolean hasBitmap() {
            return mPhotoId != -1;
        }

        /**
         * Finds column positions by name on every call. _id is read with getInt and widened to
         * long.
         */
        void setOrderFromDisplayCursor(Cursor cursor) {
            int columnIndex;
            int iDatabaseId;
            // Set the order and the database id for cross reference
            columnIndex = cursor.getColumnIndex("displayorder");
            iDatabaseId = cursor.getColumnIndex("_id");
            int order = cursor.getInt(columnIndex);
            long databaseId = cursor.getInt(iDatabaseId);

            mOrder = order;
            mDatabaseId = databaseId;
        }

        /**
         * Sets only lookup key, order and row id. The contact id stays 0 and the name stays "",
         * which is all a row from contactorder alone can supply.
         */
        void setFromDisplayCursor(Cursor cursor) {
            int columnIndex;
            String columnValue;
            int iDisplayOrder, iDatabaseId;

            columnIndex = cursor.getColumnIndex("lookup");
            iDisplayOrder = cursor.getColumnIndex("displayorder");
            iDatabaseId = cursor.getColumnIndex("_id");
            columnValue = cursor.getString(columnIndex);
            int order = cursor.getInt(iDisplayOrder);
            long databaseId = cursor.getInt(iDatabaseId);

            mLookupKey = columnValue;
            mOrder = order;
            mDatabaseId = databaseId;
        }

        public String getLookupKey() {
            return mLookupKey;
        }

        /**
         * Both conditions are needed, because hidden entries keep mIsDisplayFavorite true while
         * their order is NO_DISPLAY.
         */
        public boolean isDisplayFavorite() {
            return mIsDisplayFavorite && (mOrder != NO_DISPLAY);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ContactInfo)) {
                return false;
            }
            ContactInfo other = (ContactInfo) o;
            return mContactId == other.mContactId;
        }
        @Override
        public int hashCode() {
            // Hashes the contact id the same way Long does, so equal ids give equal hashes, as
            // equals requires.
            long k = mContactId;
            return new Long(k).hashCode();
        }
    }

    //  Holds information about each Favorite
    public static class FavoritesData {
        public boolean mChecked;
        public boolean mWasChecked;
        public String mLookupKey;
        public String mName;

        /**
         * mWasChecked records the starting state, so changed() stays false until mChecked is
         * toggled to differ from it.
         */
        public FavoritesData(String lookupKey, String name, boolean isChecked) {
            mLookupKey = lookupKey;
            mName = name;
            mChecked = isChecked;
            mWasChecked = isChecked;
        }

        public boolean isChecked() {
            return mChecked;
        }

        public boolean wasChecked() {
            return mWasChecked;
        }

        public boolean changed() {
            return mChecked != mWasChecked;
        }
    }

    /**
     * Measures milliseconds with SystemClock.uptimeMillis, which excludes deep sleep. elapsed is
     * meaningful only after both start and end; before either is called it returns 0.
     */
    public static class SimpleTimer {
        private long mStart;
        private long mEnd;
        private String mMessage;
        SimpleTimer(String message) {
            mMessage = message;
        }
        public void start() {
            mStart = SystemClock.uptimeMillis();
        }
        public void end() {
            mEnd = SystemClock.uptimeMillis();
        }
        public long elapsed() {
            return mEnd - mStart;
        }
        /**
         * Writes nothing unless DEBUG is on.
         */
        public void log(String message) {
            if (DEBUG) Logger.d(TAG, "SimpleTimer " + mMessage + " "
                    + message + " time ms=" + elapsed());
        }
    }

}
