/*
 * Sends messages to android.util.Log under the fixed tag "FastBle" at debug, info, warning or
 * error level. Each method writes only while isPrint is true, and it skips null messages.
 */
package com.tornevex.fastble.utils;

import android.util.Log;

/**
 * 블루투스에서 사용하는 Log 출력에 대한 관련 클래스
 */
public final class BleLog {
    /**
     * Global switch checked on every call; setting it false mutes all four levels at once.
     */
    public static boolean isPrint = true;
    private static final String defaultTag = "FastBle";

    public static void d(String message) {
        if (isPrint) {
            if (message != null) {
                Log.d(defaultTag, message);
            }
        }
    }

    public static void i(String message) {
        if (isPrint) {
            if (message != null) {
                Log.i(defaultTag, message);
            }
        }
    }

    public static void w(String message){
        if (isPrint) {
            if (message != null) {
                Log.w(defaultTag, message);
            }
        }
    }

    public static void e(String message) {
        if (isPrint) {
            if (message != null) {
                Log.e(defaultTag, message);
            }
        }
    }


}
