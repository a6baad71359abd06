/*
 * Defines how to reach the setup content provider: its authority and URIs, table and column names,
 * column fragments that finish table definitions, projections with fixed column positions, and
 * intent actions and extras. Static helpers query that provider through a ContentResolver. App
 * settings are read and written by name, and accounts and services are looked up by id, provider,
 * capability or pretty name. Provider info is kept in one static map keyed by both provider id and
 * provider name. One helper instead reads a setup-type override from a properties file on external
 * storage and falls back to normal setup.
 */
package com.motorola.blur.home.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.motorola.blur.home.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

/**
 * Helper class for accessing information about device setup
 */
public final class DeviceSetup {
    /**
     * Log tag passed to Logger in every error this class reports.
     */
    public static final String TAG = "DeviceSetup";

    /**
     * Column name whose defined values are IS_CLEAN (0), IS_DIRTY (1) and IS_INFLIGHT (2) below.
     */
    public static final String _DIRTY = "dirty";
    public static final int IS_CLEAN = 0;
    public static final int IS_DIRTY = 1;
    public static final int IS_INFLIGHT = 2;

    public static final String _SYNCING = "syncing";
    public static final String _SYNC_ID = "sync_id";
    
    public static final String AUTHORITY = "com.motorola.blur.setupprovider";
    /**
     * Every URI in this class is built from AUTHORITY, so changing it moves all of them; most
     * append a path to this base, while Search forms its own authority by adding '.search'.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public static final String NOTIFY_URI_PATH = "notify";
    public static final Uri NOTIFY_URI = Uri.withAppendedPath(CONTENT_URI, NOTIFY_URI_PATH);
    public static final Uri SYNC_INFO_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "sync");

    public static final String ACCESS_ACCOUNTS_PERMISSION =
            "com.motorola.blur.setupprovider.Permissions.ACCESS_ACCOUNTS";
    public static final String ACTION_ACCOUNT_SETUP_COMPLETE =
            "com.motorola.blur.setupprovider.action.ACCOUNT_SETUP_COMPLETE";
    public static final String BUA_ACCOUNT_TYPE = "com.motorola.android.buacontactadapter";
    public static final String BUA_ACCOUNT_MANAGE_ACTION = "com.motorola.BackupAssistanceClient.ACTION_PROVISION";
    public static final String GAMS_BLUR_AUTHENTICATOR_TYPE = "com.motorola.blur.provider";
    public static final String GAMS_BLUR_TOKEN_TYPE = "gams.blur.provider";
    public static final String UNCONNECTED_ACCOUNT_TYPE = "com.motorola.blur.contacts.UNCONNECTED_ACCOUNT";
    public static final String PRELOADED_ACCOUNT_TYPE = "com.motorola.contacts.preloaded";
    public static final String ACTION_POST_SETUP = "com.motorola.blur.setupprovider.action.POST_SETUP";

    public static final String VISUAL_VOICE_MAIL_TYPE = "Visual Voice Mail";
    /**
     * Property key that getSetupTypeFromBuild reads from the override file, whose path is
     * OVERRIDE_FILE_DIR joined with OVERRIDE_FILENAME.
     */
    public static final String SetupType = "SetupType";
    public static final String OVERRIDE_FILENAME = "SetupPref.properties";
    public static final String OVERRIDE_FILE_DIR = "/sdcard/prefsetup";

    public static final int AUTH_TYPE_YAHOO = 40;
    
    /**
     * Setup result codes are 0, 1 and 3; none of these constants uses 2.
     */
    public static final int SETUP_SKIPPED = 0;
	public static final int SETUP_COMPLETE = 1;
	public static final int DEFERRED_SETUP = 3;
    
    // Constants for Setup Types
    public static final int NORMAL_SETUP = 1;
    /**
     * getSetupTypeFromBuild returns NORMAL_SETUP (1) by default and this value when the override
     * file holds SetupType=2.
     */
    public static final int SILENT_SETUP = 2;
    
    public static final String SILENT_SETUP_BUILD_PROPERTY = "ro.mot.setuptype";
    
    // Constants for Home-screen policy
	public static final int HOME_SCREEN_POLICY_SERVER = 0;
	public static final int HOME_SCREEN_POLICY_LOCAL = 1;

    public static final String EXTRA_SETUP_STATE = "setup_state";
    public static final String EXTRA_HOME_SCREEN_POLICY = "home_screen_policy";
	
    public static final String TEST_ACTION = "com.motorola.blur.setup.ACTION_TEST";
    
    /**
     * Account whose name is composed as name:account-id
     */
    public static final class GAMSAccount {
        // Format is name:account-id
        private static final String DELIMITER = ":";
        
        /**
         * Part before the delimiter, or the whole account name when it does not split into exactly
         * two parts.
         */
        private final String mName;
        /**
         * Stays 0 when the id part is absent or not a valid long; a final field could not be left
         * unassigned on the catch path, so this one is not final.
         */
        private long mAccountId;
        
        /**
         * Parses accountId with Long.parseLong; a null or non-numeric id leaves mAccountId at 0
         * instead of throwing, e.g. '42' gives 42 and 'abc' gives 0.
         */
        private GAMSAccount(String name, String accountId) {
            mName = name;
            if (accountId != null) {
                try {
                    mAccountId = Long.parseLong(accountId);
                } catch (NumberFormatException e) {
                    // Do nothing
                }
            }
        }
        
        /**
         * Joins name and id with ':', e.g. ('user', '42') gives 'user:42'; parse can only split
         * this back into the two parts when the name itself has no ':'.
         */
        public static final String compose(String name, String accountId) {
            return new StringBuilder(name).append(DELIMITER).append(accountId).toString();
        }
        
