/*
 * Creates and migrates the SQLite file ketoscanMini.db, opened with BaseApplication.context. A new
 * install runs onCreate, which makes the alarm, test data and device tables from each repository's
 * SQL; an existing install with a lower version runs onUpgrade instead.
 */
package com.tornevex.ketoscanmini.DB;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.tornevex.ketoscanmini.util.BaseApplication;
import com.tornevex.ketoscanmini.util.MyLog;

public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "ketoscanMini.db";
    private static final int DATABASE_VERSION = 4;

    public DBHelper() {
        super(BaseApplication.context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(AlarmRepo.createTable());
        db.execSQL(TestDataRepo.createTable());
        db.execSQL(TestDataRepo.createIndex());
        db.execSQL(DeviceRepo.createTable());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The version checks are not exclusive, so an upgrade from version 1 to 4 runs all three
        // steps in order.
        if(oldVersion < 2){
            try {
                db.execSQL(TestDataRepo.createTable());
                db.execSQL(TestDataRepo.createIndex());
            } catch (Exception e){
            }
        }
        if(oldVersion < 3){
            try {
                db.execSQL(DeviceRepo.createTable());
            } catch (Exception e){
            }
        }
        if(oldVersion < 4){
            try {
                // The four columns are added in one transaction: if any ALTER fails,
                // setTransactionSuccessful is skipped and endTransaction rolls all of them back.
                db.beginTransaction();
                db.execSQL("ALTER TABLE test_data ADD COLUMN carbohydrate TEXT");
                db.execSQL("ALTER TABLE test_data ADD COLUMN protein TEXT");
                db.execSQL("ALTER TABLE test_data ADD COLUMN fat TEXT");
                db.execSQL("ALTER TABLE test_data ADD COLUMN fatsecretdate TEXT");
                db.setTransactionSuccessful();
            } catch (IllegalStateException | SQLiteException exception) {
                // Internal SQLite problem
                MyLog.e(exception.toString());
            } finally {
                db.endTransaction();
            }
        }
    }
}
