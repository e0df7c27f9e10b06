package com.tornevex.ketoscanmini.util;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log. d and e log under one fixed tag; callers put the class and
 * line into the message themselves.
 */
public class MyLog {

    private static final String TAG = "ketoscanMini";

    public static void log(String tag, String msg) {
        Log.d(tag, "" + msg);
    }

    public static void d(String msg) {
        Log.d(TAG, "" + msg);
    }

    public static void e(String msg) {
        Log.e(TAG, "" + msg);
    }
}