        /**
         * Returns null for a null account. String.split drops trailing empty parts, so 'user:42'
         * gives name 'user' and id 42, 'user:' yields one part and keeps 'user:' whole with id 0,
         * and 'a:b:c' yields three parts and is also kept whole with id 0.
         */
        public static final GAMSAccount parse(Account blurAccount) {
            GAMSAccount gams = null; 
            if (blurAccount != null) {
                String combinedName = blurAccount.name;
                String[] parts = combinedName.split(DELIMITER);
                if (parts.length == 2) {
                    gams = new GAMSAccount(parts[0], parts[1]);
                } else {
                    gams = new GAMSAccount(combinedName, null);
                }
            }
            return gams;
        }
        
        public String getName() {
            return mName;
        }

        public long getAccountId() {
            return mAccountId;
        }
    }
    
    /**
     * Constants for provider image files of different sizes
     */
    public static final class ImageSizes {
        /**
         * Path segment for the provider's file URIs; Providers.CONTENT_FILE_URI uses the same
         * 'files' segment.
         */
        public static final String FILE = "files";
        public static final String IMAGE_SIZE_PATH = "image";

        /**
         * File-name suffixes for the four image sizes, gathered in ImageSizeSet.SUFFIXES.
         */
        public static final String LIST_PATH = "_list.png";
        public static final String MENU_PATH = "_menu.png";
        public static final String STATUS_PATH = "_status.png";
        public static final String THUMB_PATH = "_thumb.png";

        public static final class ImageSizeSet {
            /**
             * The *_IDX constants below index into this array, so its order must match them:
             * LIST_IDX 0 selects '_list.png', THUMB_IDX 3 selects '_thumb.png', and SIZE is 4.
             */
            public static final String[] SUFFIXES = new String[] {
                    LIST_PATH, MENU_PATH, STATUS_PATH, THUMB_PATH
            };

            public static final int SIZE = SUFFIXES.length;
            public static final int LIST_IDX = 0;
            public static final int MENU_IDX = 1;
            public static final int STATUS_IDX = 2;
            public static final int THUMB_IDX = 3;
        }
    }
    
    /**
     * Intents which can be fired when launching certain activities
     */
    public static final class Intents {
        public static final class Setup {
            public static final String ACTION = "com.motorola.blur.setup.SETUP_BLUR_ACCOUNT";
            public static final String EXTRA_TITLE = "title";
            public static final String EXTRA_MESSAGE = "message";
            public static final String EXTRA_APP_NAME = "app_name";
        }

        public static final class AccountInsertion {
            public static final String ACTION = "com.motorola.blur.setup.INSERT_ACCOUNT";
        }

        public static final class Activation {
            public static final String ACTION = "com.motorola.phone.activation";
        }
        
        public static final class AccountChanges {
            public static final String CAPABILITY = "capability";
            public static final String ACCOUNT_ID = "account_id";
            /**
             * Equals BaseColumns._ID, i.e. '_id', so this extra key has the same name as the
             * active_services id column.
             */
            public static final String ACTIVE_SERVICE_ID = ActiveServices._ID;
            public static final String PROVIDER_ID = "provider_id";

            public static final String ACTION_RESET = "com.motorola.blur.setup.changes.ACTION_RESET";
            public static final String ACTION_INSERTED = "com.motorola.blur.setup.changes.ACTION_INSERTED";
            public static final String ACTION_UPDATED = "com.motorola.blur.setup.changes.ACTION_UPDATED";
            public static final String ACTION_DELETED = "com.motorola.blur.setup.changes.ACTION_DELETED";
            public static final String ACTION_VALIDATED = "com.motorola.blur.setup.changes.ACTION_VALIDATED";
            /**
             * Format string with a %d slot for a capability number, e.g. String.format with
             * CAPABILITY_EMAIL (1) gives com.motorola.blur.setup.changes.capability.1.
             */
            public static final String TYPE_CHANGED = "com.motorola.blur.setup.changes.capability.%d";
            public static final String ACTION_CHANGED = "com.motorola.blur.setup.changes.ACTION_CHANGED";
            public static final String SETTINGS_UPDATED = "com.motorola.blur.setup.settings_update";

        }
        
        public static final class PrivacyPolicy {
            public static final String ACTION = "com.motorola.blur.setupprovider.VIEW_POLICY";
        }
        
        public static final class ManageAccounts {
            public static final String ACTION = Intent.ACTION_VIEW;
            /**
             * Same MIME type string as Accounts.CONTENT_TYPE, so this view intent carries the
             * account list type.
             */
            public static final String TYPE = "vnd.android.cursor.dir/vnd.service.account";
        }

        public static final class ManageBlurAccount {
            public static final String ACTION = "com.motorola.blur.setup.MANAGE_BLUR_ACCOUNT";
        }

        public static final class PostSetup {
            public static final String ACTION = Intent.ACTION_VIEW;
            public static final String TYPE = "vnd.android.cursor.item/vnd.motorola.post_setup_activity";
        }
    }

    /**
     * Allowed capabilities that can be queried using {@link DeviceSetup#hasCapability}
     */
    public static final class Capabilities {
        /**
         * Zero means no capability. The numbered values below are what both hasCapability methods
         * compare with the services capability column; the *_NAME strings are separate text names.
         */
        public static final int CAPABILITY_NONE = 0;

        public static final String CAPABILITY_EMAIL_NAME = "email";
        public static final String CAPABILITY_SOCIAL_MESSAGING_NAME = "social_messaging";
        public static final String CAPABILITY_CONTACTS_NAME = "contacts";
        public static final String CAPABILITY_PICTURES_NAME = "pictures";
        public static final String CAPABILITY_STATUS_NAME = "status";
        public static final String CAPABILITY_FRIEND_FEED_NAME = "friendfeed";
        public static final String CAPABILITY_CALENDAR_NAME = "calendar";

        public static final int CAPABILITY_EMAIL = 1;
        public static final int CAPABILITY_EMAIL_POP3 = 2;
        public static final int CAPABILITY_EMAIL_IMAP = 3;
        public static final int CAPABILITY_EMAIL_SMTP = 4;

        public static final int CAPABILITY_CONTACTS = 5;
        public static final int CAPABILITY_BLUR = 7;

