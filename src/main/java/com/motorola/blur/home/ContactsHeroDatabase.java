/*
 * Creates the SQLite database that stores the contactorder table, which holds an autoincrement id,
 * an integer display order and a text lookup value for each row. Hero supplies the table and
 * column names, and both onCreate and onUpgrade build their SQL from those names. onUpgrade
 * recreates the table only for an old version below 1, so changing the schema also needs
 * DB_VERSION raised and a matching branch added there.
 */
package com.motorola.blur.home;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.motorola.blur.home.util.Logger;

/**
 * Opens the "contactshero3d" database, which holds the single contactorder table.
 */
public class ContactsHeroDatabase extends SQLiteOpenHelper {
    public static final int DB_VERSION = 1;
    public static final String DB_NAME = "contactshero3d";
    public static final String TAG = "ContactsHeroDatabase";

    public ContactsHeroDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Column names shared by the create statement and by code that queries the table; ID repeats
     * the _id name that BaseColumns also defines.
     */
    public static final class Hero implements BaseColumns {
        public static final String TABLE_NAME = "contactorder";

        public static final String ORDER_KEY = "displayorder";
        public static final String LOOKUP_KEY = "lookup";
        public static final String ID = "_id";

        private Hero() {} // this class is non-instantiateable
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.d(TAG, "onCreate");
        String heroTableSql = "CREATE TABLE " + Hero.TABLE_NAME
                + " (" + Hero.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + Hero.ORDER_KEY + " INTEGER,"
                + Hero.LOOKUP_KEY + " TEXT"
                + ");";

        db.execSQL(heroTableSql);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db,
            int oldVersion, int newVersion) {

        Logger.d(TAG, "onUpgrade "
                + " oldVersion: " + oldVersion
                + " newVersion: " + newVersion);

        // Only an old version below 1 drops and recreates the table, which discards every stored
        // row; any other upgrade leaves the existing table and its data in place.
        if (oldVersion < 1) {
            db.execSQL("DROP TABLE IF EXISTS " + Hero.TABLE_NAME);
            onCreate(db);
        }
    }


}
