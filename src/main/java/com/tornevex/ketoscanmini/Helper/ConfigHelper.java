/*
 * Supplies base addresses for API calls. The first can be overridden by the api.address system
 * property, and the second is fixed.
 */
package com.tornevex.ketoscanmini.Helper;

public class ConfigHelper {
    private static final String TAG = ConfigHelper.class.getSimpleName();

    private static final String ROOT_ADDRESS = "https://api1.example/";
    private static final String ROOT_ADDRESS2 = "https://api2.example/";

    public static String getApiAddress() {
        return System.getProperty("api.address", ROOT_ADDRESS);
    }

    public static String getApiAddress2() {
        return ROOT_ADDRESS2;
    }
}
