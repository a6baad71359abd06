/*
 * Queries the contacts provider for one contact by lookup key, optionally with its contact id, or
 * for all starred contacts. Each row is turned into an immutable LookupInfo by buildFromCursor.
 * LookupCache is a process-wide LRU of up to 50 LookupInfo entries, locked on its own map; other
 * classes read it before falling back to these queries. Every query uses
 * CONTACTS_LOOKUP_PROJECTION, so the column positions read later depend on its order.
 */
package com.motorola.blur.home.widgets.contacts.config;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.LruCache;

import com.motorola.blur.home.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class ContactUtils {
    private static final String TAG = ContactUtils.class.getSimpleName();

    /**
     * Columns are read by position: 0 is _ID, 1 the lookup key, 2 the display name, 3 the
     * thumbnail URI, 4 the photo file id, 5 the times-contacted count and 6 the photo id.
     * Reordering this array breaks buildFromCursor and getFavorites.
     */
    private static final String[] CONTACTS_LOOKUP_PROJECTION = new String[] {
        BaseColumns._ID,
        ContactsContract.Contacts.LOOKUP_KEY,
        ContactsContract.Contacts.DISPLAY_NAME,
        ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
        ContactsContract.Contacts.PHOTO_FILE_ID,
        ContactsContract.Contacts.TIMES_CONTACTED, ContactsContract.Contacts.PHOTO_ID
    };

    /**
     * Holds one contacts row; every field is final and set only in the package-private
     * constructor.
     */
    public static final class LookupInfo {
        private final long mContactId;
        private final long mPhotoFileId;
        private final long mPhotoId;
        private final String mDisplayName;
        private final String mThumbnailUri;
        private final int mTimesContacted;

        LookupInfo(long contactId, String displayName, String thumbnailUri,
                long photoFileId, int timesContacted, long photoId) {
            mContactId = contactId;
            mDisplayName = displayName;
            mThumbnailUri = thumbnailUri;
            mPhotoFileId = photoFileId;
            mTimesContacted = timesContacted;
            mPhotoId = photoId;
        }

        public long getContactId() {
            return mContactId;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public String getThumbnailUri() {
            return mThumbnailUri;
        }

        public int getTimesContacted() {
            return mTimesContacted;
        }

        public long getPhotoId() {
            return mPhotoId;
        }

        /**
         * Returns true when the id, photo file id, name, thumbnail or photo id differ. The
         * times-contacted count is not compared, so a change in that count alone returns false.
         */
        boolean isDataChanged(LookupInfo another) {
            return (mContactId != another.mContactId
                    || mPhotoFileId != another.mPhotoFileId
                    || !equals(mDisplayName, another.mDisplayName)
                    || !equals(mThumbnailUri, another.mThumbnailUri)
                    || mPhotoId != another.mPhotoId);
        }

        private static final boolean equals(String s1, String s2) {
            // Null and empty strings count as equal, so null against "" is no change; otherwise
            // String.equals decides.
            return TextUtils.isEmpty(s1) ? TextUtils.isEmpty(s2) : s1.equals(s2);
        }

    }

    public static final class LookupCache {
        private static final int MAX_LOOKUP_CACHE_SIZE = 50;

        /**
         * LruCache counts each entry as 1 here, so it holds at most 50 lookup keys and evicts the
         * least recently used one.
         */
        private static final LruCache<String, LookupInfo> sLookupCache = new LruCache<String, LookupInfo>(
                MAX_LOOKUP_CACHE_SIZE);

        /**
         * Tells whether n items fit within the cache capacity: 50 gives true and 51 gives false.
         */
        static final boolean isUseCache(int size) {
            return size <= MAX_LOOKUP_CACHE_SIZE;
        }

        static final void clear() {
            // Every accessor locks on sLookupCache itself, so the static methods never interleave
            // on the map.
            synchronized (sLookupCache) {
                sLookupCache.evictAll();
            }
        }

        static final int getSize() {
            synchronized (sLookupCache) {
                return sLookupCache.size();
            }
        }

        public static final LookupInfo get(String lookupKey) {
            synchronized (sLookupCache) {
                return sLookupCache.get(lookupKey);
            }
        }

        static final void put(String lookupKey, LookupInfo lookupInfo) {
            synchronized (sLookupCache) {
                sLookupCache.put(lookupKey, lookupInfo);
            }
        }

        static final void remove(String lookupKey) {
            synchronized (sLookupCache) {
                sLookupCache.remove(lookupKey);
            }
        }

        private LookupCache() {
        }
    }

    /**
     * Always queries the provider rather than LookupCache, and returns null when no row matches.
     */
    public static final String getDisplayName(ContentResolver resolver, String lookupKey) {
        LookupInfo lookupInfo = queryLookupInfo(resolver, lookupKey);
        return lookupInfo != null ? lookupInfo.getDisplayName() : null;
    }

    public static final String getDisplayName(ContentResolver resolver, long contactId, String lookupKey) {
        LookupInfo lookupInfo = queryLookupInfo(resolver, contactId, lookupKey);
        return lookupInfo != null ? lookupInfo.getDisplayName() : null;
    }

    /**
     * Returns starred contacts keyed by lookup key. Rows with an empty key are skipped, a repeated
     * key keeps the later row, and a null cursor gives an empty map.
     */
    static final Map<String, LookupInfo> getFavorites(Context context) {
        Map<String, LookupInfo> map = new HashMap<String, LookupInfo>();
        Cursor cursor = queryFavorites(context);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    final String lookupKey = cursor.getString(1);
                    if (TextUtils.isEmpty(lookupKey)) {
                        Logger.w(TAG, "Invalid lookup key: ", lookupKey);
                        continue;
                    }

                    LookupInfo lookupInfo = buildFromCursor(cursor);
                    map.put(lookupKey, lookupInfo);
                }
            } finally {
                cursor.close();
            }
        }
        return map;
    }

    /**
     * Only the first matching row is used. The result is null for a null cursor or no rows, and
     * the cursor is closed even when the method returns from inside the try.
     */
    public static final LookupInfo queryLookupInfo(ContentResolver resolver, String lookupKey) {
        Cursor cursor = resolver.query(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey),
                CONTACTS_LOOKUP_PROJECTION, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    return buildFromCursor(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Same as the key-only lookup, but the URI combines the contact id with the lookup key.
     */
    public static final LookupInfo queryLookupInfo(ContentResolver resolver, long contactId, String lookupKey) {
        Cursor cursor = resolver.query(ContactsContract.Contacts.getLookupUri(contactId, lookupKey),
                CONTACTS_LOOKUP_PROJECTION, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    return buildFromCursor(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    private static final Cursor queryFavorites(Context context) {
        // STARRED is matched through a bound argument of "1", which selects only starred contacts.
        final String selection = ContactsContract.Contacts.STARRED + "=?";
        final String[] selectionArgs = {
            "1"
        };

        return context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                CONTACTS_LOOKUP_PROJECTION, selection, selectionArgs, null);
    }

    private static final LookupInfo buildFromCursor(Cursor cursor) {
        return new LookupInfo(cursor.getLong(0), cursor.getString(2),
                cursor.getString(3), cursor.getLong(4), cursor.getInt(5), cursor.getLong(6));
    }

    private ContactUtils() {
    }

}
