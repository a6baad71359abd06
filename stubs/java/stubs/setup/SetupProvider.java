package stubs.setup;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.motorola.blur.home.provider.DeviceSetup;

/**
 * Stand-in for two providers of other apps on the vendor's phones, which Robolectric lacks:
 * the device-setup provider (authority com.motorola.blur.setupprovider, DeviceSetup's contract),
 * where the home screen keeps its profiles, and the vendor settings provider
 * (com.motorola.android.providers.settings) that DecisionTreeEvaluator reads. Tests and starts
 * register it with Robolectric.setupContentProvider under either authority.
 * It keeps an in-memory SQLite database with the tables the home screen reads and writes:
 * app_settings(_id, name UNIQUE, value) at app_settings[/#]; services and active_services at
 * services[/#] and activeservices[/#], with activeservices/accounts the active services joined
 * to their service (so a capability can be asked for); and settings(_id, name, value) at
 * settings[/#]. Queries take the caller's projection, selection and order; rows are inserted
 * and updated as given, and each write notifies the uri.
 */
public class SetupProvider extends ContentProvider {
    public static final String SETTINGS_AUTHORITY = "com.motorola.android.providers.settings";

    private static final String[] TABLES = {
            "app_settings", "active_services", "services", "settings",
            "active_services JOIN services ON active_services.service_id = services._id"
    };
    /** A match is the index of its table, plus ITEM for a uri that ends in a row id. */
    private static final int ITEM = 8;
    private static final int BY_ACCOUNT = 4;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String a = DeviceSetup.AUTHORITY;
        sMatcher.addURI(a, "app_settings", 0);
        sMatcher.addURI(a, "app_settings/#", ITEM);
        sMatcher.addURI(a, "activeservices", 1);
        sMatcher.addURI(a, "activeservices/#", 1 + ITEM);
        sMatcher.addURI(a, "activeservices/accounts", BY_ACCOUNT);
        sMatcher.addURI(a, "services", 2);
        sMatcher.addURI(a, "services/#", 2 + ITEM);
        sMatcher.addURI(SETTINGS_AUTHORITY, "settings", 3);
        sMatcher.addURI(SETTINGS_AUTHORITY, "settings/#", 3 + ITEM);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                String id = " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
                db.execSQL("CREATE TABLE app_settings" + id
                        + DeviceSetup.AppSettings.TABLE_COLUMNS_INFO);
                db.execSQL("CREATE TABLE active_services" + id
                        + DeviceSetup.ActiveServices.TABLE_COLUMNS_INFO);
                db.execSQL("CREATE TABLE services" + id + DeviceSetup.Services.TABLE_COLUMNS_INFO);
                db.execSQL("CREATE TABLE settings" + id + "name TEXT, value TEXT)");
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
        int match = match(uri);
        if (match >= ITEM) {
            selection = DatabaseUtils.concatenateWhere("_id=?", selection);
            selectionArgs = withId(uri, selectionArgs);
        }
        Cursor c = mHelper.getReadableDatabase().query(TABLES[match % ITEM], projection,
                selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        if (match >= BY_ACCOUNT) {
            throw new UnsupportedOperationException("insert " + uri);
        }
        long id = mHelper.getWritableDatabase().insert(TABLES[match], null, values);
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        if (match == BY_ACCOUNT) {
            throw new UnsupportedOperationException("update " + uri);
        }
        if (match >= ITEM) {
            selection = DatabaseUtils.concatenateWhere("_id=?", selection);
            selectionArgs = withId(uri, selectionArgs);
        }
        int count = mHelper.getWritableDatabase().update(TABLES[match % ITEM], values, selection,
                selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** The row id of the uri, then the caller's selection arguments. */
    private static String[] withId(Uri uri, String[] selectionArgs) {
        String[] id = { uri.getLastPathSegment() };
        return selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
    }

    private static int match(Uri uri) {
        int match = sMatcher.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return match;
    }
}
