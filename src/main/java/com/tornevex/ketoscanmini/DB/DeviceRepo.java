/*
 * Stores the devices registered by each user in the device_data table and reads them back as
 * DeviceInfo objects. As in AlarmRepo, each method takes the shared connection from
 * DatabaseManager and releases it before returning. Rows can be fetched by row id, by MAC address,
 * or as the full list for the user that UserManager reports as current. createTable supplies the
 * SQL that DBHelper runs on creation and on upgrade from versions below 3.
 */
package com.tornevex.ketoscanmini.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tornevex.ketoscanmini.Manager.UserManager;
import com.tornevex.ketoscanmini.util.MyLog;

import java.util.ArrayList;

public class DeviceRepo {
    private static final String TAG = DeviceRepo.class.getSimpleName();

    /**
     * The KEY_ constants serve both as column definitions in createTable and as lookup names in
     * getColumnIndex, so each name must match the created table.
     */
    public static final String TABLE = "device_data";

    public static final String KEY_ID = "id";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_ORI_DEVICE_NAME = "ori_device_name";
    public static final String KEY_MAC_ADDRESS = "mac_address";
    public static final String KEY_CUSTOM_DEVICE_NAME = "custom_device_name";

    public static String createTable() {
        StringBuilder builder1 = new StringBuilder();

        builder1.append("CREATE TABLE IF NOT EXISTS ").append(TABLE).append(" (");
        builder1.append(KEY_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        builder1.append(KEY_USER_ID).append(" TEXT,");
        builder1.append(KEY_ORI_DEVICE_NAME).append(" TEXT,");
        builder1.append(KEY_MAC_ADDRESS).append(" TEXT,");
        builder1.append(KEY_CUSTOM_DEVICE_NAME).append(" TEXT)");
        return builder1.toString();
    }

    public long insert(DeviceInfo l) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_MAC_ADDRESS, l.getMacAddress());
        values.put(KEY_ORI_DEVICE_NAME, l.getOriDeviceName());
        values.put(KEY_CUSTOM_DEVICE_NAME, l.getCustomDeviceName());
        values.put(KEY_USER_ID, l.getUserId());
        // The returned row id, or -1 on failure, is also set on the passed DeviceInfo.
        long id = db.insert(TABLE, null, values);
        l.setId(id);

        MyLog.log(TAG, "insert log: " + l.toString());
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }

    public boolean update(DeviceInfo l) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_MAC_ADDRESS, l.getMacAddress());
        values.put(KEY_ORI_DEVICE_NAME, l.getOriDeviceName());
        values.put(KEY_CUSTOM_DEVICE_NAME, l.getCustomDeviceName());
        values.put(KEY_USER_ID, l.getUserId());
        // Rows are matched by id alone; the result is true when at least one row was changed.
        int effectRowCnt = db.update(TABLE, values, KEY_ID + "=" + l.getId(), null);
        DatabaseManager.getInstance().closeDatabase();
        return effectRowCnt != 0;
    }

    public void delete(long id) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.delete(TABLE, KEY_ID + "=" + id, null);
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Unlike the MAC lookup, the id is appended into the query text; it is a long, so only digits
     * and a sign can appear there.
     */
    public DeviceInfo getDeviceInfo(long id) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String selectQuery = " SELECT * " + " FROM " + TABLE +
                " WHERE " + KEY_ID + "=" + id;

        Cursor c = db.rawQuery(selectQuery, null);

        DeviceInfo deviceInfo = null;

        try {
            // No row with that id leaves deviceInfo null, which is what the method returns.
            if (c != null && c.moveToFirst()) {
                deviceInfo = new DeviceInfo(
                        c.getLong(c.getColumnIndex(KEY_ID)),
                        c.getString(c.getColumnIndex(KEY_USER_ID)),
                        c.getString(c.getColumnIndex(KEY_ORI_DEVICE_NAME)),
                        c.getString(c.getColumnIndex(KEY_MAC_ADDRESS)),
                        c.getString(c.getColumnIndex(KEY_CUSTOM_DEVICE_NAME))
                );
            }
        } catch (Exception e) {

        } finally {
            if (c != null) {
                c.close();
            }
        }
        DatabaseManager.getInstance().closeDatabase();
        return deviceInfo;
    }

    public DeviceInfo getDeviceInfo(String macAddress) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // The MAC address goes in as a bound argument rather than being spliced into the SQL text.
        String selectQuery = " SELECT * " + " FROM " + TABLE +
                " WHERE " + KEY_MAC_ADDRESS + "=?";

        // String.valueOf turns a null address into the text "null", which does not match rows
        // whose mac_address is NULL.
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(macAddress)});

        DeviceInfo deviceInfo = null;

        try {
            // Only the first matching row is read; nothing in the table stops the same MAC address
            // from being inserted twice, and then SQLite's row order decides which one is
            // returned.
            if (c != null && c.moveToFirst()) {
                deviceInfo = new DeviceInfo(
                        c.getLong(c.getColumnIndex(KEY_ID)),
                        c.getString(c.getColumnIndex(KEY_USER_ID)),
                        c.getString(c.getColumnIndex(KEY_ORI_DEVICE_NAME)),
                        c.getString(c.getColumnIndex(KEY_MAC_ADDRESS)),
                        c.getString(c.getColumnIndex(KEY_CUSTOM_DEVICE_NAME))
                );
            }
        } catch (Exception e) {

        } finally {
            if (c != null) {
                c.close();
            }
        }
        DatabaseManager.getInstance().closeDatabase();
        return deviceInfo;
    }

    public ArrayList<DeviceInfo> getDeviceList(Context context) {
        // The filter value comes from the current user in UserManager, so only that user's devices
        // are returned; a null user id becomes the text "null" through String.valueOf.
        String user_id = UserManager.getInstance().getUserData(context).getUser_id();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String selectQuery = " SELECT * " + " FROM " + TABLE +
                " WHERE " + KEY_USER_ID + "=?";

        MyLog.log(TAG, "getDeviceList: selectQuery " + selectQuery);
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(user_id)});

        // An empty result gives an empty list, not null.
        ArrayList<DeviceInfo> deviceList = new ArrayList<>();

        try {
            if (c != null && c.moveToFirst()) {
                do {
                    DeviceInfo deviceInfo = new DeviceInfo(
                            c.getLong(c.getColumnIndex(KEY_ID)),
                            c.getString(c.getColumnIndex(KEY_USER_ID)),
                            c.getString(c.getColumnIndex(KEY_ORI_DEVICE_NAME)),
                            c.getString(c.getColumnIndex(KEY_MAC_ADDRESS)),
                            c.getString(c.getColumnIndex(KEY_CUSTOM_DEVICE_NAME))
                    );
                    deviceList.add(deviceInfo);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            // A failure while reading rows is logged, and the devices read before it are still
            // returned.
            MyLog.log(TAG, "getDeviceList Exception e: " + e.toString());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        DatabaseManager.getInstance().closeDatabase();
        MyLog.log(TAG, "getDeviceList for upload: " + deviceList.toString());
        return deviceList;
    }
}
