package com.tornevex.ketoscanmini.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the version published on the app's store page. Blocking: call it off the main thread.
 */
public class MarketVersionChecker {

    private static final String TAG = "MarketVersionChecker";
    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=";
    // the page carries the current version as [[["x.y.z"]]
    private static final Pattern VERSION = Pattern.compile("\\[\\[\\[\"(\\d+(\\.\\d+)+)\"\\]\\]");

    /**
     * Returns the version text, e.g. "2.4.1", or null when the page cannot be read or shows none.
     */
    public static String getMarketVersion(String packageName) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(STORE_URL + packageName).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            StringBuilder page = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    page.append(line);
                }
            }
            Matcher matcher = VERSION.matcher(page);
            if (matcher.find()) {
                return matcher.group(1);
            }
        } catch (Exception e) {
            MyLog.log(TAG, "getMarketVersion: " + e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }
}
