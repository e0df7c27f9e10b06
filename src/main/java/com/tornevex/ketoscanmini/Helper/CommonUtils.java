package com.tornevex.ketoscanmini.Helper;

/**
 * Null and blank checks on text values.
 */
public class CommonUtils {

    public static boolean IsNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean IsNullOrWhiteSpace(String value) {
        return value == null || value.trim().length() == 0;
    }

    /**
     * True for null, "" and any text that reads as the number zero ("0", "0.0"), as calorie values
     * are stored.
     */
    public static boolean IsNullOrEmptyOrZero(String value) {
        if (IsNullOrWhiteSpace(value)) {
            return true;
        }
        try {
            return Double.parseDouble(value.trim()) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
