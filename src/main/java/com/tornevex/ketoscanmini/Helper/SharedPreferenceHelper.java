/*
 * Persists the app's settings and session state as key-value pairs, exposing each through static
 * getter and setter pairs that take a Context. Each call fetches the default SharedPreferences for
 * that Context, so this class holds no state of its own; setters write through an Editor with
 * apply, except the two removal helpers, which use commit. Getters supply a fixed fallback when a
 * key is absent. Structured values, the user record and the country list, are stored as JSON
 * strings converted with Gson. signOut chains several of these calls, and setCountryVersion is the
 * only method that writes to a different, separately named preferences file.
 */
package com.tornevex.ketoscanmini.Helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tornevex.ketoscanmini.Enum.ProviderType;
import com.tornevex.ketoscanmini.Model.CountryData;
import com.tornevex.ketoscanmini.Model.UserData;
import com.tornevex.ketoscanmini.util.MyLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SharedPreferenceHelper {

    /**
     * Each constant is a key into the default preferences file; changing a string value leaves
     * data saved under the old key unreadable by these accessors, while renaming only the Java
     * constant is harmless.
     */
    private static final String AUTO_LOGIN = "AUTO_LOGIN";
    /**
     * The stored string is MEDEL; signInNew and setDeviceModel both write under it and
     * getDeviceModel reads it, so all three must keep using this constant.
     */
    private static final String MODEL = "MEDEL";
    private static final String VERSION = "VERSION";
    private static final String UUID = "UUID";
    private static final String NOT_OPEN_POPUP = "NOT_OPEN_POPUP";
    /**
     * Within this class only signOut writes this key, storing the boolean false; the day check in
     * isTodayNotOpenTimeLogin uses the separate TODAY_NOT_OPEN_TIME_LOGIN key instead.
     */
    private static final String TODAY_NOT_OPEN_TIME = "TODAY_NOT_OPEN_TIME";

    private static final String KSMART_UPDATEPOPUP = "KSMART_UPDATEPOPUP";


    /**
     * Stores an arbitrary string flag; getFWupdatePopup returns it unchanged, or the empty string
     * when it was never set, so callers compare against whatever values they themselves write.
     */
    public static void setFWupdatePopup(Context context, String isPopup) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(KSMART_UPDATEPOPUP, isPopup);
        editor.apply();
    }

    public static String getFWupdatePopup(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(KSMART_UPDATEPOPUP,"");
    }


    private static final String EMAIL = "EMAIL";
    private static final String PASSWORD = "PASSWORD";
    private static final String PROVIDER_TYPE = "PROVIDER_TYPE";
    private static final String EMAIL_RECEIVER = "EMAIL_RECEIVER";

    private static final String CAMERA = "CAMERA";
    private static final String GPS = "GPS";
    private static final String SERVER_TRANSFER = "SERVER_TRANSFER";

    /**
     * The key string is DEFAULT_UNIT_FIRST rather than the constant's name, so anything reading
     * the file by raw key must use that spelling.
     */
    private static final String DEFAULT_UNIT = "DEFAULT_UNIT_FIRST";
    private static final String WEIGHT_UNIT = "WEIGHT_UNIT";
    private static final String WEIGHT_UNIT_USER = "WEIGHT_UNIT_USER";
    private static final String WEIGHT_SHOW = "WEIGHT_SHOW";
    private static final String HEIGHT_UNIT = "HEIGHT_UNIT";
    private static final String BIRTH_DATE = "BIRTH_DATE";

    private static final String WEIGHT_VALUE = "WEIGHT_VALUE";
    private static final String HEIGHT_VALUE = "HEIGHT_VALUE";

    private static final String CHART_WEIGHT_UNIT = "CHART_WEIGHT_UNIT";
    private static final String CHART_HEIGHT_UNIT = "CHART_HEIGHT_UNIT";

    private static final String BODY_FAT = "BODY_FAT";
    private static final String CALIBRATION = "CALIBRATION";
    private static final String MAC = "MAC";

    private static final String GOOGLE_FIT = "GOOGLE_FIT";
    private static final String SAMSUNG_HEALTH = "SAMSUNG_HEALTH";
    // 알람
    private static final String ALARM_DATE = "ALARM_DATE";
    private static final String LAST_DEVICE_TYPE = "LAST_DEVICE_TYPE";

    // 개인정보 수집 동의
    private static final String SELECTED_COUNTRY_ID = "SELECTED_COUNTRY_ID";
    private static final String COUNTRY_DATA_LIST = "COUNTRY_DATA_LIST";
    private static final String USER_DATA = "USER_DATA";
    private static final String AGREE_PUBLIC_NAME_INFO = "AGREE_PUBLIC_NAME_INFO";
    private static final String AGREE_PUBLIC_PRIVATE_INFO = "AGREE_PUBLIC_PRIVATE_INFO";

    /**
     * Holds a point in time in epoch milliseconds as a long; reading it with getString or
     * getBoolean would throw ClassCastException.
     */
    private static final String TODAY_NOT_OPEN_TIME_LOGIN = "TODAY_NOT_OPEN_TIME_LOGIN";
    private static final String SYNC_FITNESS = "SYNC_FITNESS";
    private static final String CUR_CHARTMENU = "CUR_CHARTMENU";
    private static final String CUR_MENU = "CUR_MENU";

    private static final String CUR_CHARTTYPE = "CUR_CHARTTYPE";
    private static final String APP_VERSION = "APP_VERSION";
    private static final String NOTICE_VERSION = "NOTICE_VERSION";
    /**
     * Holds the alcohol unit string read by getAlcoUnit, which falls back to %BAC when nothing is
     * stored.
     */
    private static final String UNIT = "UNIT";
    private static final String ALCOKETO = "ALCOKETO";
    /**
     * Used only by setCountryVersion, which writes it into its own named preferences file rather
     * than the default one.
     */
    private static final String COUNTRY_VERSION = "COUNTRY_VERSION";

    // LastDeviceType
    public static void setLastDeviceType(Context context, String deviceType) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(LAST_DEVICE_TYPE,deviceType);
        editor.apply();
    }

    /**
     * Unlike most getters here the default is null, so callers must null-check before using the
     * device type.
     */
    public static String getLastDeviceType(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(LAST_DEVICE_TYPE, null);
    }


    /**
     * Expects a JSON string that getUserData can parse into UserData. Passing null removes the
     * key, since Android treats a null putString value as a removal; signOut relies on this to
     * make getUserData return null.
     */
    public static void setUserData(Context context, String userData) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(USER_DATA, userData);
        editor.apply();
    }

    /**
     * Parses the stored JSON with a fresh Gson instance on every call, so each call returns a new
     * UserData object and edits to it are not persisted unless re-serialized and passed to
     * setUserData. Malformed JSON makes Gson throw JsonSyntaxException, which is not caught here.
     */
    public static UserData getUserData(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String userDataStr = sp.getString(USER_DATA,null);
        if (userDataStr != null) {
            UserData userData = new Gson().fromJson(userDataStr, UserData.class);
            return userData;
        }
        return null;
    }

    // first sign in 
    public static void signIn(Context context, String email, String password, ProviderType providerType) {
        // Writes credentials and the provider's string form in one editor so they land together; a
        // null providerType throws NullPointerException before apply runs, so none of the three
        // values is written.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(EMAIL, email);
        editor.putString(PASSWORD, password);
        editor.putString(PROVIDER_TYPE, providerType.getProviderString());
        editor.apply();
    }

    /**
     * Same as signIn but also records the device model and OS version under the keys read by
     * getDeviceModel and getOSVersion, all in one apply.
     */
    public static void signInNew(Context context, String email, String password, ProviderType providerType,String model, String os_version) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(EMAIL, email);
        editor.putString(PASSWORD, password);
        editor.putString(PROVIDER_TYPE, providerType.getProviderString());
        editor.putString(MODEL,model);
        editor.putString(VERSION,os_version);
        editor.apply();
    }

    /**
     * Blanks the credential and receiver keys rather than removing them, so getEmail and
     * getPassword return the empty string and getProviderType maps the blank provider back to
     * Normal.
     */
    public static void signOut(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(EMAIL, "");
        editor.putString(PASSWORD, "");
        editor.putString(PROVIDER_TYPE, "");
        editor.putString(EMAIL_RECEIVER, "");
        // Bottom Bar
        editor.putInt(CUR_CHARTMENU,0);
        editor.putInt(CUR_MENU,0);
        editor.putInt(CUR_CHARTTYPE,0);
        editor.putBoolean(TODAY_NOT_OPEN_TIME, false);
        // apply updates the in-memory values at once, so the calls that follow already read the
        // blanked keys even before the disk write finishes.
        editor.apply();
        // Removes WEIGHT_UNIT_USER, WEIGHT_VALUE and BODY_FAT; HEIGHT_VALUE, BIRTH_DATE, MODEL and
        // VERSION are left untouched by sign-out.
        deleteWeightAndBodyFats(context);
        // Passing null removes USER_DATA, so getUserData returns null until the next setUserData.
        setUserData(context, null);
    }

    public static void setAutoLogin(Context context, boolean autoLogin) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(AUTO_LOGIN, autoLogin);
        editor.apply();
    }

    /**
     * Defaults to true, so a fresh install reports auto-login enabled until setAutoLogin(false) is
     * stored.
     */
    public static boolean getAutoLogin(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(AUTO_LOGIN, true);
    }

    /**
     * Returns the empty string both before any sign-in and after signOut, because signOut writes
     * empty strings rather than removing the key.
     */
    public static String getEmail(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(EMAIL, "");
    }

    public static void setPassword(Context context, String password) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PASSWORD, password);
        editor.apply();
    }

    /**
     * Reads the value written by signIn, signInNew or setPassword; it is the empty string after
     * signOut.
     */
    public static String getPassword(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(PASSWORD, "");
    }

    // Add EmailReceiver
    public static void setEmailReceiver(Context context, String receiver) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(EMAIL_RECEIVER, receiver);
        editor.apply();
    }

    public static String getEmailReceiver(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(EMAIL_RECEIVER, "");
    }

    /**
     * A missing key and the empty string written by signOut both resolve to Normal's provider
     * string. The result goes through ProviderType.valueOf, so the stored string must exactly
     * match a constant name of ProviderType or valueOf throws IllegalArgumentException.
     */
    public static ProviderType getProviderType(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String value = sp.getString(PROVIDER_TYPE, ProviderType.Normal.getProviderString());
        if (value.equals("")) value = ProviderType.Normal.getProviderString();
        return ProviderType.valueOf(value);
    }

    public static void setCamera(Context context, boolean camera) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(CAMERA, camera);
        editor.apply();
    }

    /**
     * Defaults to true when never set, whereas the server-transfer, Google Fit and Samsung Health
     * flags default to false.
     */
    public static boolean getCamera(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(CAMERA, true);
    }

    public static void setServerTransfer(Context context, boolean serverTransfer) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(SERVER_TRANSFER, serverTransfer);
        editor.apply();
    }

    /**
     * Defaults to false, so transfer stays off until setServerTransfer(true) is stored.
     */
    public static boolean getServerTransfer(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(SERVER_TRANSFER, false);
    }

    // 단위설정 Manual & Auto
    public static void setDefaultUnit(Context context, boolean unit) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(DEFAULT_UNIT, unit);
        editor.apply();
    }

    public static void setSamsungHealth(Context context, boolean samsung) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(SAMSUNG_HEALTH, samsung);
        editor.apply();
    }

    public static boolean getSamsungHealth(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(SAMSUNG_HEALTH, false);
    }


    public static void setGoogleFit(Context context, boolean google) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(GOOGLE_FIT, google);
        editor.apply();
    }

    public static boolean getGoogleFit(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(GOOGLE_FIT, false);
    }

    /**
     * Defaults to true when unset; setDefaultUnit writes the same DEFAULT_UNIT_FIRST key this
     * reads.
     */
    public static boolean getDefaultUnit(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(DEFAULT_UNIT, true);
    }


    public static void setGps(Context context, boolean gps) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(GPS, gps);
        editor.apply();
    }

    public static void setWeightUnit(Context context, String unit) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(WEIGHT_UNIT, unit);
        editor.apply();
    }

    /**
     * Any exception while reading, such as a non-string value under WEIGHT_UNIT causing
     * ClassCastException, falls back to kg, the same value returned when the key is absent.
     */
    public static String getWeightUnit(Context context) {
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            return sp.getString(WEIGHT_UNIT, "kg");
        } catch (Exception e) {
            return "kg";
        }
    }

    // User가 선택한 단위
    public static void setWeightUnitUser(Context context, String unit) {
        // Kept apart from WEIGHT_UNIT; only this user-chosen unit is removed by
        // deleteWeightAndBodyFats on sign-out, after which getWeightUnitUser falls back to kg.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(WEIGHT_UNIT_USER, unit);
        editor.apply();
    }

    // User가 선택한 단위
    public static String getWeightUnitUser(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(WEIGHT_UNIT_USER, "kg");
    }

    // 몸무게 체형분석 Show
    public static void setWeightShow(Context context, boolean show) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(WEIGHT_SHOW, show);
        editor.apply();
    }

    /**
     * Defaults to true when never set.
     */
    public static boolean getWeightShow(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(WEIGHT_SHOW, true);
    }

    public static void setHeightUnit(Context context, String unit) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(HEIGHT_UNIT, unit);
        editor.apply();
    }

    /**
     * Defaults to cm when no height unit has been stored.
     */
    public static String getHeightUnit(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(HEIGHT_UNIT, "cm");
    }


    public static void setBirthDate(Context context, String birth_date) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(BIRTH_DATE, birth_date);
        editor.apply();
    }

    /**
     * Returns the string as stored, empty when unset; no date parsing or format check happens
     * here.
     */
    public static String getBirthDate(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(BIRTH_DATE, "");
    }

    // 몸무게 저장 값
    public static void setWeightVal(Context context, String weight_value) {
        // The value is a string, so any numeric format or unit conversion is left to callers; it
        // is removed on sign-out by deleteWeightAndBodyFats.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(WEIGHT_VALUE, weight_value);
        MyLog.log("prefHelper", "setWeightVal weight_value: " + weight_value);
        editor.apply();
    }

    /**
     * Returns the empty string when unset or after deleteWeightAndBodyFats has removed the key.
     */
    public static String getWeightVal(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        MyLog.log("prefHelper", "getWeightVal weight_value: " + sp.getString(WEIGHT_VALUE, ""));
        return sp.getString(WEIGHT_VALUE, "");
    }

    // height 저장 값
    public static void setHeightVal(Context context, String height_value) {
        // Unlike the weight value, this key is not removed by deleteWeightAndBodyFats, so it
        // survives sign-out.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(HEIGHT_VALUE, height_value);
        MyLog.log("prefHelper", "setHeightVal height_value: " + height_value);
        editor.apply();
    }

    public static String getHeightVal(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        MyLog.log("prefHelper", "getHeightVal height_value: " + sp.getString(HEIGHT_VALUE, ""));
        return sp.getString(HEIGHT_VALUE, "");
    }

    // bodyfat 저장 값
    public static void setBodyFat(Context context, String bodyfat) {
        // Stored as a string under BODY_FAT and removed on sign-out by deleteWeightAndBodyFats.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(BODY_FAT, bodyfat);
        MyLog.log("prefHelper", "setBodyfat bodyfat_value: " + bodyfat);
        editor.apply();
    }

    /**
     * logout (무게, 체지방 삭제)
     * @param context
     */
    public static void deleteWeightAndBodyFats(Context context){
        // Each removal gets its own editor and a synchronous commit, so each call blocks until
        // that write reaches disk, and the three keys are written one after another rather than as
        // one batch. Afterwards getWeightUnitUser, getWeightVal and getBodyFat return kg, empty
        // and empty.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().remove(WEIGHT_UNIT_USER).commit();
        sp.edit().remove(WEIGHT_VALUE).commit();
        sp.edit().remove(BODY_FAT).commit();
    }

    // bodyfat값 반환
    public static String getBodyFat(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        MyLog.log("prefHelper", "getBodyfat bodyfat_value: " + sp.getString(BODY_FAT, ""));
        return sp.getString(BODY_FAT, "");
    }

    // ***** Chart WeightUnit 설정 추가 ****
    public static void setChartWeightUnit(Context context, String weight_unit) {
        // Chart units are stored apart from the profile units, so changing WEIGHT_UNIT does not
        // change what getChartWeightUnit returns.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(CHART_WEIGHT_UNIT, weight_unit);
        MyLog.log("prefHelper", "setWeightVal weight_value: " + weight_unit);
        editor.apply();
    }

    // ***** Chart HeightUnit 설정 추가 ****
    public static void setChartHeightUnit(Context context, String height_unit) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(CHART_HEIGHT_UNIT, height_unit);
        MyLog.log("prefHelper", "setChartHeightUnit height_unit: " + height_unit);
        editor.apply();
    }

    /**
     * Falls back to kg when no chart weight unit has been stored; signOut does not clear this key.
     */
    public static String getChartWeightUnit(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        MyLog.log("prefHelper", "getChartWeightUnit height_unit: " + sp.getString(CHART_WEIGHT_UNIT, "kg"));
        return sp.getString(CHART_WEIGHT_UNIT, "kg");
    }

    /**
     * Falls back to cm when no chart height unit has been stored.
     */
    public static String getChartHeightUnit(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        MyLog.log("prefHelper", "getChartWeightUnit height_unit: " + sp.getString(CHART_HEIGHT_UNIT, "cm"));
        return sp.getString(CHART_HEIGHT_UNIT, "cm");
    }

    /**
     * Defaults to true when never set.
     */
    public static boolean getGps(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(GPS, true);
    }

    public static void setCalibration(Context context, boolean calibration) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(CALIBRATION, calibration);
        editor.apply();
    }

    /**
     * Defaults to true, so calibration counts as on until setCalibration(false) is stored.
     */
    public static boolean getCalibration(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(CALIBRATION, true);
    }

    public static void setDeviceMac(Context context, String mac) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(MAC, mac);
        editor.apply();
    }

    /**
     * The empty string means no MAC has been stored; signOut does not clear this key.
     */
    public static String getDeviceMac(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(MAC, "");
    }

    public static void setUuid(Context context, String uuid) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(UUID, uuid);
        editor.apply();
    }

    /**
     * Returns the empty string when unset; this class generates no UUID and only returns what
     * setUuid received.
     */
    public static String getUuid(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(UUID, "");
    }

    public static void setDeviceModel(Context context, String model) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(MODEL, model);
        editor.apply();
    }

    /**
     * Reads the MEDEL key, which setDeviceModel and signInNew both write, so the later of those
     * two calls wins.
     */
    public static String getDeviceModel(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        MyLog.log("prefHelper", "getDeviceModel: " + sp.getString(MODEL, ""));
        return sp.getString(MODEL, "");
    }

    public static void setOSVersion(Context context, String os_version) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(VERSION, os_version);
        editor.apply();
    }

    /**
     * Reads VERSION, written by both setOSVersion and signInNew; the empty string means neither
     * has run.
     */
    public static String getOSVersion(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        MyLog.log("prefHelper", "getOSVersion: " + sp.getString(VERSION, ""));
        return sp.getString(VERSION, "");
    }

    /**
     * putBoolean takes a primitive, so a null Boolean argument is unboxed and throws
     * NullPointerException before anything is written.
     */
    public static void setNotOpenPopup(Context context, Boolean value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(NOT_OPEN_POPUP, value);
        editor.apply();
    }

    /**
     * Defaults to false, so the popup counts as allowed until setNotOpenPopup(true) is stored.
     */
    public static boolean isNotOpenPopup(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(NOT_OPEN_POPUP, false);
    }

    public static void setNoticeVersion(Context context, String noticeVersion) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(NOTICE_VERSION, noticeVersion);
        editor.apply();
    }

    /**
     * Returns the stored string as is, or empty when none was recorded; no version comparison
     * happens here.
     */
    public static String getNoticeVersion(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(NOTICE_VERSION, "");
    }

    // TODAY_NOT_OPEN_TIME_LOGIN
    public static void setTodayNotOpenTimeLogin(Context context, long timeMillis) {
        // Stores a raw timestamp in epoch milliseconds; isTodayNotOpenTimeLogin later compares its
        // calendar day with the current one.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(TODAY_NOT_OPEN_TIME_LOGIN, timeMillis);
        editor.apply();
    }

    /**
     * Returns false when no time was stored, since 0 is the fallback and is checked explicitly.
     * Both calendars use the device's default time zone, so days are local: a time stored at 23:50
     * gives false when checked at 00:10 the next day, because DAY_OF_YEAR differs. YEAR is
     * compared as well because the same day number recurs every year. Any exception, such as a
     * non-long value under the key, yields false.
     */
    public static boolean isTodayNotOpenTimeLogin(Context context) {
        long stime = 0;
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            stime = sp.getLong(TODAY_NOT_OPEN_TIME_LOGIN, 0);
            Calendar sCal = Calendar.getInstance();
            sCal.setTimeInMillis(stime);
            Date today = new Date();
            Calendar tCal = Calendar.getInstance();
            tCal.setTime(today);
            // True only on the same calendar day as the stored choice.
            if (stime != 0 && sCal.get(Calendar.YEAR) == tCal.get(Calendar.YEAR)
                    && sCal.get(Calendar.DAY_OF_YEAR) == tCal.get(Calendar.DAY_OF_YEAR))
                return true;
            else
                return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Defaults to 0 when never set; this class stores and returns the integer without interpreting
     * it.
     */
    public static int getSyncFitness(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        MyLog.log("prefHelper", "getOSVersion: " + sp.getInt(SYNC_FITNESS, 0));
        return sp.getInt(SYNC_FITNESS, 0);
    }

    public static void setSyncFitness(Context context,  int syncApp) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(SYNC_FITNESS, syncApp);
        editor.apply();
    }

    /**
     * clear takes effect before any puts in the same editor, and commit writes synchronously, so
     * when this returns every key in the default preferences file is gone, including credentials,
     * units and consent flags. The separate file written by setCountryVersion is not touched.
     */
    public static void removeAll(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.commit();
    }

    // setAgreePublicNameInfo
    public static void setAgreePublicNameInfo(Context context, boolean agree) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(AGREE_PUBLIC_NAME_INFO, agree);
        editor.apply();
    }

    // isAgreePublicNameInfo
    public static boolean isAgreePublicNameInfo(Context context) {
        // Defaults to false, so this consent counts as not given until
        // setAgreePublicNameInfo(true) is stored.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(AGREE_PUBLIC_NAME_INFO, false);
    }

    // setAgreePublicPrivateInfo
    public static void setAgreePublicPrivateInfo(Context context, boolean agree) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(AGREE_PUBLIC_PRIVATE_INFO, agree);
        editor.apply();
    }

    // isAgreePublicPrivateInfo
    public static boolean isAgreePublicPrivateInfo(Context context) {
        // Defaults to false, so this consent counts as not given until
        // setAgreePublicPrivateInfo(true) is stored.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(AGREE_PUBLIC_PRIVATE_INFO, false);
    }

    /**
     * Stores the index as given with no range check; signOut resets it to 0.
     */
    public static void setCurChartMenu(Context context, int menu){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(CUR_CHARTMENU, menu);
        editor.apply();
    }

    /**
     * Defaults to 0 when unset, the same value signOut writes.
     */
    public static int getCurChartMenu(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt(CUR_CHARTMENU,0);
    }

    public static void setCurMenu(Context context, int menu){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(CUR_MENU, menu);
        editor.apply();
    }

    /**
     * Returns 0 when unset or after signOut.
     */
    public static int getCurMenu(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt(CUR_MENU,0);
    }

    public static void setCurChartType(Context context, int chartType){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(CUR_CHARTTYPE, chartType);
        editor.apply();
    }

    /**
     * Falls back to 1 only when the key has never been written; once signOut has stored 0, this
     * returns 0.
     */
    public static int getCurChartType(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt(CUR_CHARTTYPE,1);
    }

    public static void setWhatsnewversion(){

    }


    /**
     * Stored under APP_VERSION; getWhatsnewversion returns it unchanged or the empty string, and
     * no comparison with the installed version happens here.
     */
    public static void setWhatsnewversion(Context context, String version){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(APP_VERSION, version);
        editor.apply();
    }

    public static String getWhatsnewversion(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(APP_VERSION,"");
    }



    /**
     * Serializes the whole list to one JSON string, replacing any earlier list; getCountryData
     * rebuilds it.
     */
    public static void setCountryData(Context context, ArrayList<CountryData> countryDataArrayList) {
        String countryDataStr = new Gson().toJson(countryDataArrayList);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(COUNTRY_DATA_LIST, countryDataStr);
        editor.apply();
    }

    /**
     * Defaults to null rather than the empty string, so callers must null-check.
     */
    public static String getSelectedCountryId(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(SELECTED_COUNTRY_ID, null);
    }

    public static void setSelectedCountryId(Context context, String selectedCountryId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(SELECTED_COUNTRY_ID, selectedCountryId);
        editor.apply();
    }

    /**
     * The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson builds
     * CountryData objects instead of generic maps. Returns null when no list has been stored, and
     * each call returns a new list, so changes to it are not saved unless passed back to
     * setCountryData.
     */
    public static ArrayList<CountryData> getCountryData(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        String countryDataListStr = sp.getString(COUNTRY_DATA_LIST, null);
        if (countryDataListStr != null) {
            ArrayList<CountryData> countryDataList = new Gson().fromJson(countryDataListStr, new TypeToken<ArrayList<CountryData>>() {}.getType());
            return countryDataList;
        }

        return null;
    }

    /**
     * Defaults to %BAC when no unit has been stored.
     */
    public static String getAlcoUnit(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(UNIT, "%BAC");
    }

    /**
     * Returns the stored string as is, or empty when unset; setAlcoKeto takes a String, so callers
     * decide how its values are encoded.
     */
    public static String getAlcoKeto(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(ALCOKETO,"");
    }

    public static void setAlcoUnit(Context context, String unit){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(UNIT, unit);
        editor.apply();
    }

    public static void setAlcoKeto(Context context, String isKeto){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(ALCOKETO, isKeto);
        editor.apply();
    }



    /**
     * Writes to a separately named private preferences file instead of the default one used
     * everywhere else, so getters based on getDefaultSharedPreferences cannot see this value and
     * removeAll does not clear it. The value is also logged at error level on every call.
     */
    public static void setCountryVersion(Context context, String countryVersion) {
        Log.e("SharedPreferenceHelper", "setCountryVersion countryVersion: " + countryVersion);
        SharedPreferences sp = context.getSharedPreferences("iSober", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

            editor.putString(COUNTRY_VERSION, countryVersion);

        editor.apply();
    }

}
