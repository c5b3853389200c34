/*
 * Offers one shared SQLite database handle and passes insert, raw query, update and delete
 * straight through to it. openSQLiteDatabase must run before any of those calls, because until
 * then the handle is null. closeSQLiteDatabase closes the handle only if it is still open.
 */
package com.pridenor.temperature.Utils.DBUtils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pridenor.temperature.SQLite.SQLiteOpenHelper.ISQLiteOpenHelper.ISQLiteOpenHelper;

public class DBUtils {
    private SQLiteDatabase iSQLiteDatabase;
    private static DBUtils sharedInstance;

    /**
     * Creates the instance lazily under the class lock, so threads racing on first use still get
     * one object.
     */
    public static DBUtils getSharedInstance() {
        synchronized (DBUtils.class) {
            if (sharedInstance == null) {
                sharedInstance = new DBUtils();
            }
        }
        return sharedInstance;
    }

    /**
     * Each call builds a new helper and replaces the shared handle, so any earlier open handle is
     * left open.
     */
    public void openSQLiteDatabase(Context context) {
        ISQLiteOpenHelper iSQLiteOpenHelper = new ISQLiteOpenHelper(context);
        iSQLiteDatabase = iSQLiteOpenHelper.getWritableDatabase();
    }

    public long insert(String table, String nullColumnHack, ContentValues values){
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
        return iSQLiteDatabase.insert(table,nullColumnHack,values);
    }

    /**
     * The caller owns the returned Cursor and must close it.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs){
        return iSQLiteDatabase.rawQuery(sql, selectionArgs);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs){
        // Returns the number of rows changed; update and delete report rows affected.
        return iSQLiteDatabase.update(table, values, whereClause,whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs){
        return iSQLiteDatabase.delete(table, whereClause, whereArgs);
    }

    public void closeSQLiteDatabase(){
        // Checking isOpen makes repeated or early calls harmless.
        if (iSQLiteDatabase != null && iSQLiteDatabase.isOpen()){
            iSQLiteDatabase.close();
        }
    }
}
