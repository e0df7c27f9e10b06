/*
 * Keeps one SQLiteDatabase open across overlapping users by counting openers. initializeInstance
 * must run first with the helper, because openDatabase asks that helper for the writable database.
 */
package com.tornevex.ketoscanmini.DB;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tornevex.ketoscanmini.util.MyLog;

/**
 * Database 생성 및 초기화, 연결들을 담당한다.
 * <p>
 * 동기화로 인해 여러 스레드에서 간섭이 일어날 수 있는 상황을 방지해 데이터 일관성을 유지하고자 한다.
 */

public class DatabaseManager {

    private static DatabaseManager instance;
    private static SQLiteOpenHelper mDatabaseHelper;
    private SQLiteDatabase mDatabase;

    /**
     * Number of callers holding the connection. The first open gets it from the helper, and only
     * the close that brings the count back to 0 closes it; for example, two overlapping repository
     * calls count 1, 2, 1, 0, and the database closes only at the last step.
     */
    private Integer mOpenCounter = 0;

    public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        MyLog.d(" before instance == null");
        if (instance == null) {
            MyLog.d(" before instance = new DatabaseManager()");
            instance = new DatabaseManager();
            mDatabaseHelper = helper;
        }
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            instance = new DatabaseManager();
            MyLog.d(" after instance = new DatabaseManager()");
        }
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        mOpenCounter += 1;
        if (mOpenCounter == 1) {
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    public synchronized void closeDatabase() {
        mOpenCounter -= 1;
        if (mOpenCounter == 0) {
            mDatabase.close();
        }
    }
}
