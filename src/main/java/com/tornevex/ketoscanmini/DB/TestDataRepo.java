/*
 * Stores and reads measurement records in one SQLite table through the shared DatabaseManager, and
 * each method that touches the database brackets its work with openDatabase and closeDatabase.
 * insert and the update methods copy a TestData into ContentValues. They write the trigger time as
 * yyyy-MM-dd HH:mm:ss text and the image list as Gson JSON. Readers select by row id, by the user
 * id UserManager reports for a Context, or by calendar-day ranges built with SQLite date(), and
 * rebuild TestData objects from cursor columns. Graph readers average readings per day or per
 * month and use the weight_unit text to split rows into a kg/lb set and a second, fixed set of
 * units. The three getTestDataList overloads pass their results through getDistinctData, which
 * drops back-to-back repeats.
 */
package com.tornevex.ketoscanmini.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tornevex.ketoscanmini.Manager.UserManager;
import com.tornevex.ketoscanmini.Model.TestData;
import com.tornevex.ketoscanmini.Model.UrlData;
import com.tornevex.ketoscanmini.util.MyLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Instance state is only the three date formatters below, so everything else a call needs comes
 * from DatabaseManager and UserManager at call time.
 */
public class TestDataRepo {
    private static final String TAG = "TestDataRepo";

    /**
     * Table name shared by the DDL in createTable and createIndex and by every query and write in
     * this class.
     */
    public static final String TABLE = "test_data";
    /**
     * These column names appear both in createTable and in the queries. Renaming one here does not
     * rename it in a database that already exists, because createTable only runs CREATE TABLE IF
     * NOT EXISTS.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_TRIGGER_ID = "trigger_id";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_DEVICE_NAME = "device_name";
    public static final String KEY_TRIGGER_AMOUNT = "trigger_amount";
    /**
     * Stored as zero-padded yyyy-MM-dd HH:mm:ss text, so sorting the text gives time order. The
     * ORDER BY, LIMIT 1 and BETWEEN queries below depend on that.
     */
    public static final String KEY_TRIGGER_TIME = "trigger_time";
    public static final String KEY_COMMENT = "comment";
    public static final String KEY_WEIGHT = "weight";
    /**
     * Besides body-weight units, this column acts as a record-kind tag. The graph queries take
     * rows whose value is kg or lb as one kind and rows with any unit from a second written-out
     * list as the other.
     */
    public static final String KEY_WEIGHT_UNIT = "weight_unit";
    public static final String KEY_BODY_FAT = "bodyfat";
    /**
     * Holds the Gson JSON text of an ArrayList<UrlData>. The readers turn it back into a list
     * through a TypeToken.
     */
    public static final String KEY_IMAGE_URL ="image_url";
    public static final String KEY_CALORIE_PLUS = "calorieplus";
    public static final String KEY_CALORIE_MINUS = "calorieminus";
    public static final String KEY_CARBOHYDRATE = "carbohydrate";
    public static final String KEY_PROTEIN = "protein";
    public static final String KEY_FAT = "fat";
    public static final String KEY_FATSECRETDATE = "fatsecretdate";

    /**
     * Returns the CREATE TABLE statement as text for the caller to execute. Because of IF NOT
     * EXISTS, running it against an existing table changes nothing, so columns added here only
     * appear in freshly created databases.
     */
    public static String createTable() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(TABLE);
        sb.append(" (");
        // AUTOINCREMENT makes SQLite keep the highest id ever handed out, so ids are not reused
        // after delete or deleteAll.
        sb.append(KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " );
        // Declared INTEGER, yet the readers fetch it with getString and TestData receives it as
        // text. An integer value comes back as its decimal string.
        sb.append(KEY_TRIGGER_ID + " INTEGER,");
        sb.append(KEY_USER_ID + " TEXT,");
        sb.append(KEY_DEVICE_NAME + " TEXT,");
        sb.append(KEY_TRIGGER_AMOUNT + " DOUBLE,");
        sb.append(KEY_TRIGGER_TIME + " TEXT,");
        sb.append(KEY_COMMENT + " TEXT,");
        sb.append(KEY_WEIGHT + " FLOAT,");
        // SQLite gives VARCHAR(2) text affinity and does not enforce the length, which is why
        // multi-character units such as mg/100mL are stored whole.
        sb.append(KEY_WEIGHT_UNIT + " VARCHAR(2),");
        sb.append(KEY_BODY_FAT + " FLOAT,");
        sb.append(KEY_CALORIE_PLUS + " TEXT,");
        sb.append(KEY_CALORIE_MINUS + " TEXT,");
        sb.append(KEY_IMAGE_URL + " TEXT,");
        sb.append(KEY_CARBOHYDRATE + " TEXT,");
        sb.append(KEY_PROTEIN + " TEXT,");
        sb.append(KEY_FAT + " TEXT,");
        // Every earlier column ends with a comma and this one does not, so a column appended after
        // it needs a comma added here.
        sb.append(KEY_FATSECRETDATE + " TEXT");
        sb.append(")");
        return sb.toString();
    }