        public static final int CAPABILITY_STATUS = 8;
        public static final int CAPABILITY_SOCIAL_MESSAGING = 9;
        public static final int CAPABILITY_FRIEND_FEED = 10;
        public static final int CAPABILITY_FRIENDS = 11;

        public static final int CAPABILITY_CALENDAR = 12;

        /**
         * Pictures is 6, declared last but filling the slot between CONTACTS (5) and BLUR (7).
         */
        public static final int CAPABILITY_PICTURES=6;
    }
    
    public static final class SettingsKeyValues {
    	public static final String TOS_ACCEPTED_KEY = "tos_accepted";
    }
    
    /**
     * Columns and features for the active_services table
     */
    public static final class ActiveServices implements BaseColumns {
        public static final String TABLE_NAME = "active_services";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(DeviceSetup.CONTENT_URI,
                "activeservices");
        public static final Uri BY_ACCOUNT_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI,
                "accounts");
        public static final Uri BY_ACCOUNT_POLICY_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI,
                "policy/accounts");

        public static final String DEFAULT_SORT_ORDER = "Modified DESC";

        public static final String SERVICE_ID = "service_id";
        public static final String ERROR = "error";
        public static final String ACCOUNT_ID = "account";
        public static final String USERNAME = "username";
        public static final String PASSWORD = "password";
        public static final String PASSWORD_NOSYNC = "password_nosync";

        public static final String MAX_SIZE = "max_size";

        public static final String POLLING_INTERVAL = "polling_interval";

        // Policies for imap/pop accounts
        public static final String RETENTION_POLICY = "retention_policy";
        
        // verify CA flag
        public static final String VERIFY_CA = "verify_ca";
        public static final String SECURITY_POLICY = "security_policy";

        public static final int ERROR_NONE = 0;
        public static final int ERROR_BAD_CREDS = 1;
        public static final int ERROR_MOVED = 2;

        public static final int VALIDATION_NOT_REQUIRED = 0;
        public static final int VALIDATION_REQUIRED = 1;
        // Blur's accountId
        public static final int BLUR_ACCOUNT_ID = -1;

        /**
         * Column list for active_services ending in ');', so it works only as the tail of a table
         * definition. Its order and SQL types set the schema, and a column added here must also be
         * added to any projection that reads it.
         */
        public static final String TABLE_COLUMNS_INFO =
            SERVICE_ID + " integer, "
                + ERROR + " text, "
                + ACCOUNT_ID + " integer, "
                + USERNAME + " text, "
                + PASSWORD + " text, "
                + MAX_SIZE + " integer, "
                + POLLING_INTERVAL + " integer, "
                + RETENTION_POLICY + " integer, "
                + VERIFY_CA + " integer, "
                + SECURITY_POLICY + " integer, "
                + PASSWORD_NOSYNC + " integer);";

        /**
         * Reports whether the by-account URI returns at least one row for the given capability,
         * with no provider filter, unlike the outer hasCapability; a null cursor counts as not
         * found.
         */
        public static boolean hasCapability(ContentResolver resolver, int capability) {
            // The capability is an int spliced straight into SQL, e.g. 9 gives the filter
            // 'capability=9'.
            String sqlStatus = Services.CAPABILITY + "=" + capability;
            boolean found = false;

            Cursor cursor = resolver.query(BY_ACCOUNT_CONTENT_URI,
                    new String[] {
                        Services.CAPABILITY
                    }, sqlStatus, null, null);

            if (cursor != null) {
                found = cursor.getCount()>0;
                cursor.close();
            }

            return found;
        }
    }

    /**
     * Retention policy values for the supported account types
     */
    public static final class RetentionPolicies {
        /**
         * Retention values depend on the account type, so the same number means different
         * settings: 0 is ONE_DAY for ActiveSync, ONE_WEEK for POP and TWENTY_FIVE for IMAP. A
         * stored value must be read together with the account's type.
         */
        public static final class ActiveSync {
            public static final int ONE_DAY = 0;
            public static final int THREE_DAYS = 1;
            public static final int ONE_WEEK = 2;
            public static final int TWO_WEEKS = 3;
            public static final int ONE_MONTH = 4;
            public static final int DEFAULT = THREE_DAYS;
            /**
             * ALL is 5, the value after ONE_MONTH, though it is declared after DEFAULT
             * (THREE_DAYS, 1).
             */
            public static final int ALL = 5;
        }

        public static final class Pop {
            public static final int ONE_WEEK = 0;
            public static final int TWO_WEEKS = 1;
            public static final int ONE_MONTH = 2;
            public static final int TWO_MONTHS = 3;
            public static final int NEVER = 4;
            public static final int DEFAULT = ONE_MONTH;
        }

        public static final class Imap {
            public static final int TWENTY_FIVE = 0;
            public static final int FIFTY = 1;
            public static final int ONE_HUNDRED = 2;
            public static final int DEFAULT = TWENTY_FIVE;
        }
    }

    /**
     * Names for the tombstones table
     */
    public static final class Tombstones {
        public static final String TABLE_NAME = "tombstones";
        public static final String TABLE = "prev_table";
    }

    /**
     * Methods and features for dealing with the app_settings table
     */
    public static final class AppSettings implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(DeviceSetup.CONTENT_URI,
                "app_settings");

        public static final String TABLE_NAME = "app_settings";
        public static final String NAME = "name";
        public static final String VALUE = "value";

        /**
         * UNIQUE(name) allows one row per setting name, which is why setAppSettings looks the key
         * up before choosing between insert and update.
         */
        public static final String TABLE_COLUMNS_INFO =
            NAME + " text, "
                + VALUE + " text, UNIQUE("+ NAME + "));";

        /**
         * Returns null when the key has no row, the cursor is null or the query raises
         * SecurityException.
         */
        public static final String getAppSettings(ContentResolver contentResolver, String key) {
            return getAppSettings(contentResolver, key, null);
        }

        /**
         * A null key throws IllegalArgumentException before any query. The key is bound as a
         * selection argument rather than spliced into SQL. The cursor is closed in finally even
         * after the early return, and a SecurityException is logged and turned into defaultValue.
         */
        public static final String getAppSettings(ContentResolver contentResolver, String key,
                String defaultValue) {
            if (key == null)
                throw new IllegalArgumentException("App settings key is null");
            try {
                Cursor cursor = contentResolver.query(CONTENT_URI, new String[] {
                    VALUE
                }, NAME + "=?", new String[] {
                    key
                }, null);
                try {
                    // Only the first matching row is read; the UNIQUE(name) constraint allows at
                    // most one.
                    if (cursor != null && cursor.moveToFirst())
                        return cursor.getString(0);
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            } catch (SecurityException e) {
                Logger.e(TAG, "Security Expception while getting setting value from Setup");
            }
            return defaultValue;
        }

        /**
         * Parses the stored text as an int: '12' gives 12, while a missing key, a denied query or
         * text such as 'abc' all give defaultValue.
         */
        public static final int getAppSettings(ContentResolver contentResolver, String key,
                int defaultValue) {
            String s = getAppSettings(contentResolver, key);
            if (s != null) {
                try {
                    return Integer.parseInt(s);
                } catch (NumberFormatException e) {
                    //Integer couldn't be parsed, just go with default value.
                }
            }
            return defaultValue;
        }

        /**
         * Returns true only when a write was issued: an insert that returned a URI, or an update.
         * Example: with tos_accepted stored as '1', setting '1' returns false without writing, and
         * setting '0' updates the row and returns true; with no row, the key is inserted.
         */
        public static final boolean setAppSettings(ContentResolver contentResolver, String key,
                String value) {
            if (key == null)
                throw new IllegalArgumentException("App settings key is null");
            String oldValue = null;
            boolean keyFound = false;
            String[] whereArgs = new String[] {key};
            String[] cols = new String[] {VALUE};
            try {
                Cursor cursor = contentResolver.query(CONTENT_URI,
                        cols, DeviceSetup.AppSettings.NAME + "=?", whereArgs,
                        null);
                // A null cursor means the current state is unknown, so nothing is written and
                // false is returned.
                if (cursor == null) return false;
                try {
                    if (cursor.moveToFirst()) {
                        keyFound = true;
                        oldValue = cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
            catch (SecurityException e) {
                // Only the read is guarded here; a SecurityException from the insert or update
                // below reaches the caller.
                Logger.e(TAG, "Security Expception while setting value to Setup");
                return false;
            }

            if (!keyFound) {
                // Insert new value
                ContentValues values = new ContentValues();
                values.put(DeviceSetup.AppSettings.NAME, key);
                values.put(VALUE, value);
                // A null URI from insert is reported as false.
                Uri result = contentResolver.insert(CONTENT_URI, values);
                return result != null;
            } else if ((oldValue == null && value == null) ||
                    (oldValue != null && value != null && oldValue.equals(value))) {
                // No change, skip the update
                return false;
            }
            // Update to the new value
            ContentValues values = new ContentValues();
            values.put(VALUE, value);
            // The updated-row count is ignored, so true is returned even if no row changed, for
            // instance when the row was removed after the read.
            contentResolver.update(CONTENT_URI, values, NAME + "=?", whereArgs);
            return true;
        }

    }
    
    /**
     * Query and helper methods for accessing the Services table
     */
    public static final class Services implements BaseColumns {
        public static final String TABLE_NAME = "services";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(DeviceSetup.CONTENT_URI,
                "services");
        public static final Uri PROVIDER_SERVICES_URI = Uri.withAppendedPath(
                DeviceSetup.CONTENT_URI,
                Services.PROVIDER_SERVICES_PATH);

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.service.settings";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.service.settings";

        /**
         * This column is named providers_id, while Accounts.PROVIDERS_ID is provider_id; use the
         * constant that belongs to the table being queried.
         */
        public static final String PROVIDERS_ID = "providers_id";
        public static final String CAPABILITY = "capability";
        public static final String SERVER_ADDRESS = "server_address";
        public static final String SERVER_PORT = "server_port";
        public static final String SECURE = "secure";
        public static final String DEFAULT_SORT_ORDER = "Modified DESC";

        public static final String AUTHENTICATION_TYPE = "auth_type";

        public static final String IMAGE_PATH = "path";

        public static final String PRETTY_NAME = "pretty_name";

        public static final String PROVIDER_SERVICES_PATH = "services_by_provider";

        public static final String SETTINGS = "settings";

        // E-mail pattern
        public static final String EMAIL_PATTERN = "email_pattern";

        // Login replacement string
        public static final String LOGIN_REPLACEMENT = "login_replacement";

        /**
         * Column list for services; like the other fragments it ends in ');' and only finishes a
         * table definition.
         */
        public static final String TABLE_COLUMNS_INFO =
            PROVIDERS_ID + " integer, "
                + CAPABILITY + " integer, "
                + SERVER_ADDRESS + " text, "
                + SERVER_PORT + " integer, "
                + SECURE + " integer, "
                + IMAGE_PATH + " text,"
                + PRETTY_NAME + " text, "
                + AUTHENTICATION_TYPE + " integer, "
                + SETTINGS + " text, "
                + EMAIL_PATTERN + " text, "
                + LOGIN_REPLACEMENT + " text);";

    }

    /**
     * Query and helper methods for accessing the Accounts table
     */
    public static final class Accounts implements BaseColumns {
        public static final String TABLE_NAME = "accounts";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(DeviceSetup.CONTENT_URI,
                "accounts");
        public static final Uri EMAIL_ACCOUNTS_CONTENT_URI = Uri.withAppendedPath(
                DeviceSetup.CONTENT_URI, "emailaccounts");

        public static final Uri CONTENT_URI_UNIQUE_EMAILS = Uri.withAppendedPath(CONTENT_URI,
                "unique");
        public static final Uri NAMED_ACCOUNTS_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI,
                "names");

        public static final String PROVIDERS_ID = "provider_id";
        public static final String EMAIL_ADDRESS = "email_address";
        public static final String DEFAULT_SORT_ORDER = "modified DESC";

        public static final String USER_PRETTY_NAME = "user_pretty_name";
        public static final String ACCOUNT_PRETTY_NAME = "account_pretty_name";

        /**
         * SYNC_CONNECT and ATTACH_AUTO_DL_WIFI are declared below but can be used here because
         * qualified references to compile-time constants are inlined. The fragment therefore reads
         * 'sync_connection integer default 255,' and 'attach_autodl_wifi integer default 1,'.
         */
        public static final String TABLE_COLUMNS_INFO =    
            PROVIDERS_ID + " integer, "
                + EMAIL_ADDRESS + " text,"
                + USER_PRETTY_NAME + " text, "
                + ACCOUNT_PRETTY_NAME + " text,"
                + Accounts.SYNC_CONNECT + " integer default " + Accounts.SYNC_CONNECT_DEFAULT_VALUE + ","
                + Accounts.ATTACH_AUTO_DL_WIFI + " integer default " + Accounts.ATTACH_AUTO_DL_WIFI_DEFAULT_VALUE + ","
                + Accounts.ALIASES + " text);";
            
        /**
         * SyncConnect.SYNC_ANY (255), the default for the sync_connection column of new account
         * rows.
         */
        public static final int SYNC_CONNECT_DEFAULT_VALUE = 
            DeviceSetup.SyncConnect.SYNC_ANY;
        public static final String SYNC_CONNECT = "sync_connection";

        public static final int ATTACH_AUTO_DL_WIFI_DEFAULT_VALUE = 1;
        public static final String ATTACH_AUTO_DL_WIFI = "attach_autodl_wifi";
        
        public static final String ALIASES = "aliases";

        public static final String EMAIL_CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/vnd.service.account.email";

        public static final String MOTHER_USER_CREDS_TYPE = 
        	"com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_TYPE";
        
        /**
         * The MIME type of {@link #CONTENT_URI}.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.service.account";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single account.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.service.account";

        /**
         * True only when AccountManager reports exactly one account of MOTHER_USER_CREDS_TYPE;
         * zero accounts, or two or more, give false.
         */
        public static final boolean hasBlurAccount(Context context) {
            AccountManager   accmgr = AccountManager.get(context);
            Account[]           accounts = accmgr.getAccountsByType(
                    DeviceSetup.Accounts.MOTHER_USER_CREDS_TYPE);
            if (accounts.length == 1)
                return true;
            return false;
        }

        /**
         * Values for the ATTACH_AUTO_DL_WIFI column; ENABLED matches its default of 1.
         */
        public interface AttAutoDownloadValues {
            int DISABLED = 0;
            int ENABLED = 1;
        }
    }

    /**
     * Query columns and constant for accessing search features
     */
    public static final class Search {
        /**
         * Uses a separate authority, com.motorola.blur.setupprovider.search, not a path under
         * DeviceSetup.CONTENT_URI.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + ".search");
        public static final Uri ALL_ACCOUNTS = Uri.withAppendedPath(CONTENT_URI, "accounts");
        public static final Uri SPECIFIC_PROVIDER_IMAGE_SIZE = Uri.withAppendedPath(CONTENT_URI, "providers");
    }
    
    /**
     * Query columns and constants for accessing providers.
     */
    public static final class Providers implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(DeviceSetup.CONTENT_URI,
                "providers");
        public static final Uri CONTENT_FILE_URI = Uri.withAppendedPath(DeviceSetup.CONTENT_URI,
                "files/providers");

        public static final String PROVIDER = "provider";
        public static final String PRETTY_NAME = "pretty_name";
        public static final String DEFAULT_SORT_ORDER = "Modified DESC";
        public static final String IMAGE_PATH = "path";
        public static final String FALLBACK_URL = "fallback_url";
        public static final String LOGIN_LABEL = "login_label";
        public static final String PROVIDER_URL = "provider_url";
        public static final String MULTIPLE_ACCOUNTS = "multiple_accounts";
        /**
         * Holds one of the STORE_* values below, numbered 0 (STORE_CLEAR) to 5 (STORE_OAUTH);
         * AccountActiveServices reads this column at PWD_POLICY_IDX 24.
         */
        public static final String PWD_STORAGE_POLICY = "pwd_storage_policy";

        // Password storage policies
        public static final int STORE_CLEAR = 0;

        public static final int STORE_ENCRYPTED = 1;

        public static final int STORE_DUMMY = 2;

        public static final int STORE_CBC_ENCRYPTED = 3;

        public static final int STORE_CBC_ENCRYPTED_NOSYNC = 4;

        public static final int STORE_OAUTH = 5;

        public static final String PROVIDER_ACTIVESYNC = "activesync";
        public static final String PROVIDER_EMAIL = "email";
        public static final String PROVIDER_BLUR = "blur";
        public static final String PROVIDER_FACEBOOK = "facebook";
        public static final String PROVIDER_BEBO = "bebo";
        public static final String PROVIDER_LINKEDIN = "linkedin";
        public static final String PROVIDER_TWITTER = "twitter";
        public static final String PROVIDER_YAHOO = "yahoo";
        public static final String PROVIDER_YOUTUBE = "youtube";
        public static final String PROVIDER_LASTFM = "lastfm";
        public static final String PROVIDER_PICASA = "picasa";
        public static final String PROVIDER_GOOGLE = "google";
        public static final String PROVIDER_MYSPACE = "myspace";
        public static final String PROVIDER_SKYROCK = "skyrock";
        public static final String PROVIDER_FLICKR = "flickr";
        public static final String PROVIDER_PHOTOBUCKET = "photobucket";

        public static final String TABLE_NAME = "providers";

        public static final String UI_ORDER = "ui_order";
        /**
         * The provider column is declared not null, and getProviderInfo by id reads it as the
         * provider name from position 1 of its projection.
         */
        public static final String TABLE_COLUMNS_INFO =
            PROVIDER + " text not null, "
                + PRETTY_NAME + " text, "
                + IMAGE_PATH + " text, "
                + UI_ORDER + " integer, "
                + LOGIN_LABEL + " text, "
                + FALLBACK_URL + " text, "
                + MULTIPLE_ACCOUNTS + " integer, "
                + PROVIDER_URL + " " + "text, "
                + PWD_STORAGE_POLICY + " integer);";
    }

    /**
     * Column projections and their indices
     */
    public static final class Projections {
        public static final class NamedAccounts {
            public static final int PROVIDERS_ID_IDX = 2;
            public static final int EMAIL_ADDRESS_IDX = 3;
            public static final int PROVIDER_PRETTY_NAME_IDX = 1;
            public static final int USER_PRETTY_NAME_IDX = 4;
            public static final int ACCOUNT_PRETTY_NAME_IDX = 5;
            public static final int ACCOUNT_ID_IDX = 0;
            public static final int PROVIDER_IDX = 6;

            /**
             * Each *_IDX above is the position of its column in this array, from 0 (_id) to 6
             * (provider). The table prefixes say whose _id and pretty_name are meant, and the AS
             * aliases give the result columns their plain names.
             */
            public static String[] PROJECTION = new String[] {
                    (Accounts.TABLE_NAME + '.' + BaseColumns._ID + " AS " + BaseColumns._ID),
                    (Providers.TABLE_NAME + '.' + Providers.PRETTY_NAME + " AS " + Providers.PRETTY_NAME),
                    Accounts.PROVIDERS_ID,
                    Accounts.EMAIL_ADDRESS,
                    Accounts.USER_PRETTY_NAME,
                    Accounts.ACCOUNT_PRETTY_NAME,
                    Providers.PROVIDER
            };

        }

        public static final class AccountActiveServices {
            public static final int SERVICE_ID_IDX = 0;
            public static final int USERNAME_IDX = 1;
            public static final int PASSWORD_IDX = 2;
            public static final int SERVER_ADDRESS_IDX = 3;
            public static final int PROVIDER_IDX = 21;
            public static final int ACCOUNT_ID_IDX = 11;
            public static final int SECURE_IDX = 7;
            public static final int CAPABILITY_IDX = 8;
            public static final int SERVER_PORT_IDX = 9;
            public static final int SETTINGS_IDX = 10;
            public static final int ERROR_IDX = 12;
            public static final int ACTIVE_SERVICE_ID_IDX = 5;
            public static final int MAX_SIZE_IDX = 13;
            public static final int EMAIL_ADDRESS_IDX = 14;
            public static final int PROVIDERS_ID_IDX = 4;
            public static final int SYNC_CONNECT_IDX = 22;
            public static final int USER_PRETTY_NAME_IDX = 15;
            public static final int ACCOUNT_PRETTY_NAME_IDX = 16;
            public static final int PROVIDER_PRETTY_NAME_IDX = 6;
            public static final int RETENTION_POLICY_IDX = 17;
            public static final int AUTHENTICATION_TYPE_IDX = 18;
            public static final int SECURITY_POLICY_IDX = 19;
            public static final int VERIFY_CA_IDX = 20;
            public static final int ALIASES_IDX = 23;
            public static final int PWD_POLICY_IDX = 24;
            public static final int ATTACH_AUTO_DL_WIFI_IDX = 25;

            /**
             * 26 columns whose positions the *_IDX constants above mirror, e.g. PROVIDER_IDX 21 is
             * Providers.PROVIDER and ATTACH_AUTO_DL_WIFI_IDX 25 is the last entry. Inserting or
             * reordering a column shifts every later index, so both must change together.
             * PROVIDERS_ID here is the services column providers_id.
             */
            public static final String[] PROJECTION = new String[] {
                    ActiveServices.SERVICE_ID,
                    ActiveServices.USERNAME,
                    ActiveServices.PASSWORD,
                    Services.SERVER_ADDRESS,
                    Services.PROVIDERS_ID,
                    ActiveServices.TABLE_NAME + '.' + ActiveServices._ID + " AS " + ActiveServices._ID,
                    Providers.TABLE_NAME + '.' + Providers.PRETTY_NAME + " AS " + Providers.PRETTY_NAME,
                    Services.SECURE,
                    Services.CAPABILITY,
                    Services.SERVER_PORT,
                    Services.SETTINGS,
                    ActiveServices.ACCOUNT_ID,
                    ActiveServices.ERROR,
                    ActiveServices.MAX_SIZE,
                    Accounts.EMAIL_ADDRESS,
                    Accounts.USER_PRETTY_NAME,
                    Accounts.ACCOUNT_PRETTY_NAME,
                    ActiveServices.RETENTION_POLICY,
                    Services.AUTHENTICATION_TYPE,
                    ActiveServices.SECURITY_POLICY,
                    ActiveServices.VERIFY_CA,
                    Providers.PROVIDER,
                    Accounts.SYNC_CONNECT,
                    Accounts.ALIASES,
                    Providers.PWD_STORAGE_POLICY,
                    Accounts.ATTACH_AUTO_DL_WIFI,
            };
        }
    }

    /**
     * Values for Accounts.SYNC_CONNECT; SYNC_ANY (255) is that column's default.
     */
    public static final class SyncConnect {
        /** Disable sync */
        public static final int SYNC_NONE         = 0;
        /** Enable sync over the cellular network */
        public static final int SYNC_CELL         = 1;
        /** Enable sync over wifi */
        public static final int SYNC_WIFI         = 2;
        /** Enable sync over any connection */
        public static final int SYNC_ANY          = 255;
    }
    
    /**
     * Looks the name up through the cached getProviderInfo and returns -1 when no provider
     * matches, whereas getAccountId and getProviderIdFromAccountId return 0 for not found.
     */
    public static final long getProviderId(
            ContentResolver resolver,
            String providerName
    ) {
        long result = -1;
        ProviderInfo mInfo = getProviderInfo(resolver, providerName);
        if(mInfo != null)
        {
            result = mInfo.getId();
        }
        return result;
    }
    
    /**
     * Get the providerId for a given accountId
     * @deprecated use generic getProviderInfo() instead.
     */
    @Deprecated
    public static long getProviderIdFromAccountId(ContentResolver resolver, long accountId) {
        // 0 when resolver is null or no account row has this id; only the first matching row is
        // read.
        long providerId = 0;
        if (resolver != null) {
            Cursor cur = null;
            try {
                cur = resolver.query(Accounts.CONTENT_URI, new String[] {
                    Accounts.PROVIDERS_ID
                }, BaseColumns._ID + "=?", new String[] {
                    Long.toString(accountId)
                }, null);
                if (cur != null && cur.moveToFirst()) {
                    providerId = cur.getLong(0);
                }
            } finally {
                if (cur != null)
                    cur.close();
            }
        }
        return providerId;
    }

    /**
     * Get the accountId for a given providerId
     */
    public static long getAccountId(ContentResolver resolver, long providerId) {
        // Returns the _id of the first account row whose provider_id matches. No sort order is
        // passed, so when a provider has several accounts the provider's default order decides
        // which is returned. Gives 0 when none match or resolver is null.
        long accountId = 0;
        if (resolver != null) {
            Cursor cur = null;
            try {
                cur = resolver.query(DeviceSetup.Accounts.CONTENT_URI,
                        new String[] {
                            DeviceSetup.Accounts._ID
                        },
                        Accounts.PROVIDERS_ID + "=?", new String[] {
                            Long.toString(providerId)
                        }, null);
                if (cur != null && cur.moveToFirst()) {
                    accountId = cur.getLong(0);
                }
            } finally {
                if (cur != null)
                    cur.close();
            }
        }
        return accountId;
    }

    /**
     * Both name helpers go through getProviderInfo by id, so repeated lookups come from the cache;
     * null when no provider row has this id.
     */
    public static final String getProviderName(ContentResolver resolver, long providerId) {
    	String providerName = null;
    	ProviderInfo mInfo = getProviderInfo(resolver, providerId);
    	if(mInfo != null)
    		providerName = mInfo.getName();
    	return providerName;
    }

    public static final String getProviderPrettyName(ContentResolver resolver, long providerId) {
    	String retVal = null;
    	ProviderInfo mInfo = getProviderInfo(resolver, providerId);
    	if(mInfo != null)
    		retVal = mInfo.getPrettyName();
    	return retVal;
    }
    
    /**
     * @param capability
     *            One of the {@link Capabilities} values
     * @return Whether the provider offers a service with the capability
     */
    public static final boolean hasCapability(ContentResolver resolver, long providerId, int capability) {
        // resolver must be non-null, since it is used without a check. Arguments bind providerId
        // then capability, in the order of CAPABILITY_SELECTION. moveToFirst is true when at least
        // one service row matches, and a null cursor gives false. The finally block closes the
        // cursor, also after the return inside try.
        Cursor cur = null;

        try {
            cur = resolver.query(Services.CONTENT_URI, ID_PROJECTION, CAPABILITY_SELECTION,
                    new String[] {
                            Long.toString(providerId), Long.toString(capability)
                    }, null);
            if (cur != null)
                return cur.moveToFirst();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return false;
    }
    
    public static final int ICON_NOT_FOUND = -1;
    
    /**
     * Two placeholders: the provider id first, the capability second.
     */
    protected static final String CAPABILITY_SELECTION = Services.PROVIDERS_ID + "=? AND "
																		+ Services.CAPABILITY + "=?";
	/**
	 * Matches accounts with the given pretty name while excluding one account id, so an account
	 * being renamed does not count itself.
	 */
	private static final String PRETTY_NAME_SELECTION = Accounts.ACCOUNT_PRETTY_NAME + " = ?"
																						+ " AND "
																						+ BaseColumns._ID
																						+ " != ?";
    
    protected static final String[] ID_PROJECTION = { Services._ID };
    
    protected static final String[] PROVIDER_NAME_PROJECTION = { Providers.PROVIDER };
    
    protected static final String[] PROVIDER_PRETTY_NAME_PROJECTION = { Providers.PRETTY_NAME };

    // Columns: id, provider name, pretty name
    protected static final String[] PROVIDER_INFO_PROJECTION = {
            Providers._ID, Providers.PROVIDER, Providers.PRETTY_NAME
    };
    
    /**
     * Fields are set in the constructor and have no public setters; the friends flag has a private
     * setter that only DeviceSetup calls, and it stays false until getProviderInfo fills it from a
     * separate capability query.
     */
    public final static class ProviderInfo
    {
    	private long mId;
    	private String mName;
    	private String mPrettyName;
    	private boolean mHasFriendsCapability;
    	public ProviderInfo(long id, String name, String prettyName)
    	{
    		this.mId = id;
    		this.mName = name;
    		this.mPrettyName = prettyName;
    	}
    	public long getId()
    	{
    		return mId;
    	}
    	
    	public String getName()
    	{
    		return mName;
    	}
    	
    	public String getPrettyName()
    	{
    		return mPrettyName;
    	}
    	  	
    	private void setFriendsCapability(boolean has)
    	{
    		this.mHasFriendsCapability = has;
    	}
    	
    	public boolean hasFriendsCapability()
    	{
    		return mHasFriendsCapability;
    	}
    	
    }
    
    /**
     * Shared by both getProviderInfo overloads. Each provider found is stored twice, under its
     * decimal id string and its name, so a lookup by either key hits after one query. Nothing
     * removes entries, so later changes to provider rows are not seen once cached. Providers that
     * were not found are not cached and are queried again on the next call.
     */
    private final static HashMap<String, ProviderInfo> cache = new HashMap<String, ProviderInfo>();
    
    /**
     * Fetch provider info for the given provider id
     */
    public final static ProviderInfo getProviderInfo(ContentResolver resolver, long providerId)
    {
		// Example: a first call with id 3 whose row is named 'twitter' queries providers/3, then
		// queries services for CAPABILITY_FRIENDS, and caches the result under '3' and 'twitter';
		// a later getProviderInfo(resolver, 'twitter') then makes no query.
		ProviderInfo mInfo = null;
		// was it in cache
    	mInfo = cache.get(Long.toString(providerId));
    	if(mInfo == null) // new request
    	{
		Cursor cur = null;
		// This overload does not catch SQLiteException, so a database error reaches the caller;
		// the cursor is still closed in finally.
		try
		{
			// Appends the id as the last path segment, e.g. .../providers/3; columns are read by
			// position in PROVIDER_INFO_PROJECTION, where 1 is the name and 2 the pretty name.
			Uri queryUri = ContentUris.withAppendedId(Providers.CONTENT_URI, providerId);
			cur = resolver.query(queryUri, PROVIDER_INFO_PROJECTION, null,
					null, null);
			if (cur != null && cur.moveToFirst())
			{
				mInfo = new ProviderInfo(providerId, cur.getString(1),
						cur.getString(2));
				// Friends capability is not provided on the root uri
				mInfo.setFriendsCapability(hasCapability(resolver, providerId, Capabilities.CAPABILITY_FRIENDS));
				// The cached name comes from the row here, while the by-name overload stores the
				// caller's string.
				cache.put(mInfo.getName(), mInfo);
				cache.put(Long.toString(providerId), mInfo);
			}
		}
		finally
		{
			if(cur != null)
				cur.close();
		}
		}

		return mInfo;
	}
    
    /**
     * Fetch provider info for the given provider name
     */
    public final static ProviderInfo getProviderInfo(ContentResolver resolver, String providerName)
    {
    	// Follows the same cache-then-query flow as the id overload, but finds the row by
    	// appending providerName as a path segment, takes the id from column 0, and stores the
    	// caller's providerName as the name.
    	ProviderInfo mInfo = null;
    	mInfo = cache.get(providerName);
    	// was it in cache
    	if (mInfo == null)// new request
    	{
    		Cursor cur = null;
    		try
    		{
    			Uri queryUri = Uri.withAppendedPath(Providers.CONTENT_URI, providerName);
    			cur = resolver
					.query(queryUri, PROVIDER_INFO_PROJECTION, null, null,
							null);
    			if (cur != null && cur.moveToFirst())
    			{
    				// Boxed, so id.toString() gives the same decimal key that the id overload
    				// builds with Long.toString.
    				Long id = cur.getLong(0);
					mInfo = new ProviderInfo(id, providerName, cur
							.getString(2));
					// Friends capability is not provided on the root uri
					mInfo.setFriendsCapability(hasCapability(resolver, id,
							Capabilities.CAPABILITY_FRIENDS));
					cache.put(providerName, mInfo);
					cache.put(id.toString(), mInfo);
				}
			}
			catch (SQLiteException e)
			{
				// A SQLiteException is logged instead of thrown; the cache puts come last, so a
				// failure at any earlier step leaves nothing cached.
				Logger.e(TAG, "Error trying to get provider info for provider ", providerName);
			}
			finally
			{
				if (cur != null)
					cur.close();
    		}
    	}
    	return mInfo;
    }
    
    /**
     * Counts account rows that have this pretty name, other than accountToChanegId, using
     * PRETTY_NAME_SELECTION; returns 0 when the cursor is null. Example: if accounts 1 and 2 are
     * both named 'Work', passing 'Work' and 2 returns 1, while passing an id that is neither
     * returns 2.
     */
    public static final int findDuplicatePrettyNames(Context context, String prettyName, long accountToChanegId) {
    	Cursor cursor = null;
    	int count = 0;
    	try {
    		// A null projection asks for all columns, although only the row count is used.
    		cursor = context.getContentResolver().query(Accounts.CONTENT_URI, null, PRETTY_NAME_SELECTION, new String[] {prettyName, Long.toString(accountToChanegId)}, null);
    		if (cursor == null)
    			return count;
    		count = cursor.getCount();
    	} finally {
    		if (cursor != null)
    			cursor.close();
    	}
    	return count;
    }
    
    /**
     * Reads the setup type from the override properties file on external storage.
     * @param context the context to use
     * @return an integer that represents the type of setup that is being performed, 
     * {@link #NORMAL_SETUP} unless the override file sets another value
     */
    public static int getSetupTypeFromBuild(Context context) {
    	// The result is normal setup unless external storage is mounted (read-write or read-only),
    	// the file exists and its SetupType value parses.
    	String shouldRead = Environment.getExternalStorageState();
    	int type = NORMAL_SETUP;
    	if(Environment.MEDIA_MOUNTED.equals(shouldRead) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(shouldRead)){
	    	// Opens the fixed path /sdcard/prefsetup/SetupPref.properties, not a path taken from
	    	// the storage state checked above.
	    	File f = new File(OVERRIDE_FILE_DIR,OVERRIDE_FILENAME);
			InputStream inStream = null;
			String valuetype = null;
	    	if(f.exists()) {
				try {
					inStream = new FileInputStream(f);
					Properties props = new Properties();
					props.load(inStream);
					valuetype = props.getProperty(SetupType);
					// An absent or empty SetupType leaves NORMAL_SETUP. Any other integer is
					// returned as is, without checking it against the setup constants, e.g.
					// SetupType=2 gives SILENT_SETUP and SetupType=7 gives 7.
					if(!TextUtils.isEmpty(valuetype)){
						// parseInt rejects text such as 'silent', and also '2 ', because
						// Properties keeps trailing spaces in a value; both failures are logged
						// below and the result falls back to 1.
						type = Integer.parseInt(valuetype);
					}
				} catch (IOException e) {
					// Return the default type after logging the error
					Logger.e(TAG, e);
				} catch (NumberFormatException e) {
					// Return the default type after logging the error
					Logger.e(TAG, e);
				} finally {
					// Closes the stream whether or not loading succeeded; a close failure is only
					// logged and does not change the returned type.
					try {
						if(inStream != null)
							inStream.close();
					} catch(IOException ex) {
						Logger.e(TAG,"setup type pref- exception closing input stream", ex);
					}
				}
			}
    	}
    	return type;
    }
    
    public static final String ADD_SINGLE_ACCOUNT = "addSingleAccount";

}
