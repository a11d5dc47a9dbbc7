/*
 * Stores values as text in the ReadWrite table, one row per quoted key, in a database named after
 * the app package. Each call reopens the database if needed and closes the helper at the end, so
 * one instance can serve several calls. GetValue turns the stored text back into the requested
 * class.
 */
package com.DorriRen.ReadWriteLib.dal.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.DorriRen.ReadWriteLib.dal.IDal;

public class DbSqlLite<T> implements IDal<T>  {
    private SQLiteDatabase db;
    private DbSQLiteHelper dbHelper;
    private Class<T> retType;

    public DbSqlLite(Context context, Class<T> retType){
        dbHelper = new DbSQLiteHelper(context,context.getPackageName());
        db=dbHelper.getWritableDatabase();
        this.retType=retType;
    }

    @Override
    public T GetValue(String key) {
        T retVal=null;
        String roughretVal="";
        String[] whereArg;
        String selection;

        // The previous call closed the helper, and with it db, so the database is reopened here.
        if (!db.isOpen())
            db =dbHelper.getWritableDatabase();

        // keys are stored wrapped in single quotes
        selection = DbSQLiteHelper.COLUMN_KEY + " = ?";
        whereArg=new String[]{"'"+key+"'"};
        String[] columns = { DbSQLiteHelper.COLUMN_VALUE };
        Cursor c = db.query(DbSQLiteHelper.TABLE, columns, selection, whereArg, null, null, null);
        if (c.moveToFirst()) {
            roughretVal = c.getString(0);
        }
        c.close();
        dbHelper.close();
        // A missing row or empty text becomes "0", which gives 0 for Integer, false for Boolean
        // and "0" for String.
        if(roughretVal.equals(""))
            roughretVal="0";
        // Only String, Boolean, Integer, Long and Float are converted, and any other class yields
        // null. Text such as "abc" makes the numeric parses throw NumberFormatException.
        if (retType.equals(String.class))
            retVal= (T) roughretVal;
        else if (retType.equals(Boolean.class)) {
            retVal = (T) ((Boolean) Boolean.parseBoolean(roughretVal));
        } else if (retType.equals(Integer.class)){
            retVal = (T) ((Integer) Integer.parseInt(roughretVal));
        } else if (retType.equals(Long.class)){
            retVal = (T) ((Long) Long.parseLong(roughretVal));
        } else if (retType.equals(Float.class)){
            retVal = (T) ((Float) Float.parseFloat(roughretVal));
        }
        return retType.cast(retVal);
    }

    @Override
    public void PutValue(String key, T value) {
        if (!db.isOpen())
            db = dbHelper.getWritableDatabase();

        String[] columns = { DbSQLiteHelper.COLUMN_VALUE };
        String selection = DbSQLiteHelper.COLUMN_KEY + " = ?";
        String[] whereArg = new String[]{"'"+key+"'"};
        ContentValues contentValues = new ContentValues();
        // value must be non-null, because its toString text is what gets stored; for example,
        // Integer 5 becomes "5".
        contentValues.put(DbSQLiteHelper.COLUMN_VALUE, value.toString());
        Cursor c = db.query(DbSQLiteHelper.TABLE, columns, selection, whereArg, null, null, null);

        // An existing row is updated in place. Otherwise a new row is inserted with the quoted
        // key, the same form GetValue looks up.
        if (c.moveToFirst())
            db.update(DbSQLiteHelper.TABLE, contentValues, DbSQLiteHelper.COLUMN_KEY + " = ?", whereArg);
        else {
            contentValues.put(DbSQLiteHelper.COLUMN_KEY, "'" + key + "'");
            db.insert(DbSQLiteHelper.TABLE, null, contentValues);
        }
        c.close();
        dbHelper.close();
    }
}