    /**
     * Returns the statement for an index named date_index on trigger_time. It serves ORDER BY
     * trigger_time and the BETWEEN comparisons in getDuplCount and getDuplCountAlco.
     */
    public static String createIndex() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE INDEX IF NOT EXISTS date_index on " );
        sb.append(TABLE);
        sb.append("(" + KEY_TRIGGER_TIME + ")");
        // This log runs when the statement text is built, not when the caller executes it.
        MyLog.log(TAG, "createIndex  실행");
        return sb.toString();
    }

    /**
     * Storage format for trigger_time in insert and update, and the format of the range bounds fed
     * to date(). Locale.US keeps the digits ASCII on any device locale, so SQLite's date functions
     * can parse the text.
     */
    SimpleDateFormat mSdfDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Parses the yyyy-MM-dd day strings that date() yields in getGraphData and getGraphAlcoData
     * into a Date at midnight of that day, in the default time zone.
     */
    SimpleDateFormat mSdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Parses the yyyy-MM strings from strftime in the yearly graph methods. A string like 2-digit
     * month text gives a Date at midnight on the first day of that month.
     */
    SimpleDateFormat mSdfYearMonth = new SimpleDateFormat("yyyy-MM", Locale.US);

    /**
     * Writes every column but id, lets SQLite assign the id, and stores that id back into testData
     * with setId so later update, updatealco or delete calls can address the row.
     * SQLiteDatabase.insert returns -1 on failure, and then the object's id becomes -1 as well.
     */
    public long insert( TestData testData ){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        ContentValues values = new ContentValues();
        // trigger_id comes from a getter whose type is not shown here. ContentValues stores it
        // under an INTEGER-declared column, and SQLite converts numeric text to an integer under
        // that affinity.
        values.put(KEY_TRIGGER_ID, testData.getTrigger_id());
        values.put(KEY_USER_ID, testData.getUser_id());
        values.put(KEY_DEVICE_NAME, testData.getDevice_name());
        values.put(KEY_TRIGGER_AMOUNT, testData.getTrigger_amount());
        // trigger_time must be non-null: SimpleDateFormat.format throws on null, and nothing here
        // catches it.
        Date date = testData.getTrigger_time();
        values.put(KEY_TRIGGER_TIME, mSdfDateTime.format(date) );
        values.put(KEY_COMMENT, testData.getComment());
        values.put(KEY_WEIGHT, testData.getWeight());
        values.put(KEY_WEIGHT_UNIT, testData.getWeight_unit());
        values.put(KEY_BODY_FAT, testData.getBodyfat());
        values.put(KEY_CALORIE_PLUS, testData.getCalorieplus());
        values.put(KEY_CALORIE_MINUS, testData.getCalorieminus());
        values.put(KEY_CARBOHYDRATE, testData.getCarbohydrate());
        values.put(KEY_PROTEIN, testData.getProtein());
        values.put(KEY_FAT, testData.getFat());
        // If the getter throws, the column is left out of values, and the new row gets NULL there.
        try {
            values.put(KEY_FATSECRETDATE, testData.getFatsecretdate());
        }catch (Exception e){

        }

        // Gson turns a null list into the text null. The readers see non-null text, pass it to
        // fromJson, and get a null list back, so a missing list survives the round trip.
        try {
            ArrayList<UrlData> image_url = testData.getImage_url();
            Gson gson = new Gson();
            String image_Str = gson.toJson(image_url);
            values.put(KEY_IMAGE_URL, image_Str);
        } catch (Exception e){
            ;
        }

        // The null second argument is the nullColumnHack. It is not needed here because values
        // always holds at least the fixed columns above.
        long id = db.insert(TABLE, null, values);
        // The object now carries its database id, so the caller can pass the same instance to
        // update without reading it back.
        testData.setId(id);
        MyLog.log(TAG, "insert log: " + testData);
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }

    /**
     * Rewrites all stored columns of the row whose id equals testData.getId(), so the object must
     * hold an id from insert or from a reader. Returns true only when that row exists.
     */
    public boolean update( TestData testData ){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_TRIGGER_ID, testData.getTrigger_id());
        values.put(KEY_USER_ID, testData.getUser_id());
        values.put(KEY_DEVICE_NAME, testData.getDevice_name());
        values.put(KEY_TRIGGER_AMOUNT, testData.getTrigger_amount());
        Date date = testData.getTrigger_time();
        values.put(KEY_TRIGGER_TIME, mSdfDateTime.format(date) );
        values.put(KEY_COMMENT, testData.getComment());
        values.put(KEY_WEIGHT, testData.getWeight());
        values.put(KEY_WEIGHT_UNIT, testData.getWeight_unit());
        values.put(KEY_BODY_FAT, testData.getBodyfat());
        values.put(KEY_CALORIE_PLUS, testData.getCalorieplus());
        values.put(KEY_CALORIE_MINUS, testData.getCalorieminus());
        values.put(KEY_CARBOHYDRATE, testData.getCarbohydrate());
        values.put(KEY_PROTEIN, testData.getProtein());
        values.put(KEY_FAT, testData.getFat());
        // Unlike insert, a throwing getter here leaves the stored fatsecretdate unchanged, because
        // update only touches columns present in values.
        try {
            values.put(KEY_FATSECRETDATE, testData.getFatsecretdate());
        }catch (Exception e){

        }

        // The log sits inside this try, so it is skipped when serialising the image list throws,
        // and the image column then keeps its old value.
        try {
            ArrayList<UrlData> image_url = testData.getImage_url();
            Gson gson = new Gson();
            String image_Str = gson.toJson(image_url);

            values.put(KEY_IMAGE_URL, image_Str);
            MyLog.log(TAG, "DB update: testDataweight: " + testData.getWeight());
        } catch (Exception e){
            ;
        }
        // The id is a long, so concatenating it gives only digits and an optional sign. No bound
        // argument is needed.
        int r = db.update(TABLE, values, KEY_ID+"="+testData.getId(),null);
        // id is the primary key, so r is 0 when no row has that id and 1 otherwise.
        boolean isUpdated = (r!=0)?true:false;
        DatabaseManager.getInstance().closeDatabase();
        return isUpdated;
    }

    /**
     * Changes only trigger_amount and weight_unit of the row with testData's id and leaves every
     * other column as stored. Because the graph methods pick rows by weight_unit, changing the
     * unit here can move the row from one graph set to the other.
     */
    public boolean updatealco( TestData testData ){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        ContentValues values = new ContentValues();

        values.put(KEY_TRIGGER_AMOUNT, testData.getTrigger_amount());
        values.put(KEY_WEIGHT_UNIT, testData.getWeight_unit());

        int r = db.update(TABLE, values, KEY_ID+"="+testData.getId(),null);
        // The stack trace of a new Exception supplies the current line number for the log prefix.
        // The other log calls in this class use the same pattern.
        MyLog.d("["+ this.getClass().getName() + ":"  + new Exception().getStackTrace()[0].getLineNumber() +  "]" + "  testData.getTrigger_amount() :" + testData.getTrigger_amount()+ ",testData.getWeight_unit() :" + testData.getWeight_unit() + " , testData.getid() :" +  testData.getId() + ",r: " + r);

        boolean isUpdated = (r!=0)?true:false;
        DatabaseManager.getInstance().closeDatabase();
        return isUpdated;
    }

    /**
     * Sets only trigger_id on the row with testData's id and returns whether that row existed.
     */
    public boolean updatetriggeridbyid( TestData testData ){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_TRIGGER_ID, testData.getTrigger_id());
        int r = db.update(TABLE, values, KEY_ID+"="+testData.getId(),null);
        boolean isUpdated = (r!=0)?true:false;
        DatabaseManager.getInstance().closeDatabase();
        // getTestData opens and closes its own database handle, so calling it after the close
        // above is valid.
        getTestData(testData.getId());
        return isUpdated;
    }

    /**
     * Deletes by primary key. When no row has the id, nothing happens and nothing is reported.
     */
    public void delete( long id ){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.delete(TABLE, KEY_ID+"=" + id, null);
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Removes the user's rows whose calendar day equals select_date's day. date() cuts both sides
     * to yyyy-MM-dd, so the time of day in select_date does not matter, and rows at 00:00:00 and
     * 23:59:59 of that day both go.
     */
    public void delete( String user_id, Date select_date){
        String dateString = mSdfDateTime.format(select_date);
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // String.valueOf on a null user_id binds the four-letter text null. That matches only rows
        // storing that text, not rows where user_id is SQL NULL.
        db.delete(TABLE, KEY_USER_ID + "=?" + " AND date(" + KEY_TRIGGER_TIME + ")=date('" + dateString + "')",
                new String[]{String.valueOf(user_id)});
        DatabaseManager.getInstance().closeDatabase();
    }


    /**
     * Removes every row of one user, whatever unit or date they have.
     */
    public void delete( String user_id ){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.delete( TABLE, KEY_USER_ID + "=?", new String[]{String.valueOf(user_id)});
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Removes the user's rows whose day lies in the closed range from start_date's day to
     * end_date's day. Both dates must be non-null, since they are formatted before any check.
     */
    public void delete( String user_id, Date start_date,  Date end_date ){
        String startDateString = mSdfDateTime.format(start_date);
        String endDateString = mSdfDateTime.format(end_date);
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Both bounds are inclusive. If start_date is a later day than end_date, no row satisfies
        // both and nothing is deleted.
        db.delete(TABLE, KEY_USER_ID + "=?"+
                " AND date(" + KEY_TRIGGER_TIME + ")  >= date('" + startDateString + "')" +
                " AND date(" + KEY_TRIGGER_TIME + ")  <= date('" + endDateString + "')",
                new String[]{String.valueOf(user_id)});
        DatabaseManager.getInstance().closeDatabase();

    }

    /**
     * Empties the table for all users. The AUTOINCREMENT counter is not reset, so later ids
     * continue above the old ones.
     */
    public void deleteAll(){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.delete( TABLE, null, null);
        DatabaseManager.getInstance().closeDatabase();
    }


    /**
     * Returns the full record with this id, or null when no row has it. It also returns null when
     * reading fails part-way, for example when trigger_time does not parse, because the catch
     * below swallows the exception.
     */
    public TestData getTestData( long id){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String selectQuery = " SELECT * " +
                " FROM " + TABLE
        + " WHERE " + KEY_ID + "=" + id;
        TestData testData = null;
        Cursor c = db.rawQuery(selectQuery, null);
        try {
            if (c != null) {
                if (c.moveToFirst()) {
                    String date_format_str = "yyyy-MM-dd HH:mm:ss";
                    SimpleDateFormat sdf = new SimpleDateFormat(date_format_str, Locale.US);
                    // Stored text must match yyyy-MM-dd HH:mm:ss exactly. Otherwise parse throws
                    // and the method returns null.
                    Date trigger_time = sdf.parse(c.getString(c.getColumnIndex(TestDataRepo.KEY_TRIGGER_TIME)));
                    Gson gson = new Gson();
                    ArrayList<UrlData> image_url = null;
                    // The TypeToken keeps the element type UrlData through generic erasure.
                    // Without it Gson would build generic map objects instead of UrlData.
                    if (c.getString(c.getColumnIndex(TestDataRepo.KEY_IMAGE_URL)) != null) {
                        image_url = gson.fromJson(c.getString(c.getColumnIndex(TestDataRepo.KEY_IMAGE_URL)), new TypeToken<ArrayList<UrlData>>() {
                        }.getType());
                    }

                    // The argument order must follow the 17-parameter TestData constructor. The
                    // three getTestDataList overloads repeat this order, so a change to the
                    // constructor has to be made in all four places. Body fat is read with
                    // getString although its column is declared FLOAT.
                    testData = new TestData(c.getLong(c.getColumnIndex(TestDataRepo.KEY_ID)),
                            c.getString(c.getColumnIndex(TestDataRepo.KEY_TRIGGER_ID)),
                            c.getString(c.getColumnIndex(TestDataRepo.KEY_USER_ID)),
                            c.getString(c.getColumnIndex(TestDataRepo.KEY_DEVICE_NAME)),
                            c.getDouble(c.getColumnIndex(TestDataRepo.KEY_TRIGGER_AMOUNT)),
                            trigger_time,
                            c.getString(c.getColumnIndex(TestDataRepo.KEY_COMMENT)),
                            c.getFloat(c.getColumnIndex(TestDataRepo.KEY_WEIGHT)),
                            c.getString(c.getColumnIndex(TestDataRepo.KEY_WEIGHT_UNIT)),
                            c.getString(c.getColumnIndex(TestDataRepo.KEY_BODY_FAT)),
                            image_url,
                            c.getString(c.getColumnIndex(TestDataRepo.KEY_CALORIE_PLUS)),
                            c.getString(c.getColumnIndex(TestDataRepo.KEY_CALORIE_MINUS)),
                            c.getString(c.getColumnIndex(TestDataRepo.KEY_CARBOHYDRATE)),
                            c.getString(c.getColumnIndex(TestDataRepo.KEY_PROTEIN)),
                            c.getString(c.getColumnIndex(TestDataRepo.KEY_FAT)),
                            c.getString(c.getColumnIndex(TestDataRepo.KEY_FATSECRETDATE)));
                }
            }
        } catch (Exception e) {

        } finally {
            // The cursor is closed in finally, so it is released even when building the object
            // throws.
            if( c != null)
                c.close();
        }
        // The database handle is returned after the cursor is closed.
        DatabaseManager.getInstance().closeDatabase();
        return  testData;
    }

    /**
     * Returns the trigger_time text of the current user's newest row, or null when that user has
     * no rows or the read fails. Because the stored format is fixed-width, text order is time
     * order, and DESC with LIMIT 1 gives the newest.
     */
    public String getLatestTriggerTime(Context context){
        // The user id comes from UserManager for this context. getUserData must return an object
        // here, since its result is dereferenced at once.
        String userID = UserManager.getInstance().getUserData( context).getUser_id();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // The log below labels this query getTestDataList, as do several other log lines in this
        // class. The text is only a label.
        String selectQuery = " SELECT " + KEY_TRIGGER_TIME + " FROM " + TABLE + " WHERE " + KEY_USER_ID + "=?" +
                " ORDER BY " + KEY_TRIGGER_TIME + " DESC " +
                " LIMIT 1 " ;
        MyLog.log(TAG, "[" +  this.getClass().getName() + ":" + (new Exception().getStackTrace()[0].getLineNumber())+ "] " +
                "getTestDataList: selectQuery " + selectQuery);
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(userID)});
        String latestTriggerTime= null;
        try {
            if (c != null && c.moveToFirst()) {
                // LIMIT 1 yields at most one row, so this loop body runs once at most.
                do {
                    latestTriggerTime = c.getString(c.getColumnIndex(KEY_TRIGGER_TIME));
                } while (c.moveToNext());
            }
        }catch(Exception e){
            MyLog.log(TAG, "[" +  this.getClass().getName() + ":" + (new Exception().getStackTrace()[0].getLineNumber())+ "] " +
                    "getTestDataList Exception e: " + e.toString());

        } finally {
            if( c != null)
                c.close();
        }
        DatabaseManager.getInstance().closeDatabase();

        MyLog.log(TAG, "[" +  this.getClass().getName() + ":" + (new Exception().getStackTrace()[0].getLineNumber())+ "] " +
                "latestTriggerTime: " + latestTriggerTime );
        return latestTriggerTime;
    }

    /**
     * Same as getLatestTriggerTime but sorted ASC, so it returns the user's oldest trigger_time
     * text, or null when there is none.
     */
    public String getFirstTriggerTime(Context context){
        String userID = UserManager.getInstance().getUserData( context).getUser_id();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String selectQuery = " SELECT " + KEY_TRIGGER_TIME + " FROM " + TABLE + " WHERE " + KEY_USER_ID + "=?" +
                " ORDER BY " + KEY_TRIGGER_TIME + " ASC " +
                " LIMIT 1 " ;
        MyLog.log(TAG, "[" +  this.getClass().getName() + ":" + (new Exception().getStackTrace()[0].getLineNumber())+ "] " +
                "getTestDataList: selectQuery " + selectQuery);
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(userID)});
        // Despite its name, this variable holds the oldest time in this method.
        String latestTriggerTime= null;
        try {
            if (c != null && c.moveToFirst()) {
                do {
                    latestTriggerTime = c.getString(c.getColumnIndex(KEY_TRIGGER_TIME));
                } while (c.moveToNext());
            }
        }catch(Exception e){
            MyLog.log(TAG, "[" +  this.getClass().getName() + ":" + (new Exception().getStackTrace()[0].getLineNumber())+ "] " +
                    "getTestDataList Exception e: " + e.toString());

        } finally {
            if( c != null)
                c.close();
        }
        DatabaseManager.getInstance().closeDatabase();

        MyLog.log(TAG, "[" +  this.getClass().getName() + ":" + (new Exception().getStackTrace()[0].getLineNumber())+ "] " +
                "latestTriggerTime: " + latestTriggerTime );
        return latestTriggerTime;
    }

    /**
     * Rows of the current user that are strictly newer than triggerTimeString, oldest first, with
     * adjacent duplicates removed. datetime() normalises both sides, so triggerTimeString must be
     * in a form it accepts, such as yyyy-MM-dd HH:mm:ss. A row at exactly that time is excluded.
     * A null triggerTimeString runs no query and gives an empty list.
     */
    public ArrayList<TestData> getTestDataList( Context context, String triggerTimeString){
        String userID = UserManager.getInstance().getUserData( context).getUser_id();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String selectQuery = null;
        String[] selectionArgs = null;
        // The time string is passed as a bound argument here, unlike the date-range methods, which
        // inline their bounds as quoted literals.
        if( triggerTimeString != null) {
            selectQuery = " SELECT * " +
            " FROM " + TABLE
                    + " WHERE " + KEY_USER_ID + "=?"+
                    " AND datetime(" + KEY_TRIGGER_TIME + ")  > datetime(?)" +
                    " ORDER BY " + KEY_TRIGGER_TIME + " ASC";
            selectionArgs = new String[]{String.valueOf(userID), triggerTimeString};
        }

        MyLog.log(TAG, "getTestDataList: selectQuery " + selectQuery + " trigger_time: " + triggerTimeString );
        // With no query, no cursor is created, and the loop and close below are skipped.
        Cursor c = selectQuery == null ? null : db.rawQuery(selectQuery, selectionArgs);
        ArrayList<TestData> testList = new ArrayList<TestData>();
        try {
            if (c != null && c.moveToFirst()) {
                do {
                    // A new formatter is built for each row, so no formatter instance is shared
                    // while rows are parsed.
                    String date_format_str = "yyyy-MM-dd HH:mm:ss";
                    SimpleDateFormat sdf = new SimpleDateFormat(date_format_str, Locale.US);
                    // If a row's text fails to parse, the exception ends the loop at that row.
                    // Rows read before it stay in the list, and the rest are dropped.
                    Date trigger_time = sdf.parse(c.getString(c.getColumnIndex(KEY_TRIGGER_TIME)));

                    Gson gson = new Gson();
                    ArrayList<UrlData> image_url = null;
                    String image_str = c.getString(c.getColumnIndex(KEY_IMAGE_URL));

                    // A NULL column leaves image_url null. Text that Gson cannot parse throws,
                    // with the same effect as a failed date parse.
                    if (image_str != null)
                        image_url = gson.fromJson(c.getString(c.getColumnIndex(KEY_IMAGE_URL)), new TypeToken<ArrayList<UrlData>>() {
                        }.getType());

                    TestData testData = new TestData(c.getLong(c.getColumnIndex( KEY_ID )),
                            c.getString(c.getColumnIndex( KEY_TRIGGER_ID)),
                            c.getString(c.getColumnIndex( KEY_USER_ID)),
                            c.getString(c.getColumnIndex( KEY_DEVICE_NAME)),
                            c.getDouble(c.getColumnIndex( KEY_TRIGGER_AMOUNT)),
                            trigger_time,
                            c.getString(c.getColumnIndex( KEY_COMMENT)),
                            c.getFloat(c.getColumnIndex( KEY_WEIGHT)),
                            c.getString(c.getColumnIndex( KEY_WEIGHT_UNIT)),
                            c.getString(c.getColumnIndex( KEY_BODY_FAT)),
                            image_url,
                            c.getString(c.getColumnIndex( KEY_CALORIE_PLUS)),
                            c.getString(c.getColumnIndex( KEY_CALORIE_MINUS)),
                            c.getString(c.getColumnIndex( KEY_CARBOHYDRATE)),
                            c.getString(c.getColumnIndex( KEY_PROTEIN)),
                            c.getString(c.getColumnIndex( KEY_FAT)),
                            c.getString(c.getColumnIndex( KEY_FATSECRETDATE)));
                    testList.add(testData);
                } while (c.moveToNext());
            }

        }catch(Exception e){
            MyLog.log(TAG, "[" +  this.getClass().getName() + ":" + (new Exception().getStackTrace()[0].getLineNumber())+ "] " +
                    "getTestDataList Exception e: " + e.toString());

        } finally {
            if( c != null)
                    c.close();
        }
        DatabaseManager.getInstance().closeDatabase();
        MyLog.log(TAG, "[" +  this.getClass().getName() + ":" + (new Exception().getStackTrace()[0].getLineNumber())+ "] " +
                "getTestDataList for upload: " +  testList.toString());
        // Deduplication runs after the cursor and database are released. It relies on the ASC
        // order so that repeats sit next to each other.
        testList =  getDistinctData( testList );
        return testList;
    }

    /**
     * With a start date, returns the current user's rows whose day lies in [start day, end day],
     * oldest first. Both bounds compare calendar days, so the time parts of start_date and
     * end_date do not matter. With no start date the query has no user filter, and it returns
     * every stored row. A start date with no end date gives an empty list.
     */
    public ArrayList<TestData> getTestDataList( Context context, Date start_date, Date end_date ){
        String userID = UserManager.getInstance().getUserData( context).getUser_id();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String selectQuery;
        String[] selectionArgs = null;
        if( start_date != null) {
            // The formatted bounds are inlined as quoted literals, and date() keeps only their
            // yyyy-MM-dd part. A start_date of 15:30 on some day therefore still admits that day's
            // rows from 00:00.
            String startDateString = mSdfDateTime.format(start_date);
            if (end_date != null) {
                String endDateString = mSdfDateTime.format(end_date);
                selectQuery =
                        " SELECT * " +
                    " FROM " + TABLE
                                + " WHERE " + KEY_USER_ID + "=?" +
                                " AND date(" + KEY_TRIGGER_TIME + ")  >= date('" + startDateString + "')" +
                                " AND date(" + KEY_TRIGGER_TIME + ")  <= date('" + endDateString + "')" +
                                " ORDER BY " + KEY_TRIGGER_TIME + " ASC";
                // Only the user id is bound, because the two dates are already in the query text.
                selectionArgs = new String[]{String.valueOf(userID)};
            }else{
                selectQuery = null;
            }
        }else{
            // No selection arguments are set in this branch; selectionArgs stays null, which
            // matches a query with no placeholders.
            selectQuery = " SELECT * " +
                    " FROM " + TABLE +
                        " ORDER BY " + KEY_TRIGGER_TIME + " ASC" ;
        }
        MyLog.log(TAG, "[" +  this.getClass().getName() + ":" + (new Exception().getStackTrace()[0].getLineNumber())+ "] " +
                "getTestDataList: selectQuery " + selectQuery );
        // In the branch with a start date but no end date, selectQuery is null, so no cursor
        // exists and the list stays empty.
        Cursor c = selectQuery == null ? null : db.rawQuery(selectQuery, selectionArgs);
        ArrayList<TestData> testList = new ArrayList<TestData>();
        try {
            if (c != null && c.moveToFirst()) {
                do {
                    String date_format_str = "yyyy-MM-dd HH:mm:ss";
                    SimpleDateFormat sdf = new SimpleDateFormat(date_format_str, Locale.US);
                    Date trigger_time = sdf.parse(c.getString(c.getColumnIndex(KEY_TRIGGER_TIME)));

                    Gson gson = new Gson();
                    ArrayList<UrlData> image_url = null;
                    String image_str = c.getString(c.getColumnIndex(KEY_IMAGE_URL));

                    if (image_str != null)
                        image_url = gson.fromJson(c.getString(c.getColumnIndex(KEY_IMAGE_URL)), new TypeToken<ArrayList<UrlData>>() {
                        }.getType());

                    TestData testData = new TestData(c.getLong(c.getColumnIndex( KEY_ID )),
                            c.getString(c.getColumnIndex( KEY_TRIGGER_ID)),
                            c.getString(c.getColumnIndex( KEY_USER_ID)),
                            c.getString(c.getColumnIndex( KEY_DEVICE_NAME)),
                            c.getDouble(c.getColumnIndex( KEY_TRIGGER_AMOUNT)),
                            trigger_time,
                            c.getString(c.getColumnIndex( KEY_COMMENT)),
                            c.getFloat(c.getColumnIndex( KEY_WEIGHT)),
                            c.getString(c.getColumnIndex( KEY_WEIGHT_UNIT)),
                            c.getString(c.getColumnIndex( KEY_BODY_FAT)),
                            image_url,
                            c.getString(c.getColumnIndex( KEY_CALORIE_PLUS)),
                            c.getString(c.getColumnIndex( KEY_CALORIE_MINUS)),
                            c.getString(c.getColumnIndex( KEY_CARBOHYDRATE)),
                            c.getString(c.getColumnIndex( KEY_PROTEIN)),
                            c.getString(c.getColumnIndex( KEY_FAT)),
                            c.getString(c.getColumnIndex( KEY_FATSECRETDATE)));
                    testList.add(testData);
                } while (c.moveToNext());
            }
        }catch(Exception e){
            MyLog.log(TAG, "[" +  this.getClass().getName() + ":" + (new Exception().getStackTrace()[0].getLineNumber())+ "] " +
                    "getTestDataList Exception e: " + e.toString());

        } finally {
            if( c != null)
                c.close();
        }
        DatabaseManager.getInstance().closeDatabase();

        // Both query branches sort by trigger_time ASC, so back-to-back repeats are what
        // getDistinctData removes.
        testList =  getDistinctData( testList );
        return testList;
    }

    /**
     * Returns the current user's rows newest first, capped at 1000. The cap applies before
     * getDistinctData, so the result can hold fewer than 1000 entries even when more rows exist.
     */
    public ArrayList<TestData> getTestDataList( Context context){
        String userID = UserManager.getInstance().getUserData( context).getUser_id();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // DESC order still keeps rows with equal trigger_time next to each other, which
        // getDistinctData needs.
        String selectQuery =
                " SELECT * " +
                " FROM " + TABLE
                + " WHERE " + KEY_USER_ID + "=?"
                + " ORDER BY " + KEY_TRIGGER_TIME + " DESC"
                + " LIMIT " + 1000;

        MyLog.log(TAG, "[" +  this.getClass().getName() + ":" + (new Exception().getStackTrace()[0].getLineNumber())+ "] " +
                "getTestDataList: selectQuery " + selectQuery );
        // The user id is the only bound argument; LIMIT is a literal number in the query text.
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(userID)});
        ArrayList<TestData> testList = new ArrayList<TestData>();
        try {
            if (c != null && c.moveToFirst()) {
                do {
                    String date_format_str = "yyyy-MM-dd HH:mm:ss";
                    SimpleDateFormat sdf = new SimpleDateFormat(date_format_str, Locale.US);
                    Date trigger_time = sdf.parse(c.getString(c.getColumnIndex(KEY_TRIGGER_TIME)));

                    Gson gson = new Gson();
                    ArrayList<UrlData> image_url = null;
                    String image_str = c.getString(c.getColumnIndex(KEY_IMAGE_URL));

                    if (image_str != null)
                        image_url = gson.fromJson(c.getString(c.getColumnIndex(KEY_IMAGE_URL)), new TypeToken<ArrayList<UrlData>>() {
                        }.getType());

                    TestData testData = new TestData(c.getLong(c.getColumnIndex( KEY_ID )),
                            c.getString(c.getColumnIndex( KEY_TRIGGER_ID)),
                            c.getString(c.getColumnIndex( KEY_USER_ID)),
                            c.getString(c.getColumnIndex( KEY_DEVICE_NAME)),
                            c.getDouble(c.getColumnIndex( KEY_TRIGGER_AMOUNT)),
                            trigger_time,
                            c.getString(c.getColumnIndex( KEY_COMMENT)),
                            c.getFloat(c.getColumnIndex( KEY_WEIGHT)),
                            c.getString(c.getColumnIndex( KEY_WEIGHT_UNIT)),
                            c.getString(c.getColumnIndex( KEY_BODY_FAT)),
                            image_url,
                            c.getString(c.getColumnIndex( KEY_CALORIE_PLUS)),
                            c.getString(c.getColumnIndex( KEY_CALORIE_MINUS)),
                            c.getString(c.getColumnIndex( KEY_CARBOHYDRATE)),
                            c.getString(c.getColumnIndex( KEY_PROTEIN)),
                            c.getString(c.getColumnIndex( KEY_FAT)),
                            c.getString(c.getColumnIndex( KEY_FATSECRETDATE)));
                    testList.add(testData);
                } while (c.moveToNext());
            }
        } catch (Exception e){
            MyLog.log(TAG, "[" +  this.getClass().getName() + ":" + (new Exception().getStackTrace()[0].getLineNumber())+ "] " +
                    "getTestDataList Exception e: " + e.toString());

        } finally {
            if( c != null)
                c.close();
        }
        DatabaseManager.getInstance().closeDatabase();

        // Only entries that repeat the one before them in both second-level time and amount are
        // removed.
        testList =  getDistinctData( testList )  ;
        return testList;
    }

    /**
     * Returns one TestData per calendar day for the user's kg and lb rows in the range, built with
     * the four-value constructor (amount, day, weight, unit). A null start_date gives an empty
     * list. end_date must be non-null whenever start_date is set, because both are formatted.
     */
    public ArrayList<TestData> getGraphData( Context context, Date start_date, Date end_date ){
        String userID = UserManager.getInstance().getUserData( context).getUser_id();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String selectQuery ;
        String[] selectionArgs = null;
        // The null check covers only start_date. end_date is formatted without a check two lines
        // below.
        if( start_date != null) {
            String startDateString = mSdfDateTime.format(start_date);
            // A day whose readings are 1.2 and 1.8 yields trigger_amount 1.5. The average is not
            // rounded here, unlike the second-unit graph methods.
            String endDateString = mSdfDateTime.format(end_date);
            // Builds one row per calendar day. The alias trigger_time is given to
            // date(trigger_time), so the cursor's trigger_time column holds yyyy-MM-dd text, and
            // ORDER BY sorts by that day string. trigger_amount is the plain average of the day's
            // readings. weight and weight_unit come from the user's latest row of that day whose
            // weight is above zero, and they are NULL for a day that has no such row. Only rows
            // with unit kg or lb enter the average, so rows stored with the other unit set never
            // mix into these figures.
            selectQuery =
                            " SELECT DISTINCT " + KEY_TRIGGER_TIME +
                                " AS " + "tmp_date " +
                                " ," +
                                    "date("  + KEY_TRIGGER_TIME + ")" +
                                " AS " + KEY_TRIGGER_TIME +
                                ", " +
                                 "AVG("+ KEY_TRIGGER_AMOUNT + ")" +
                                " AS " + KEY_TRIGGER_AMOUNT +" , " +
                                "( SELECT " +  KEY_WEIGHT +  " FROM " + TABLE + " t2 " + " WHERE" +
                                            " date(" + "t1." +KEY_TRIGGER_TIME + ")==date(" + "t2."+KEY_TRIGGER_TIME +")" +
                                            " AND t2." + KEY_USER_ID + "=? AND " + KEY_WEIGHT + ">0" +
                                " ORDER BY " +  KEY_TRIGGER_TIME + " DESC" + " LIMIT 1)" +
                                " AS " + KEY_WEIGHT +  ", " +

                                "( SELECT " +  KEY_WEIGHT_UNIT +  " FROM " + TABLE + " t2 " + " WHERE" +
                                            " date(" + "t1." +KEY_TRIGGER_TIME + ")==date(" + "t2."+KEY_TRIGGER_TIME +")" +
                                            " AND t2." + KEY_USER_ID + "=? AND " + KEY_WEIGHT + ">0" +
                        " ORDER BY " +  KEY_TRIGGER_TIME + " DESC" + " LIMIT 1)" +
                        " AS " + KEY_WEIGHT_UNIT +  " " +


                " FROM " + TABLE+" t1 "+
                                        " WHERE " + KEY_USER_ID + "=?"+
                                          " AND ("+KEY_WEIGHT_UNIT+"='kg' or "+KEY_WEIGHT_UNIT+"='lb' ) "+

                                " AND date(" + KEY_TRIGGER_TIME + ")  >= date('" + startDateString + "')" +
                                " AND date(" + KEY_TRIGGER_TIME + ")  <= date('" + endDateString + "')" +
                                " GROUP BY date(" + KEY_TRIGGER_TIME + ") " +
                                " ORDER BY " + KEY_TRIGGER_TIME + " ASC";
            // The placeholders appear in this order: the weight subquery, the unit subquery, then
            // the outer WHERE. All three take the same user id, and the array must keep three
            // entries for the query to bind.
            selectionArgs = new String[]{String.valueOf(userID), String.valueOf(userID), String.valueOf(userID)};
            MyLog.log(TAG, "[" +  this.getClass().getName() + ":" + (new Exception().getStackTrace()[0].getLineNumber())+ "] " +
                    "getTestDataList getGraphData: startDateString: " + startDateString + " endDateString: " + endDateString );
        }else{
            selectQuery = null;
        }

        MyLog.log(TAG, "[" +  this.getClass().getName() + ":" + (new Exception().getStackTrace()[0].getLineNumber())+ "] " +
                "getTestDataList getGraphData: selectQuery " + selectQuery );
        // Without a start date there is no query, so the result is an empty list and no cursor is
        // opened.
        Cursor c = selectQuery == null ? null : db.rawQuery(selectQuery, selectionArgs);
        ArrayList<TestData> testList = new ArrayList<TestData>();
        try {
            if (c != null && c.moveToFirst()) {
                do {

                    MyLog.log(TAG, "[" +  this.getClass().getName() + ":" + (new Exception().getStackTrace()[0].getLineNumber())+ "] " +
                            "getTestDataList getGraphData: 날짜   , triggerTime:" + c.getString(c.getColumnIndex(KEY_TRIGGER_TIME)) +
                            " ,trigger_amount: " + c.getDouble(c.getColumnIndex(KEY_TRIGGER_AMOUNT))+
                            " weight: " + c.getFloat(c.getColumnIndex(KEY_WEIGHT))
                    );

                    // The column read here is the date() alias, not the stored time, so mSdfDate
                    // parses a yyyy-MM-dd string into that day at midnight.
                    Date trigger_time = mSdfDate.parse(c.getString(c.getColumnIndex(KEY_TRIGGER_TIME)));
                    // The weight and unit fields come from the two subqueries, so they describe
                    // the day's latest positive-weight row, not the row the average came from.
                    TestData testData = new TestData(c.getDouble(c.getColumnIndex(TestDataRepo.KEY_TRIGGER_AMOUNT)),
                            trigger_time,
                            c.getFloat(c.getColumnIndex(TestDataRepo.KEY_WEIGHT)),
                            c.getString(c.getColumnIndex(TestDataRepo.KEY_WEIGHT_UNIT)));

                    testList.add(testData);
                } while (c.moveToNext());
            }
        } catch (Exception e){
            MyLog.log(TAG, "[" +  this.getClass().getName() + ":" + (new Exception().getStackTrace()[0].getLineNumber())+ "] " +
                    "getTestDataList getGraphData: Exception: " + e.toString());

        } finally {
            if( c != null)
                c.close();
        }
        DatabaseManager.getInstance().closeDatabase();

        return testList;
    }

    /**
     * Per-day counterpart of getGraphData for rows whose unit is in the second, written-out list.
     * Each entry carries the day's average rounded to two decimals, weight 0, and a unit. A null
     * start_date gives an empty list, and end_date must be non-null whenever start_date is set.
     */
    public ArrayList<TestData> getGraphAlcoData( Context context, Date start_date, Date end_date ){
        String userID = UserManager.getInstance().getUserData( context).getUser_id();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String selectQuery ;
        String[] selectionArgs = null;
        if( start_date != null) {
            String startDateString = mSdfDateTime.format(start_date);
            String endDateString = mSdfDateTime.format(end_date);
            // round(AVG(...),2) rounds to two places: readings of 0.1, 0.2 and 0.2 average to
            // about 0.1667 and are stored as 0.17. weight_unit is not aggregated, so SQLite takes
            // its value from one of the day's rows, as it allows for bare columns in a GROUP BY.
            // This unit list is also written out in getGraphAlcoDataYear, getAlcoCount and
            // getDuplCountAlco, so an edit to one must be repeated in the others for the graphs
            // and counts to agree.
            selectQuery =
                            " SELECT DISTINCT " + KEY_TRIGGER_TIME +
                            " AS " + "tmp_date " +
                            " ," +
                            "date("  + KEY_TRIGGER_TIME + ")" +
                            " AS " + KEY_TRIGGER_TIME +
                            ", " +
                            "round(AVG("+ KEY_TRIGGER_AMOUNT + "),2)" +
                            " AS " + KEY_TRIGGER_AMOUNT +" ," +

                            KEY_WEIGHT_UNIT +  " " +

                            " FROM " + TABLE+" t1 "+
                            " WHERE " + KEY_USER_ID + "=?"+
                            " AND ("+ KEY_WEIGHT_UNIT+"='g/L' or "+KEY_WEIGHT_UNIT+"='\u2030' or "+KEY_WEIGHT_UNIT+"='%BAC' or "
                             + KEY_WEIGHT_UNIT+"='mg/L' or "+KEY_WEIGHT_UNIT+"='mg/100mL' or " +KEY_WEIGHT_UNIT+"='ug/L' or "+KEY_WEIGHT_UNIT+"='ug/100mL' ) "+

                            " AND date(" + KEY_TRIGGER_TIME + ")  >= date('" + startDateString + "')" +
                            " AND date(" + KEY_TRIGGER_TIME + ")  <= date('" + endDateString + "')" +
                            " GROUP BY date(" + KEY_TRIGGER_TIME + ") " +
                            " ORDER BY " + KEY_TRIGGER_TIME + " ASC";
            // Only the outer WHERE has a placeholder here, so one argument is bound.
            selectionArgs = new String[]{String.valueOf(userID)};
            MyLog.log(TAG, "[" +  this.getClass().getName() + ":" + (new Exception().getStackTrace()[0].getLineNumber())+ "] " +
                    "getTestDataList getGraphData: startDateString: " + startDateString + " endDateString: " + endDateString );
        }else{
            selectQuery = null;
        }

        MyLog.log(TAG, "[" +  this.getClass().getName() + ":" + (new Exception().getStackTrace()[0].getLineNumber())+ "] " +
                "getTestDataList getGraphData: selectQuery " + selectQuery );
        Cursor c = selectQuery == null ? null : db.rawQuery(selectQuery, selectionArgs);
        ArrayList<TestData> testList = new ArrayList<TestData>();
        try {
            if (c != null && c.moveToFirst()) {
                do {

                    MyLog.log(TAG, "[" +  this.getClass().getName() + ":" + (new Exception().getStackTrace()[0].getLineNumber())+ "] " +
                            "getTestDataList getGraphData: 날짜   , triggerTime:" + c.getString(c.getColumnIndex(KEY_TRIGGER_TIME)) +
                            " ,trigger_amount: " + c.getDouble(c.getColumnIndex(KEY_TRIGGER_AMOUNT))
                    );

                    // As in getGraphData, the alias holds a yyyy-MM-dd day string, which mSdfDate
                    // parses to midnight.
                    Date trigger_time = mSdfDate.parse(c.getString(c.getColumnIndex(KEY_TRIGGER_TIME)));
                    // The weight is fixed at 0.0F because this query selects no weight column.
                    TestData testData = new TestData(c.getDouble(c.getColumnIndex(TestDataRepo.KEY_TRIGGER_AMOUNT)),
                            trigger_time,
                            0.0F,
                            c.getString(c.getColumnIndex(TestDataRepo.KEY_WEIGHT_UNIT)));

                    testList.add(testData);
                } while (c.moveToNext());
            }
        } catch (Exception e){
            MyLog.log(TAG, "[" +  this.getClass().getName() + ":" + (new Exception().getStackTrace()[0].getLineNumber())+ "] " +
                    "getTestalcoDataList getGraphData: Exception: " + e.toString());

        } finally {
            if( c != null)
                c.close();
        }
        DatabaseManager.getInstance().closeDatabase();

        return testList;
    }

    /**
     * Per-month version of getGraphData for kg and lb rows. It has the same null start_date
     * behaviour, and end_date must be non-null whenever start_date is set.
     */
    public ArrayList<TestData> getGraphDataYear( Context context, Date start_date, Date end_date ){
        String userID = UserManager.getInstance().getUserData( context).getUser_id();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String selectQuery ;
        String[] selectionArgs = null;
        if( start_date != null) {
            String startDateString = mSdfDateTime.format(start_date);
            // The strftime format below is written in double quotes. SQLite reads a double-quoted
            // token as an identifier first and, when no column has that name, as a string literal,
            // so the grouping works in the current form.
            String endDateString = mSdfDateTime.format(end_date);
            // Monthly version of getGraphData. trigger_time becomes yyyy-MM text, the average
            // covers the whole month, and weight and unit come from the user's latest row of the
            // month whose weight is above zero. The day-level range filter applies before grouping, so a
            // partial month at either end averages only the days inside the range.
            selectQuery =
                    " SELECT DISTINCT " + KEY_TRIGGER_TIME +
                            " AS " + "tmp_date " +
                            " ," +
                            "strftime(\"%Y-%m\",trigger_time)"  +
                            " AS " + KEY_TRIGGER_TIME +
                            ", " +
                            "AVG("+ KEY_TRIGGER_AMOUNT + ")" +
                            " AS " + KEY_TRIGGER_AMOUNT +" , " +
                            "( SELECT " +  KEY_WEIGHT +  " FROM " + TABLE + " t2 " + " WHERE" +
                            " strftime(\"%Y-%m\",t1.trigger_time)==strftime(\"%Y-%m\",t2."+KEY_TRIGGER_TIME +")" +
                            " AND t2." + KEY_USER_ID + "=? AND " + KEY_WEIGHT + ">0" +
                            " ORDER BY " +  KEY_TRIGGER_TIME + " DESC" + " LIMIT 1)" +
                            " AS " + KEY_WEIGHT +  ", " +

                            "( SELECT " +  KEY_WEIGHT_UNIT +  " FROM " + TABLE + " t2 " + " WHERE" +
                            " strftime(\"%Y-%m\",t1.trigger_time)==strftime(\"%Y-%m\",t2."+KEY_TRIGGER_TIME +")" +
                            " AND t2." + KEY_USER_ID + "=? AND " + KEY_WEIGHT + ">0" +
                            " ORDER BY " +  KEY_TRIGGER_TIME + " DESC" + " LIMIT 1)" +
                            " AS " + KEY_WEIGHT_UNIT +  " " +


                            " FROM " + TABLE+" t1 "+
                            " WHERE " + KEY_USER_ID + "=?"+
                            " AND ("+KEY_WEIGHT_UNIT+"='kg' or "+KEY_WEIGHT_UNIT+"='lb' ) "+

                            " AND date(" + KEY_TRIGGER_TIME + ")  >= date('" + startDateString + "')" +
                            " AND date(" + KEY_TRIGGER_TIME + ")  <= date('" + endDateString + "')" +
                            " GROUP BY strftime(\"%Y-%m\",trigger_time) "+
                            " ORDER BY " + KEY_TRIGGER_TIME + " ASC";
            // The argument order is the same as in getGraphData: the two subqueries first, then
            // the outer WHERE.
            selectionArgs = new String[]{String.valueOf(userID), String.valueOf(userID), String.valueOf(userID)};
            MyLog.log(TAG, "[" +  this.getClass().getName() + ":" + (new Exception().getStackTrace()[0].getLineNumber())+ "] " +
                    "getTestDataList getGraphData: startDateString: " + startDateString + " endDateString: " + endDateString );
        }else{
            selectQuery = null;
        }

        MyLog.log(TAG, "[" +  this.getClass().getName() + ":" + (new Exception().getStackTrace()[0].getLineNumber())+ "] " +
                "getTestDataList getGraphData: selectQuery " + selectQuery );
        Cursor c = selectQuery == null ? null : db.rawQuery(selectQuery, selectionArgs);
        ArrayList<TestData> testList = new ArrayList<TestData>();
        try {
            if (c != null && c.moveToFirst()) {
                do {

                    MyLog.log(TAG, "[" +  this.getClass().getName() + ":" + (new Exception().getStackTrace()[0].getLineNumber())+ "] " +
                            "getTestDataList getGraphData: 날짜   , triggerTime:" + c.getString(c.getColumnIndex(KEY_TRIGGER_TIME)) +
                            " ,trigger_amount: " + c.getDouble(c.getColumnIndex(KEY_TRIGGER_AMOUNT))+
                            " weight: " + c.getFloat(c.getColumnIndex(KEY_WEIGHT))
                    );

                    // The parsed Date is midnight on the first day of the month named by the
                    // yyyy-MM string.
                    Date trigger_time = mSdfYearMonth.parse(c.getString(c.getColumnIndex(KEY_TRIGGER_TIME)));
                    TestData testData = new TestData(c.getDouble(c.getColumnIndex(TestDataRepo.KEY_TRIGGER_AMOUNT)),
                            trigger_time,
                            c.getFloat(c.getColumnIndex(TestDataRepo.KEY_WEIGHT)),
                            c.getString(c.getColumnIndex(TestDataRepo.KEY_WEIGHT_UNIT)));

                    testList.add(testData);
                } while (c.moveToNext());
            }
        } catch (Exception e){
            MyLog.log(TAG, "[" +  this.getClass().getName() + ":" + (new Exception().getStackTrace()[0].getLineNumber())+ "] " +
                    "getTestDataList getGraphData: Exception: " + e.toString());

        } finally {
            if( c != null)
                c.close();
        }
        DatabaseManager.getInstance().closeDatabase();

        return testList;
    }

    /**
     * Per-month version of getGraphAlcoData. Each entry holds the month's average for the second
     * unit set, rounded to two decimals, weight 0, and a unit from one of that month's rows.
     */
    public ArrayList<TestData> getGraphAlcoDataYear( Context context, Date start_date, Date end_date ){
        String userID = UserManager.getInstance().getUserData( context).getUser_id();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String selectQuery ;
        String[] selectionArgs = null;
        if( start_date != null) {
            String startDateString = mSdfDateTime.format(start_date);
            String endDateString = mSdfDateTime.format(end_date);
            // The range filter works on whole days and grouping on months. A range that starts
            // mid-month therefore averages only the in-range days of that first month, and the
            // same holds for the last month.
            selectQuery =
                    " SELECT DISTINCT " + KEY_TRIGGER_TIME +
                            " AS " + "tmp_date " +
                            " ," +
                            "strftime(\"%Y-%m\",trigger_time)"  +
                            " AS " + KEY_TRIGGER_TIME +
                            ", " +
                            "round(AVG("+ KEY_TRIGGER_AMOUNT + "*1.0),2)" +
                            " AS " + KEY_TRIGGER_AMOUNT +" , " +
                            KEY_WEIGHT_UNIT+" "+

                            " FROM " + TABLE+" t1 "+
                            " WHERE " + KEY_USER_ID + "=?"+
                            " AND ("+KEY_WEIGHT_UNIT+"='g/L' or "+KEY_WEIGHT_UNIT+"='\u2030' or "+KEY_WEIGHT_UNIT+"='%BAC' or "+
                            KEY_WEIGHT_UNIT+"='mg/L' or "+KEY_WEIGHT_UNIT+"='mg/100mL' or " +KEY_WEIGHT_UNIT+"='ug/L' or "
                            +KEY_WEIGHT_UNIT+"='ug/100mL' )"+
                            " AND date(" + KEY_TRIGGER_TIME + ")  >= date('" + startDateString + "')" +
                            " AND date(" + KEY_TRIGGER_TIME + ")  <= date('" + endDateString + "')" +
                            " GROUP BY strftime(\"%Y-%m\",trigger_time) "+
                            " ORDER BY " + KEY_TRIGGER_TIME + " ASC";
            // One bound argument, the user id, for the only placeholder.
            selectionArgs = new String[]{String.valueOf(userID)};
            MyLog.log(TAG, "[" +  this.getClass().getName() + ":" + (new Exception().getStackTrace()[0].getLineNumber())+ "] " +
                    "getTestDataList getGraphData: startDateString: " + startDateString + " endDateString: " + endDateString );
        }else{
            selectQuery = null;
        }

        MyLog.log(TAG, "[" +  this.getClass().getName() + ":" + (new Exception().getStackTrace()[0].getLineNumber())+ "] " +
                "getTestDataList getGraphData: selectQuery " + selectQuery );
        Cursor c = selectQuery == null ? null : db.rawQuery(selectQuery, selectionArgs);
        ArrayList<TestData> testList = new ArrayList<TestData>();
        try {
            if (c != null && c.moveToFirst()) {
                do {

                    MyLog.log(TAG, "[" +  this.getClass().getName() + ":" + (new Exception().getStackTrace()[0].getLineNumber())+ "] " +
                            "getTestDataList getGraphData: 날짜   , triggerTime:" + c.getString(c.getColumnIndex(KEY_TRIGGER_TIME)) +
                            " ,trigger_amount: " + c.getDouble(c.getColumnIndex(KEY_TRIGGER_AMOUNT))
                    );

                    // The strftime alias yields yyyy-MM, which mSdfYearMonth parses to the first
                    // of that month.
                    Date trigger_time = mSdfYearMonth.parse(c.getString(c.getColumnIndex(KEY_TRIGGER_TIME)));
                    // The weight is 0.0F because this query has no weight column; only the amount,
                    // month and unit are meaningful.
                    TestData testData = new TestData(c.getDouble(c.getColumnIndex(TestDataRepo.KEY_TRIGGER_AMOUNT)),
                            trigger_time,
                            0.0F,
                            c.getString(c.getColumnIndex(TestDataRepo.KEY_WEIGHT_UNIT)));

                    testList.add(testData);
                } while (c.moveToNext());
            }
        } catch (Exception e){
            MyLog.log(TAG, "[" +  this.getClass().getName() + ":" + (new Exception().getStackTrace()[0].getLineNumber())+ "] " +
                    "getTestDataList getGraphData: Exception: " + e.toString());

        } finally {
            if( c != null)
                c.close();
        }
        DatabaseManager.getInstance().closeDatabase();

        return testList;
    }

    /**
     * Walks the list in order and compares each entry only with the one right before it. Repeats
     * are found only when they are neighbours, so callers pass lists sorted by trigger_time. For
     * three entries with the same second and amounts 1.0, 1.0, 2.0, the first and third are kept.
     */
    private  ArrayList<TestData> getDistinctData( ArrayList<TestData> testList ){
        ArrayList<TestData> returnList = new ArrayList<TestData>();
        TestData prevData = null;
        for( int i=0;i<testList.size(); i++) {
            TestData testData = testList.get(i);
            try {
                // drop an entry only if it has the same timestamp and amount as the previous one
                if( prevData != null){
                    // This formatter uses the default locale, but both timestamps go through it,
                    // so locale digits cannot make equal times differ. Comparing to the second
                    // ignores milliseconds.
                    SimpleDateFormat compareSdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    String testDataDate = compareSdf.format(testData.getTrigger_time());
                    String prevDataDate = compareSdf.format(prevData.getTrigger_time());
                    if( testDataDate.equals(prevDataDate)){
                        // Amounts are compared with exact double inequality, so 1.5 and 1.5000001
                        // count as different and both entries are kept.
                        if( testData.getTrigger_amount() != prevData.getTrigger_amount() ) {
                            returnList.add(testData);
                        }
                    }else{
                        returnList.add(testData);
                    }
                }else {
                    returnList.add(testData);
                }
                // prevData advances past dropped entries too, so a run of three equal entries
                // keeps only the first.
                prevData = testData;
            }catch(Exception e){
                // If comparing throws, for example on a null trigger_time, the entry is kept, and
                // prevData does not advance to it.
                try {
                    returnList.add(testData);
                }catch( Exception e1){}
            }
        }

        return returnList;
    }

    /**
     * Counts rows in the second unit set for all users, since the query has no user filter.
     * Returns 0 for an empty table or when the query fails.
     */
    public int getAlcoCount(){


            int rowCount = 0;

            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // The unit list here is a literal, separate from the other copies, so an edit elsewhere
        // has to be repeated here.
        String selectQuery =
                " SELECT COUNT(*) AS CNT" + " FROM " + TABLE +
                        " WHERE weight_unit IN ('%BAC', 'g/L', '‰', 'mg/L', 'mg/100mL', 'ug/L', 'ug/100mL')" ;

        MyLog.log(TAG, "[" +  this.getClass().getName() + ":" + (new Exception().getStackTrace()[0].getLineNumber())+ "] " +
                "count getGraphData: selectQuery " + selectQuery );
        // No placeholders, so the argument array is null.
        Cursor c = db.rawQuery(selectQuery, null);

        try {
            if (c != null) {
                if (c.moveToFirst()){
                    // COUNT(*) always yields exactly one row, so moveToFirst succeeds whenever the
                    // query ran.
                    rowCount = c.getInt(c.getColumnIndex("CNT"));
                }
            }

        }catch (Exception e){
            MyLog.log(TAG, "[" +  this.getClass().getName() + ":" + (new Exception().getStackTrace()[0].getLineNumber())+ "] " +
                    "getTestDataList getGraphData: Exception: " + e.toString());
        }finally {
            if(c != null)
                c.close();
        }
        DatabaseManager.getInstance().closeDatabase();

        return rowCount;
    }

    /**
     * Counts the current user's rows whose trigger_time lies between start and end, with both ends
     * included. The comparison is on text, so start and end must use the stored yyyy-MM-dd HH:mm:ss
     * form to compare by time. Rows of every unit are counted. Returns 0 on failure.
     */
    public int getDuplCount(Context context , String start, String end ){


        int rowCount = 0;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Unlike getAlcoCount, this count is limited to the current user's rows.
        String userID = UserManager.getInstance().getUserData( context).getUser_id();
        String selectQuery =
                " SELECT COUNT(*) AS CNT" + " FROM " + TABLE +
                        " WHERE user_id=?"+
                        "  and trigger_time BETWEEN ? and ?"
                ;

        MyLog.log(TAG, "[" +  this.getClass().getName() + ":" + (new Exception().getStackTrace()[0].getLineNumber())+ "] " +
                "count getGraphData: selectQuery " + selectQuery );
        // Both ends are inclusive string bounds. A start ending in 10:00:00 and an end ending in
        // 10:00:59 count the rows stored within that minute, including rows at exactly those two
        // times.
        Cursor c = db.rawQuery(selectQuery,
                new String[]{String.valueOf(userID), String.valueOf(start), String.valueOf(end)});

        try {
            if (c != null) {
                if (c.moveToFirst()){
                    // The count comes from the CNT alias; it stays 0 when the query fails and the
                    // catch runs.
                    rowCount = c.getInt(c.getColumnIndex("CNT"));
                }
            }

        }catch (Exception e){
            MyLog.log(TAG, "[" +  this.getClass().getName() + ":" + (new Exception().getStackTrace()[0].getLineNumber())+ "] " +
                    "getTestDataList getGraphData: Exception: " + e.toString());
        }finally {
            if(c != null)
                c.close();
        }
        DatabaseManager.getInstance().closeDatabase();

        return rowCount;
    }

    /**
     * Returns the first row found in that range whose unit is in the second set. The object holds
     * only the unit, id and trigger_id, and the method returns null when no row matches. The query
     * has no ORDER BY, so when several rows match, which one comes back is not fixed. start and end
     * must be in the stored text form, because BETWEEN compares strings.
     */
    public TestData getDuplCountAlco(Context context , String start, String end ){

        // Stays null unless a row matches, so callers must check for null before using it.
        TestData testData = null;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String userID = UserManager.getInstance().getUserData( context).getUser_id();
        // Only three columns are selected, so this method cannot fill the other fields of the
        // returned object.
        String selectQuery =
                " SELECT weight_unit,id,trigger_id " + " FROM " + TABLE +
                        " WHERE user_id=?"+
                        "  and trigger_time BETWEEN ? and ?"+
                " and " + KEY_WEIGHT_UNIT +" in ('g/L','‰','%BAC','mg/L','mg/100mL','ug/L','ug/100mL')"
                ;

        MyLog.log(TAG, "[" +  this.getClass().getName() + ":" + (new Exception().getStackTrace()[0].getLineNumber())+ "] " +
                "count getGraphData: selectQuery " + selectQuery );
        Cursor c = db.rawQuery(selectQuery,
                new String[]{String.valueOf(userID), String.valueOf(start), String.valueOf(end)});

        try {
            if (c != null) {
                if (c.moveToFirst()){
                    // The no-argument constructor leaves every field not set below at whatever
                    // default TestData gives it.
                    testData =new TestData();

                    testData.setWeight_unit(c.getString(c.getColumnIndex(KEY_WEIGHT_UNIT)));
                    // This id is the table's primary key, so the caller can pass the returned
                    // object to update, updatealco or updatetriggeridbyid to address that row.
                    testData.setId(c.getLong(c.getColumnIndex(KEY_ID)));
                    // trigger_id is read as text, the same way the full readers read it.
                    testData.setTrigger_id(c.getString(c.getColumnIndex(KEY_TRIGGER_ID)));
                }
            }

        }catch (Exception e){
            MyLog.log(TAG, "[" +  this.getClass().getName() + ":" + (new Exception().getStackTrace()[0].getLineNumber())+ "] " +
                    "getTestDataList getGraphData: Exception: " + e.toString());
        }finally {
            if(c != null)
                c.close();
        }
        DatabaseManager.getInstance().closeDatabase();

        // Null when no row matched or when the query failed, since both leave testData unset.
        return testData;
    }

}
