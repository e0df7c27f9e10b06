/*
 * Reads and writes alarm rows in the alarm_info table. Every method borrows the shared connection
 * with DatabaseManager.openDatabase and hands it back with closeDatabase before returning, so
 * overlapping calls share one open database. createTable only builds the SQL text, which DBHelper
 * runs when the database is first created. isExistAlarm is built on getAlarmList and matches by
 * time alone.
 */
package com.tornevex.ketoscanmini.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tornevex.ketoscanmini.util.MyLog;

import java.util.ArrayList;

public class AlarmRepo {

    private static final String TAG = AlarmRepo.class.getSimpleName();

    public static String createTable() {
        StringBuilder builder1 = new StringBuilder();
        builder1.append("CREATE TABLE IF NOT EXISTS ").append(AlarmInfo.TABLE).append(" (");
        // AUTOINCREMENT makes SQLite hand out ids that are never reused, even after a row is
        // deleted.
        builder1.append(AlarmInfo.KEY_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        builder1.append(AlarmInfo.KEY_STATE).append(" INTEGER,");
        builder1.append(AlarmInfo.KEY_HOUR).append(" INTEGER,");
        builder1.append(AlarmInfo.KEY_MIN).append(" INTEGER)");
        return builder1.toString();
    }

    public long insert(AlarmInfo l) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues values = new ContentValues();
        values.put(AlarmInfo.KEY_STATE, l.getState());
        values.put(AlarmInfo.KEY_HOUR, l.getHour());
        values.put(AlarmInfo.KEY_MIN, l.getMin());
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, and that
        // value is also written back onto the passed object.
        long id = db.insert(AlarmInfo.TABLE, null, values);
        l.setId(id);

        MyLog.log(TAG,"insert log: " + l.toString());
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }
    public boolean update(AlarmInfo l) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues values = new ContentValues();
        values.put(AlarmInfo.KEY_STATE, l.getState());
        values.put(AlarmInfo.KEY_HOUR, l.getHour());
        values.put(AlarmInfo.KEY_MIN, l.getMin());
        // The id is appended into the WHERE clause. The result is true when at least one row with
        // that id was changed, and false when no row has it.
        int effectRowCnt = db.update(AlarmInfo.TABLE,values,AlarmInfo.KEY_ID+"=" + l.getId(),null);
        DatabaseManager.getInstance().closeDatabase();
        return effectRowCnt != 0;
    }

    public void delete(long id) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.delete(AlarmInfo.TABLE, AlarmInfo.KEY_ID + "=" + id, null);
        DatabaseManager.getInstance().closeDatabase();
    }

    public AlarmInfo getAlarmInfo(long id) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String selectQuery = " SELECT * " + " FROM " + AlarmInfo.TABLE +
                " WHERE " + AlarmInfo.KEY_ID + "=" + id;

        Cursor c = db.rawQuery(selectQuery, null);

        AlarmInfo alarmInfo = null;

        try {
            // Without a matching row, moveToFirst is false and the method returns null.
            if (c != null && c.moveToFirst()) {
                alarmInfo = new AlarmInfo();
                alarmInfo.setId(c.getLong(c.getColumnIndex(AlarmInfo.KEY_ID)));
                alarmInfo.setState(c.getInt(c.getColumnIndex(AlarmInfo.KEY_STATE)));
                alarmInfo.setHour(c.getInt(c.getColumnIndex(AlarmInfo.KEY_HOUR)));
                alarmInfo.setMin(c.getInt(c.getColumnIndex(AlarmInfo.KEY_MIN)));
            }
        } catch (Exception e) {

        } finally {
            if (c != null) {
                // The cursor is closed in finally, before the connection is released, so a failed
                // read still frees it.
                c.close();
            }
        }
        DatabaseManager.getInstance().closeDatabase();
        return alarmInfo;
    }
    public AlarmInfo isExistAlarm(AlarmInfo alarmInfo) {
        ArrayList<AlarmInfo> alarmList = getAlarmList();
        AlarmInfo existAlarmInfo = null;
        for (int i = 0; i < alarmList.size(); i++) {
            AlarmInfo alarmInfoFromList = alarmList.get(i);
            // Compares hour and minute only, ignoring state and id, so an alarm that is switched
            // off still counts as existing. The first match in hour-then-minute order is returned,
            // or null when there is none.
            if ((alarmInfoFromList.getHour() == alarmInfo.getHour()) && (alarmInfoFromList.getMin() == alarmInfo.getMin())) {
                existAlarmInfo = alarmInfoFromList;
                return existAlarmInfo;
            }
        }
        return existAlarmInfo;
    }
    public ArrayList<AlarmInfo> getAlarmList() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Sorted by hour then minute, so for example 7:30, 8:05 and 21:00 come back in that order
        // whatever order they were inserted in.
        String selectQuery = " SELECT * " + " FROM " + AlarmInfo.TABLE +
                " ORDER BY " + AlarmInfo.KEY_HOUR + " ASC," + AlarmInfo.KEY_MIN + " ASC";

        Cursor c = db.rawQuery(selectQuery, null);

        // An empty table yields an empty list rather than null.
        ArrayList<AlarmInfo> alarmList = new ArrayList<>();

        try {
            if (c != null && c.moveToFirst()) {
                do {
                    AlarmInfo alarmInfo = new AlarmInfo();
                    alarmInfo.setId(c.getLong(c.getColumnIndex(AlarmInfo.KEY_ID)));
                    alarmInfo.setState(c.getInt(c.getColumnIndex(AlarmInfo.KEY_STATE)));
                    alarmInfo.setHour(c.getInt(c.getColumnIndex(AlarmInfo.KEY_HOUR)));
                    alarmInfo.setMin(c.getInt(c.getColumnIndex(AlarmInfo.KEY_MIN)));
                    alarmList.add(alarmInfo);
                } while (c.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            if (c != null) {
                c.close();
            }
        }
        DatabaseManager.getInstance().closeDatabase();
        return alarmList;
    }
}
