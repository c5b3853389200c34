/*
 * Defines the app's local SQLite schema on Android as a SQLiteOpenHelper subclass. Its create and
 * upgrade callbacks run the same seventeen table-creation steps in the same order. Each step
 * builds a CREATE TABLE IF NOT EXISTS statement, executes it and logs. Rerunning them on an
 * existing database therefore only adds missing tables and leaves present ones, with their columns
 * and rows, as they are.
 */
package com.pridenor.temperature.SQLite.SQLiteOpenHelper.ISQLiteOpenHelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.pridenor.temperature.Constants.Constants;

/**
 * Every table gets an AUTOINCREMENT primary_key, so SQLite never reuses a deleted row's id in that
 * table; most tables also carry a phone_number column.
 */
public class ISQLiteOpenHelper extends SQLiteOpenHelper {

    //数据库版本
    private static final int VERSION = Constants.DATABASE_VERSION;

    //构造器
    public ISQLiteOpenHelper(Context context) {
        // A null factory gives default cursors; the file is only opened or created when
        // getReadableDatabase or getWritableDatabase is first called.
        super(context, Constants.DATABASE_NAME, null, VERSION);
    }

    //构造器
    public ISQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // A different name means a separate database file, for which onCreate runs on its own
        // first open.
        super(context, name, factory, version);
    }

    /**
     * Called once, when the database file does not yet exist; the framework runs it inside a
     * transaction, so an exception in any step rolls back every table created before it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTemperature(db);
        createAlarmTimestamp(db);
        createUserInfo(db);
        createLowBatteryRingTonePre(db);
        createLowBatteryRingTone(db);
        createHighTempRingTone(db);
        createBluetoothDisconnectRingTone(db);
        createTempWarning(db);
        createRemindLaterPre(db);
        createRemindLater(db);
        createUploadStatusPre(db);
        createUploadStatus(db);
        createUploadStatusWarning(db);
        createConnectedPeripheral(db);
        createFirmwareUpgrade(db);
        createRecords(db);
        createRecordsBy(db);
    }

    /**
     * oldVersion and newVersion are ignored, so every upgrade path ends the same way. Tables
     * missing from the old file are created, while existing tables keep their old columns, since
     * IF NOT EXISTS skips them entirely.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        createTemperature(db);
        createAlarmTimestamp(db);
        createUserInfo(db);
        createLowBatteryRingTonePre(db);
        createLowBatteryRingTone(db);
        createHighTempRingTone(db);
        createBluetoothDisconnectRingTone(db);
        createTempWarning(db);
        createRemindLaterPre(db);
        createRemindLater(db);
        createUploadStatusPre(db);
        createUploadStatus(db);
        createUploadStatusWarning(db);
        createConnectedPeripheral(db);
        createFirmwareUpgrade(db);
        createRecords(db);
        createRecordsBy(db);
    }

    //创建表
    private void createTemperature(SQLiteDatabase db) {
        // monitor_temperature has TEXT affinity, so readings are stored as strings and must be
        // parsed by whoever reads them.
        String SQL = "CREATE TABLE IF NOT EXISTS " + "Temperature" + " ("
                + "primary_key" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "phone_number" + " TEXT, "
                + "email" + " TEXT, "
                + "monitor_temperature" + " TEXT);";
        // execSQL runs one statement and throws SQLException on failure, so the log below is
        // reached only when the statement succeeded.
        db.execSQL(SQL);
        // Also logged when the table already existed, because IF NOT EXISTS succeeds without
        // creating anything.
        Log.i("体温贴", "Temperature" + "（表）创建成功");
    }

    /**
     * pre_alarm_timestamp has INTEGER affinity, which holds any 64-bit value such as a Java long.
     */
    private void createAlarmTimestamp(SQLiteDatabase db) {
        String SQL = "CREATE TABLE IF NOT EXISTS " + "AlarmTimestamp" + " ("
                + "primary_key" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "phone_number" + " TEXT, "
                + "email" + " TEXT, "
                + "pre_alarm_timestamp" + " INTEGER);";
        db.execSQL(SQL);
        Log.i("体温贴", "AlarmTimestamp" + "（表）创建成功");
    }

    /**
     * sorted_key has no constraint or index; any ordering by it is left to the queries that read
     * this table.
     */
    private void createUserInfo(SQLiteDatabase db) {
        String SQL = "CREATE TABLE IF NOT EXISTS " + "UserInfo" + " ("
                + "primary_key" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "sorted_key" + " INTEGER, "
                + "phone_number" + " TEXT, "
                + "password" + " TEXT);";
        db.execSQL(SQL);
        Log.i("体温贴", "UserInfo" + "（表）创建成功");
    }

    /**
     * Same two-column shape as RemindLaterPre and UploadStatusPre: a phone_number paired with an
     * integer pre.
     */
    private void createLowBatteryRingTonePre(SQLiteDatabase db) {
        String SQL = "CREATE TABLE IF NOT EXISTS " + "LowBatteryRingTonePre" + " ("
                + "primary_key" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "phone_number" + " TEXT, "
                + "pre" + " INTEGER);";
        db.execSQL(SQL);
        Log.i("体温贴", "LowBatteryRingTonePre" + "（表）创建成功");
    }

    /**
     * Same columns as HighTempRingTone and BluetoothDisconnectRingTone, each row pairing a
     * display_name with an actual_name for one phone_number.
     */
    private void createLowBatteryRingTone(SQLiteDatabase db) {
        String SQL = "CREATE TABLE IF NOT EXISTS " + "LowBatteryRingTone" + " ("
                + "primary_key" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "phone_number" + " TEXT, "
                + "display_name" + " TEXT, "
                + "actual_name" + " TEXT);";
        db.execSQL(SQL);
        Log.i("体温贴", "LowBatteryRingTone" + "（表）创建成功");
    }

    private void createHighTempRingTone(SQLiteDatabase db) {
        String SQL = "CREATE TABLE IF NOT EXISTS " + "HighTempRingTone" + " ("
                + "primary_key" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "phone_number" + " TEXT, "
                + "display_name" + " TEXT, "
                + "actual_name" + " TEXT);";
        db.execSQL(SQL);
        Log.i("体温贴", "HighTempRingTone" + "（表）创建成功");
    }

    private void createBluetoothDisconnectRingTone(SQLiteDatabase db) {
        String SQL = "CREATE TABLE IF NOT EXISTS " + "BluetoothDisconnectRingTone" + " ("
                + "primary_key" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "phone_number" + " TEXT, "
                + "display_name" + " TEXT, "
                + "actual_name" + " TEXT);";
        db.execSQL(SQL);
        Log.i("体温贴", "BluetoothDisconnectRingTone" + "（表）创建成功");
    }

    /**
     * warning_temp is TEXT, so a threshold written as a number is stored as text and must be
     * converted before numeric comparison.
     */
    private void createTempWarning(SQLiteDatabase db) {
        String SQL = "CREATE TABLE IF NOT EXISTS " + "TempWarning" + " ("
                + "primary_key" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "phone_number" + " TEXT, "
                + "warning_temp" + " TEXT);";
        db.execSQL(SQL);
        Log.i("体温贴", "TempWarning" + "（表）创建成功");
    }

    private void createRemindLaterPre(SQLiteDatabase db) {
        String SQL = "CREATE TABLE IF NOT EXISTS " + "RemindLaterPre" + " ("
                + "primary_key" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "phone_number" + " TEXT, "
                + "pre" + " INTEGER);";
        db.execSQL(SQL);
        Log.i("体温贴", "RemindLaterPre" + "（表）创建成功");
    }

    /**
     * remind_later is TEXT, unlike the integer pre column in RemindLaterPre.
     */
    private void createRemindLater(SQLiteDatabase db) {
        String SQL = "CREATE TABLE IF NOT EXISTS " + "RemindLater" + " ("
                + "primary_key" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "phone_number" + " TEXT, "
                + "remind_later" + " TEXT);";
        db.execSQL(SQL);
        Log.i("体温贴", "RemindLater" + "（表）创建成功");
    }

    private void createUploadStatusPre(SQLiteDatabase db) {
        String SQL = "CREATE TABLE IF NOT EXISTS " + "UploadStatusPre" + " ("
                + "primary_key" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "phone_number" + " TEXT, "
                + "pre" + " INTEGER);";
        db.execSQL(SQL);
        Log.i("体温贴", "UploadStatusPre" + "（表）创建成功");
    }

    /**
     * lat, lng and temperature are all TEXT, so coordinates and readings are kept exactly as
     * written, without numeric conversion.
     */
    private void createUploadStatus(SQLiteDatabase db) {
        String SQL = "CREATE TABLE IF NOT EXISTS " + "UploadStatus" + " ("
                + "primary_key" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "sorted_key" + " INTEGER, "
                + "phone_number" + " TEXT, "
                + "last_update_time" + " TEXT, "
                + "lat" + " TEXT, "
                + "lng" + " TEXT, "
                + "temperature" + " TEXT);";
        db.execSQL(SQL);
        Log.i("体温贴", "UploadStatus" + "（表）创建成功");
    }

    /**
     * Same columns as UploadStatus plus trigger_time, so a row from one can be copied into the
     * other by adding that value.
     */
    private void createUploadStatusWarning(SQLiteDatabase db) {
        String SQL = "CREATE TABLE IF NOT EXISTS " + "UploadStatusWarning" + " ("
                + "primary_key" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "sorted_key" + " INTEGER, "
                + "phone_number" + " TEXT, "
                + "last_update_time" + " TEXT, "
                + "lat" + " TEXT, "
                + "lng" + " TEXT, "
                + "temperature" + " TEXT, "
                + "trigger_time" + " TEXT);";
        db.execSQL(SQL);
        Log.i("体温贴", "UploadStatusWarning" + "（表）创建成功");
    }

    /**
     * No UNIQUE constraint is declared, so inserting the same uuid or mac twice produces two rows.
     */
    private void createConnectedPeripheral(SQLiteDatabase db) {
        String SQL = "CREATE TABLE IF NOT EXISTS " + "ConnectedPeripheral" + " (" +
                "primary_key" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "sorted_key" + " INTEGER, " +
                "phone_number" + " TEXT, " +
                "uuid" + " TEXT, " +
                "mac" + " TEXT);";
        db.execSQL(SQL);
        Log.i("体温贴", "ConnectedPeripheral" + "（表）创建成功");
    }

    /**
     * date is TEXT; its format is whatever the writer supplies, and it sorts as a string.
     */
    private void createFirmwareUpgrade(SQLiteDatabase db) {
        String SQL = "CREATE TABLE IF NOT EXISTS " + "FirmwareUpgrade" + " ("
                + "primary_key" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "sorted_key" + " INTEGER, "
                + "phone_number" + " TEXT, "
                + "date" + " TEXT);";
        db.execSQL(SQL);
        Log.i("体温贴", "FirmwareUpgrade" + "（表）创建成功");
    }

    /**
     * Unlike most tables here there is no phone_number column; status and sending_status are
     * INTEGER columns.
     */
    private void createRecords(SQLiteDatabase db) {
        String SQL = "CREATE TABLE IF NOT EXISTS " + "Records" + " ("
                + "primary_key" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "sorted_key" + " INTEGER, "
                + "time" + " TEXT, "
                + "status" + " INTEGER, "
                + "sending_status" + " INTEGER, "
                + "trigger_time" + " TEXT);";
        db.execSQL(SQL);
        Log.i("体温贴", "Records" + "（表）创建成功");
    }

    /**
     * Same columns as Records plus a TEXT msg, so the two tables can be read with the same column
     * handling apart from msg.
     */
    private void createRecordsBy(SQLiteDatabase db) {
        String SQL = "CREATE TABLE IF NOT EXISTS " + "RecordsBy" + " ("
                + "primary_key" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "sorted_key" + " INTEGER, "
                + "time" + " TEXT, "
                + "status" + " INTEGER, "
                + "sending_status" + " INTEGER, "
                + "trigger_time" + " TEXT, "
                + "msg" + " TEXT);";
        db.execSQL(SQL);
        // The RecordsBy step is last in both callbacks, so this line appears only after all
        // sixteen earlier tables were created or skipped.
        Log.i("体温贴", "RecordsBy" + "（表）创建成功");
    }

}
