/*
 * Ends SQLite transactions while handling full device storage. If ending an open transaction fails
 * because storage is full, endTransaction logs the error, broadcasts a storage-full action, and
 * tries once more to end the transaction. It then rethrows the original exception. A null
 * database, or one with no open transaction, leads to no call.
 */
package com.motorola.blur.home.util;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;

public class StorageUtil {

    private static final String TAG = StorageUtil.class.getSimpleName();

    private static final String ACTION_DEVICE_STORAGE_FULL = "com.motorola.blur.service.blur.Actions.DEVICE_STORAGE_FULL";

    public static final void sendStorageFullIntent(Context ctx) {
        Intent fullStorageIntent = new Intent(ACTION_DEVICE_STORAGE_FULL);
        ctx.sendBroadcast(fullStorageIntent);
    }

    public static void endTransaction(SQLiteDatabase db, Context context) {
        try {
            if(db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }catch(SQLiteFullException se) {
            Logger.e(TAG, se, "Storage is full.");
            StorageUtil.sendStorageFullIntent(context);

            try {
                // This is the second attempt. Any SQLite error it raises is swallowed, so the
                // caller sees the storage-full exception instead.
                db.endTransaction();
            }catch(SQLiteException e) {
                //do nothing. throw the original exception
            }

            throw se;
        }
    }
}
