/*
 * Creates the single ReadWrite key-value table in a database whose name the caller supplies. The
 * schema is version 1, and onUpgrade changes nothing.
 */
package com.DorriRen.ReadWriteLib.dal.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbSQLiteHelper extends SQLiteOpenHelper {
    public static final String TABLE = "ReadWrite";
    public static final String COLUMN_VALUE = "Value";
    public static final String COLUMN_KEY = "Key";

    /**
     * Key is the primary key, so each key has at most one row, and Value cannot be null.
     */
    private static final String DATABASE_CREATE = "CREATE TABLE ReadWrite( Key VARCHAR primary key, Value VARCHAR not null);";
    private static final int DATABASE_VERSION = 1;

    public DbSQLiteHelper(Context context, String dataBaseName) {
        super(context, dataBaseName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
