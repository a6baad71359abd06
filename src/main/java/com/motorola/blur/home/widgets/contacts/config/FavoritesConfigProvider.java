/*
 * Exposes the contactorder SQLite table through a content provider, where a UriMatcher turns the
 * table URI and its numeric-id form into codes that insert, query, update and delete switch on.
 * The nested SQLiteOpenHelper subclass opens the database file on the first getReadableDatabase or
 * getWritableDatabase call, creating the table through ContactOrder and migrating or rebuilding it
 * when the version changes. Successful writes notify observers of ContactOrder.CONTENT_URI, and
 * query cursors register for notifications on the URI they were asked for.
 */
package com.motorola.blur.home.widgets.contacts.config;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.motorola.blur.home.util.Logger;
import com.motorola.blur.home.widgets.contacts.config.FavoritesConfig.ContactOrder;

public class FavoritesConfigProvider extends ContentProvider {

    /**
     * Match codes returned by sUriMatcher; each operation's switch depends on these two values
     * staying distinct.
     */
    private static final int CONTACT_ORDER = 1;
    private static final int CONTACT_ORDER_ID = 2;

    private static final UriMatcher sUriMatcher;

    static {
        // Unregistered paths match NO_MATCH (-1), so they fall into each switch's default branch.
        final UriMatcher uriMatcher = sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.motorola.blur.home.widgets.contacts.favoritesconfigprovider", "contactorder", CONTACT_ORDER);
        // The # wildcard matches only digits, so "contactorder/abc" is unmatched and later code
        // can splice the last segment into SQL as a number.
        uriMatcher.addURI("com.motorola.blur.home.widgets.contacts.favoritesconfigprovider", "contactorder/#", CONTACT_ORDER_ID);
    }

    /**
     * Set once in onCreate; the helper opens or creates the database only on its first
     * getReadableDatabase or getWritableDatabase call.
     */
    private SQLiteOpenHelper mDbHelper;

