/*
 * Stores a display order for favorite contacts in a content provider table, where each row pairs a
 * contact lookup key with an integer order key. ContactOrder holds the table contract (URI,
 * columns, projection indices, SQL) and the database-side create, drop and version-2 upgrade
 * steps. ContactOrderInfo holds one lookup/order pair and the resolver-side helpers that insert,
 * delete, rename, batch-update and read rows. Reads through the shared query helper are sorted by
 * ascending order key, and the cursor readers close each cursor they consume.
 */
package com.motorola.blur.home.widgets.contacts.config;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.motorola.blur.home.util.Logger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoritesConfig {
    static final String AUTHORITY = "com.motorola.blur.home.widgets.contacts.favoritesconfigprovider";

    static final Uri BASE_CONTENT_URI = new Uri.Builder()
        .scheme(ContentResolver.SCHEME_CONTENT)
        .authority(AUTHORITY)
        .build();

    private FavoritesConfig() {}

    /*
     * Represents an order key for a given contact
     */
    static final class ContactOrderInfo {
        private static final String TAG = ContactOrderInfo.class.getSimpleName();

        /**
         * Sorts the highest order key first: for left 3 and right 5 it returns 5 - 3 = 2, so left
         * is placed after right.
         */
        static final Comparator<ContactOrderInfo> sFrequencyOrderComparator = new Comparator<ContactOrderInfo>() {
            @Override
            public int compare(ContactOrderInfo left, ContactOrderInfo right) {
                return right.getOrderKey() - left.getOrderKey();
            }
        };

        private final String mLookupKey;
        /**
         * Not final so that the database upgrade can renumber entries in place before reinserting
         * them.
         */
        private int mOrderKey;

        ContactOrderInfo(String lookupKey, int orderKey) {
            mLookupKey = lookupKey;
            mOrderKey = orderKey;
        }

        String getLookupKey() {
            return mLookupKey;
        }

        int getOrderKey() {
            return mOrderKey;
        }

        void setOrderKey(int orderKey) {
            mOrderKey = orderKey;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();

            builder.append("(lookup=")
                   .append(mLookupKey)
                   .append(",order=")
                   .append(mOrderKey)
                   .append(")");

            return builder.toString();
        }

        /**
         * Returns true when the provider hands back a row URI and false when insert returns null;
         * nothing checks for an existing row with the same lookup key.
         */
        static boolean insert(ContentResolver resolver, ContactOrderInfo contactInfo) {
            ContentValues values = new ContentValues();
            values.put(ContactOrder.LOOKUP_KEY, contactInfo.getLookupKey());
            values.put(ContactOrder.ORDER_KEY, contactInfo.getOrderKey());

            Uri insertUri = resolver.insert(ContactOrder.CONTENT_URI, values);

            return (insertUri != null);
        }

        /**
         * Removes every row whose lookup key matches, so duplicates go together; returns true when
         * at least one row was deleted.
         */
        static boolean delete(ContentResolver resolver, ContactOrderInfo contactInfo) {
            String selection = ContactOrder.LOOKUP_KEY + "=?";
            String[] selectionArgs = new String[] { contactInfo.getLookupKey() };

            int deleteCount = resolver.delete(ContactOrder.CONTENT_URI, selection, selectionArgs);

            return (deleteCount > 0);
        }

        // Do not call this unless you know what you're doing
        static void deleteAll(ContentResolver resolver) {
            // A null selection and null arguments match all rows, which clears the whole order
            // table.
            resolver.delete(ContactOrder.CONTENT_URI, null, null);
        }

        /**
         * Rewrites the lookup key on all rows holding the old key and leaves their order keys
         * unchanged; the row count from update is ignored.
         */
        static final void updateLookupKey(ContentResolver resolver, String existingLookupKey, String newLookupKey) {
            ContentValues values = new ContentValues();
            values.put(ContactOrder.LOOKUP_KEY, newLookupKey);

            String where = ContactOrder.LOOKUP_KEY + "=?";
            String[] selectionArgs = new String[] { existingLookupKey };

            resolver.update(ContactOrder.CONTENT_URI, values, where, selectionArgs);
        }

        // use to build a batch for updating order key only
        static final ContentProviderOperation buildUpdateOp(long id, int newOrderKey) {
            // Targets one row by its _ID appended to CONTENT_URI, so the caller must already hold
            // the row id (column ID_IDX of PROJECTION); nothing is written until the batch is
            // applied through the resolver.
            Uri updateUri = ContentUris.withAppendedId(ContactOrder.CONTENT_URI, id);
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(updateUri);
            builder.withValue(ContactOrder.ORDER_KEY, newOrderKey);

            return builder.build();
        }

        static int getMaxOrderKey(ContentResolver resolver) {
            String maxColumn = ContactOrder.MAX_ORDER_KEY_COLUMN;
            // Projects the MAX aggregate as the only column, so the cursor carries one row with
            // the largest stored order key.
            Cursor cursor = resolver.query(ContactOrder.CONTENT_URI, new String[] { maxColumn }, null, null, null);

            return getMaxOrderKey(cursor);
        }

        /**
         * Reads column 0 of the first row and closes the cursor. The result is clamped to
         * MIN_ORDER_KEY, so a null cursor, an empty result or a stored maximum of -2 all yield 0.
         */
        static int getMaxOrderKey(Cursor cursor) {
            int maxOrderKey = 0;

            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        maxOrderKey = cursor.getInt(0);
                    }
                } finally {
                    cursor.close();
                }
            }

            return Math.max(maxOrderKey, ContactOrder.MIN_ORDER_KEY);
        }

        // Use this very sparingly, as it returns every row in the db
        static final Map<String, ContactOrderInfo> getAll(Context context) {
            return get(context, null, null);
        }

        /**
         * Builds a map from rows sorted by ascending order key. If two rows share a lookup key,
         * the later row, with the higher or equal order key, replaces the earlier one. A null
         * cursor gives an empty map.
         */
        static final Map<String, ContactOrderInfo> get(Context context, String selection, String[] selectionArgs) {
            Map<String, ContactOrderInfo> lookupKeyToOrderInfoMap = new HashMap<String, ContactOrderInfo>();
            Cursor cursor = query(context, ContactOrder.PROJECTION, selection, selectionArgs);

            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String lookupKey = cursor.getString(ContactOrder.LOOKUP_KEY_IDX);
                        int orderKey = cursor.getInt(ContactOrder.ORDER_KEY_IDX);

                        lookupKeyToOrderInfoMap.put(lookupKey, new ContactOrderInfo(lookupKey, orderKey));
                    }
                } finally {
                    cursor.close();
                }
            }

            return lookupKeyToOrderInfoMap;
        }

        /**
         * Reads rows in cursor order into a list, keeping duplicates, and closes the cursor. It
         * expects PROJECTION's column layout and takes the cursor from the caller, so it serves
         * both resolver and raw database queries.
         */
        static final List<ContactOrderInfo> getAsList(Cursor cursor) {
            List<ContactOrderInfo> configList = new ArrayList<ContactOrderInfo>();

            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String lookupKey = cursor.getString(ContactOrder.LOOKUP_KEY_IDX);
                        int orderKey = cursor.getInt(ContactOrder.ORDER_KEY_IDX);

                        configList.add(new ContactOrderInfo(lookupKey, orderKey));
                    }
                } finally {
                     cursor.close();
                }
            }

            return configList;
        }

        // Get lookup keys only ordered by the order key.
        static final List<String> getLookupKeys(Context context, int limit) {
            List<String> lookupKeys = new ArrayList<String>();

            if (limit <= 0) {
                Logger.w(TAG, "Get lookup keys, invalid limit: ", limit);
            } else {
                Cursor cursor = query(context, ContactOrder.PROJECTION, null, null);

                if (cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                            String queriedLookupKey = cursor.getString(ContactOrder.LOOKUP_KEY_IDX);
                            lookupKeys.add(queriedLookupKey);

                            if (lookupKeys.size() == limit) {
                                break;
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }

            return lookupKeys;
        }

        static final int getCount(Context context) {
            // Only _ID is projected because just the row count is needed; a null cursor counts as
            // 0.
            String[] projection = new String[] {ContactOrder._ID};
            int count = 0;

            Cursor cursor = query(context, projection, null, null);

            if (cursor != null) {
                try {
                   count = cursor.getCount();
                } finally {
                    cursor.close();
                }
            }

            return count;
        }

        /**
         * All resolver reads go through here with SORT_ORDER_DEFAULT; the resolver may return
         * null, and each caller checks for that before use.
         */
        private static final Cursor query(Context context, String[] projection, String selection, String[] selectionArgs) {
            Cursor cursor = context.getContentResolver().query(
                    ContactOrder.CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    ContactOrder.SORT_ORDER_DEFAULT);

            return cursor;
        }
    }

    /*
     * Contract between the contact order provider/holder and any
     * class accessing the provider.
     */
    public static final class ContactOrder implements BaseColumns {
        private static final String TAG = ContactOrder.class.getSimpleName();

        public static final String LOOKUP_KEY = "lookup";
        public static final String ORDER_KEY = "displayorder";

        /**
         * SQL expression used as a projection column; the alias names the single result column,
         * but readers take it by index 0.
         */
        private static final String MAX_ORDER_KEY_COLUMN = "MAX(" + ORDER_KEY + ") as max_displayorder";
        /**
         * Floor applied to every computed maximum.
         */
        private static final int MIN_ORDER_KEY = 0;

        /**
         * Cursor indices matching each column's position in PROJECTION; reordering PROJECTION
         * requires changing these too.
         */
        public static final int ID_IDX = 0;
        public static final int LOOKUP_KEY_IDX = 1;
        public static final int ORDER_KEY_IDX = 2;

        /**
         * Negative values mark rows outside the normal order. upgradeToVersion2 deletes every row
         * below zero but re-adds only the NO_ORDER ones.
         */
        public static final int NO_ORDER = -1;
        public static final int NO_DISPLAY = -2;

        /**
         * Lowest order key first; used by every resolver read.
         */
        public static final String SORT_ORDER_DEFAULT = ORDER_KEY + " ASC";

        static final String TABLE_NAME = "contactorder";

        static final String BASE_PATH = TABLE_NAME;

        public static final String[] PROJECTION = new String[] {
            _ID,
            LOOKUP_KEY,
            ORDER_KEY,
        };

        public static final Uri CONTENT_URI = FavoritesConfig.BASE_CONTENT_URI.buildUpon()
            .appendPath(BASE_PATH)
            .build();

        /**
         * MIME type for the whole table; CONTENT_ITEM_TYPE below is the single-row form, and both
         * build on the platform's cursor base types.
         */
        public static final String CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/" +
            "vnd.motorola.favoritesconfig-contactorder";

        public static final String CONTENT_ITEM_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" +
            "vnd.motorola.favoritesconfig-contactorder";

        private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(" +
            _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            ORDER_KEY + " INTEGER," +
            LOOKUP_KEY + " TEXT" +
            ");" +
            ");";

        private static final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

        private ContactOrder() {}

        static final void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE);
        }

        static final void drop(SQLiteDatabase db) {
            db.execSQL(DROP_TABLE);
        }

        static final void upgradeToVersion2(SQLiteDatabase db) {
            // This query must run before the delete below, because it collects the NO_ORDER rows
            // that the delete removes; getAsList closes its cursor.
            String updateSelection = ORDER_KEY + "=?";
            String[] selectionArgs = new String[] { Integer.toString(ContactOrder.NO_ORDER) };

            // get all the rows without an order key
            Cursor deletedCursor = db.query(ContactOrder.TABLE_NAME,
                    ContactOrder.PROJECTION,
                    updateSelection,
                    selectionArgs,
                    null,
                    null,
                    null);

            List<ContactOrderInfo> deletedList = ContactOrderInfo.getAsList(deletedCursor);

            // remove all rows with a negative order key
            db.delete(ContactOrder.TABLE_NAME, ORDER_KEY + " < 0", null);

            // re-add the unordered rows after the highest order key
            if (!deletedList.isEmpty()) {
                // The maximum is taken after the delete, so only non-negative keys count: a
                // remaining maximum of 4 with two unordered rows gives keys 5 and 6. NO_DISPLAY
                // rows stay deleted, and re-added rows get new _ID values from AUTOINCREMENT.
                int maxOrderKey = getMaxOrderKey(db);
                int startOrderKey = maxOrderKey + 1;

                insert(db, deletedList, startOrderKey);
            }
        }

        /**
         * Numbers the list consecutively from startOrderKey in list order, writing each new key
         * into the ContactOrderInfo object itself before inserting it.
         */
        private static final void insert(SQLiteDatabase db, List<ContactOrderInfo> contactInfoList, int startOrderKey) {
            int numContacts = contactInfoList.size();

            for (int i = 0; i < numContacts; ++i) {
                ContactOrderInfo contactInfo = contactInfoList.get(i);

                contactInfo.setOrderKey(startOrderKey + i);

                insert(db, contactInfo);
            }
        }

        /**
         * Inserts straight into the table rather than through the content provider; the returned
         * row id is not checked.
         */
        private static final void insert(SQLiteDatabase db, ContactOrderInfo contactInfo) {
            ContentValues values = new ContentValues();
            values.put(LOOKUP_KEY, contactInfo.getLookupKey());
            values.put(ORDER_KEY, contactInfo.getOrderKey());

            db.insert(TABLE_NAME, null, values);
        }

        /**
         * Same MAX aggregate as the resolver path, run as raw SQL on the open database and clamped
         * through the shared cursor reader.
         */
        private static final int getMaxOrderKey(SQLiteDatabase db) {
            Cursor cursor = db.rawQuery("SELECT " + MAX_ORDER_KEY_COLUMN + " FROM " + TABLE_NAME, null);

            return ContactOrderInfo.getMaxOrderKey(cursor);
        }
    }
}
