package stubs.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Stand-in for the system contacts provider (authority com.android.contacts), which the host
 * gives on a phone and Robolectric lacks; tests register it with Robolectric.setupContentProvider.
 * It keeps an in-memory SQLite database of contacts and their data rows, and answers the
 * ContactsContract URIs that the contacts widget and its screens use: contacts, contacts/#,
 * contacts/#/photo (rows, and the photo bytes as a file), contacts/lookup/key[/#],
 * contacts/filter/name and data[/#], with the caller's projection, selection and sort order.
 * Contacts and data rows are inserted as plain rows (a photo row becomes its contact's photo),
 * only STARRED and the other plain columns of contacts are updated, and each write notifies the
 * authority and the starred/frequent list.
 */
public class ContactsProvider extends ContentProvider {
    private static final int CONTACTS = 1;
    private static final int CONTACTS_ID = 2;
    private static final int CONTACTS_ID_PHOTO = 3;
    private static final int CONTACTS_LOOKUP = 4;
    private static final int CONTACTS_LOOKUP_ID = 5;
    private static final int CONTACTS_FILTER = 6;
    private static final int DATA = 7;
    private static final int DATA_ID = 8;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String a = ContactsContract.AUTHORITY;
        sMatcher.addURI(a, "contacts", CONTACTS);
        sMatcher.addURI(a, "contacts/#", CONTACTS_ID);
        sMatcher.addURI(a, "contacts/#/photo", CONTACTS_ID_PHOTO);
        sMatcher.addURI(a, "contacts/lookup/*", CONTACTS_LOOKUP);
        sMatcher.addURI(a, "contacts/lookup/*/#", CONTACTS_LOOKUP_ID);
        sMatcher.addURI(a, "contacts/filter/*", CONTACTS_FILTER);
        sMatcher.addURI(a, "data", DATA);
        sMatcher.addURI(a, "data/#", DATA_ID);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Only these columns exist, so a projection or selection naming any other
                // ContactsContract column fails here, unlike in the platform provider.
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " lookup TEXT, display_name TEXT, starred INTEGER NOT NULL DEFAULT 0,"
                        + " photo_id INTEGER, photo_file_id INTEGER,"
                        + " times_contacted INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " contact_id INTEGER NOT NULL, mimetype TEXT, data1 TEXT, data15 BLOB,"
                        + " data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT)");
                db.execSQL("CREATE VIEW view_contacts AS SELECT *, CASE WHEN photo_id IS NULL"
                        + " THEN NULL ELSE '" + Contacts.CONTENT_URI + "/' || _id || '/photo' END"
                        + " AS photo_thumb_uri FROM contacts");
                db.execSQL("CREATE VIEW view_data AS SELECT data.*, lookup, display_name, starred,"
                        + " photo_id, photo_file_id, times_contacted, photo_thumb_uri"
                        + " FROM data JOIN view_contacts ON data.contact_id = view_contacts._id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        List<String> segments = uri.getPathSegments();
        String table = "view_contacts";
        String where = null;
        String[] whereArgs = null;
        switch (match(uri)) {
            case CONTACTS_ID:
                where = "_id=?";
                whereArgs = new String[] { segments.get(1) };
                break;
            case CONTACTS_ID_PHOTO:
                table = "view_data";
                where = "_id=photo_id AND contact_id=?";
                whereArgs = new String[] { segments.get(1) };
                break;
            case CONTACTS_LOOKUP:
            case CONTACTS_LOOKUP_ID:
                where = "lookup=?";
                whereArgs = new String[] { segments.get(2) };
                if (segments.size() > 3 && DatabaseUtils.queryNumEntries(db, table, where, whereArgs) == 0) {
                    // A key that no longer matches falls back to the contact id.
                    where = "_id=?";
                    whereArgs = new String[] { segments.get(3) };
                }
                break;
            case CONTACTS_FILTER:
                // Name words that start with the filter text.
                where = "display_name LIKE ? OR display_name LIKE ?";
                whereArgs = new String[] { segments.get(2) + "%", "% " + segments.get(2) + "%" };
                break;
            case DATA:
                table = "view_data";
                break;
            case DATA_ID:
                table = "view_data";
                where = "_id=?";
                whereArgs = new String[] { segments.get(1) };
                break;
        }
        Cursor c = db.query(table, projection, DatabaseUtils.concatenateWhere(where, selection),
                join(whereArgs, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        long id;
        // Contacts rows are inserted directly here, whereas the platform provider rejects inserts
        // into Contacts and builds contacts from raw contacts.
        if (match(uri) == CONTACTS) {
            id = db.insertOrThrow("contacts", null, values);
            if (!values.containsKey(Contacts.LOOKUP_KEY)) {
                ContentValues lookup = new ContentValues();
                lookup.put(Contacts.LOOKUP_KEY, "lookup" + id);
                db.update("contacts", lookup, "_id=?", new String[] { Long.toString(id) });
            }
        } else if (match(uri) == DATA) {
            // Data rows take contact_id directly here, whereas the platform provider takes data
            // rows by raw_contact_id.
            id = db.insertOrThrow("data", null, values);
            if (Photo.CONTENT_ITEM_TYPE.equals(values.getAsString(Data.MIMETYPE))) {
                ContentValues photo = new ContentValues();
                photo.put(Contacts.PHOTO_ID, id);
                db.update("contacts", photo, "_id=?",
                        new String[] { values.getAsString(Data.CONTACT_ID) });
            }
        } else {
            throw new UnsupportedOperationException("insert " + uri);
        }
        notifyChange();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only contacts rows can be updated here, whereas the platform provider also updates data
        // and raw contacts.
        if (match(uri) == CONTACTS_ID) {
            selection = DatabaseUtils.concatenateWhere("_id=?", selection);
            selectionArgs = join(new String[] { uri.getLastPathSegment() }, selectionArgs);
        } else if (match(uri) != CONTACTS) {
            throw new UnsupportedOperationException("update " + uri);
        }
        int count = mHelper.getWritableDatabase().update("contacts", values, selection, selectionArgs);
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing can be deleted in this stub, unlike the platform provider, which deletes
        // contacts and data rows.
        throw new UnsupportedOperationException("delete " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives null for every uri, unlike the platform provider, which gives the MIME
        // type of a contacts list, a contact or a data row.
        return null;
    }

    /** The photo of contacts/#/photo, as a file of its bytes. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        byte[] bytes = null;
        if (match(uri) == CONTACTS_ID_PHOTO) {
            Cursor c = query(uri, new String[] { Photo.PHOTO }, null, null, null);
            try {
                bytes = c.moveToFirst() ? c.getBlob(0) : null;
            } finally {
                c.close();
            }
        }
        if (bytes == null) {
            throw new FileNotFoundException(uri.toString());
        }
        try {
            File file = File.createTempFile("photo", null, getContext().getCacheDir());
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_READ_ONLY);
            file.delete();
            return pfd;
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    private int match(Uri uri) {
        int code = sMatcher.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    private static String[] join(String[] a, String[] b) {
        return a == null || b == null ? (a == null ? b : a) : DatabaseUtils.appendSelectionArgs(a, b);
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        getContext().getContentResolver().notifyChange(Contacts.CONTENT_STREQUENT_URI, null);
    }
}