    @Override
    public boolean onCreate() {
        mDbHelper = new FavoritesConfigDatabase(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Stays null for unmatched URIs instead of throwing, unlike the other operations.
        String type = null;

        final int uriType = sUriMatcher.match(uri);
        switch (uriType) {
        case CONTACT_ORDER:
            type = "vnd.android.cursor.dir/vnd.motorola.favoritesconfig-contactorder";
            break;
        case CONTACT_ORDER_ID:
            type = "vnd.android.cursor.item/vnd.motorola.favoritesconfig-contactorder";
            break;
        default:
            break;
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final SQLiteDatabase sqlDb = mDbHelper.getWritableDatabase();

        final int uriType = sUriMatcher.match(uri);
        switch (uriType) {
        case CONTACT_ORDER:
            // SQLiteDatabase.insert returns -1 instead of throwing on failure, and that id is
            // appended to the returned URI just like a real one such as 7.
            final long id = sqlDb.insert("contactorder", null, values);
            notifyContactOrderChange();
            return ContentUris.withAppendedId(ContactOrder.CONTENT_URI, id);
        // Only the collection URI is accepted, so inserting at an item URI like contactorder/7
        // throws.
        default:
            throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("contactorder");

        final int uriType = sUriMatcher.match(uri);
        switch (uriType) {
        case CONTACT_ORDER:
            // Do nothing
            break;
        case CONTACT_ORDER_ID:
            // Adding the ID to the original query
            queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
            break;
        default:
            throw new IllegalArgumentException("Unknown Uri: " + uri);
        }

        final SQLiteDatabase sqlDb = mDbHelper.getReadableDatabase();
        // SQLiteQueryBuilder ANDs the appended _id clause with the caller's selection; grouping
        // and having are not supported.
        final Cursor cursor = queryBuilder.query(sqlDb, projection, selection, selectionArgs, null, null, sortOrder);
        // make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rowsUpdated = 0;

        final SQLiteDatabase sqlDb = mDbHelper.getWritableDatabase();

        final int uriType = sUriMatcher.match(uri);
        switch (uriType) {
        case CONTACT_ORDER:
            rowsUpdated = sqlDb.update("contactorder", values, selection, selectionArgs);
            break;
        case CONTACT_ORDER_ID:
            // For contactorder/42 this is "42", guaranteed numeric by the # pattern.
            final String id = uri.getLastPathSegment();
            final StringBuilder sqlWhere = new StringBuilder();
            sqlWhere.append("_id=" + id);
            // A null or empty selection leaves just "_id=42"; a selection such as "x=?" gives
            // "_id=42 and x=?", with selectionArgs still binding the placeholders.
            if (!TextUtils.isEmpty(selection)) {
                sqlWhere.append(" and ");
                sqlWhere.append(selection);
            }
            rowsUpdated = sqlDb.update("contactorder", values, sqlWhere.toString(), selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
        // Observers are notified even when no row matched and rowsUpdated is 0.
        notifyContactOrderChange();
        return rowsUpdated;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted = 0;

        final SQLiteDatabase sqlDb = mDbHelper.getWritableDatabase();

        final int uriType = sUriMatcher.match(uri);
        switch (uriType) {
        case CONTACT_ORDER:
            rowsDeleted = sqlDb.delete("contactorder", selection, selectionArgs);
            break;
        case CONTACT_ORDER_ID:
            // Same where-clause building as update, so contactorder/42 with selection "x=?"
            // deletes where "_id=42 and x=?".
            final String id = uri.getLastPathSegment();
            final StringBuilder sqlWhere = new StringBuilder();
            sqlWhere.append("_id=" + id);
            if (!TextUtils.isEmpty(selection)) {
                sqlWhere.append(" and ");
                sqlWhere.append(selection);
            }
            rowsDeleted = sqlDb.delete("contactorder", sqlWhere.toString(), selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
        // Sent regardless of rowsDeleted, like the notification in update.
        notifyContactOrderChange();
        return rowsDeleted;
    }

    /**
     * Always notifies the collection URI, never the individual item URI that was changed.
     */
    private void notifyContactOrderChange() {
        getContext().getContentResolver().notifyChange(ContactOrder.CONTENT_URI, null);
    }

    public static final class FavoritesConfigDatabase extends SQLiteOpenHelper {

        private static final String TAG = "FavoritesConfigDb";

        /**
         * Name of the database file; changing it opens a new file and leaves existing rows behind.
         */
        private static final String DB_NAME = "contactshero"; //$NON-NLS-1$

        /**
         * Raising this makes the helper call onUpgrade on next open, and any old version without a
         * migration step there is dropped and recreated empty.
         */
        private static final int DB_VERSION = 2;

        public FavoritesConfigDatabase(final Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {

            // The helper calls this only for a database that has no version yet, and onUpgrade
            // calls it again after dropping tables.
            ContactOrder.onCreate(db);
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, int oldVersion, final int newVersion) {

            // The upgrade step runs in a nested transaction. On SQLException it is abandoned and
            // oldVersion stays below 2, so the rebuild below drops and recreates the tables
            // instead.
            if (oldVersion < 2) {
                db.beginTransaction();
                try {
                    ContactOrder.upgradeToVersion2(db);
                    db.setTransactionSuccessful();
                    // Recording the new version makes the rebuild check below pass, so migrated
                    // data is kept.
                    oldVersion = 2;
                } catch (final SQLException ex) {
                    Logger.e(TAG, ex, " upgrade error");
                    // Keep the enclosing upgrade transaction committable; the rebuild below
                    // replaces whatever the failed step left behind.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }

            // Anything not brought up to the current version is rebuilt from scratch
            if (oldVersion != DB_VERSION) {
                Logger.w(TAG, "Destroying all old data."); //$NON-NLS-1$
                dropTables(db);
                // Example: a version-1 database whose migration threw keeps oldVersion 1, not 2,
                // so the table is dropped here and recreated empty.
                onCreate(db);
            }
        }

        /**
         * Drops only what ContactOrder owns, matching the single table onCreate builds.
         */
        private static final void dropTables(final SQLiteDatabase db) {

            ContactOrder.drop(db);
        }
    }
}
