/*
 * Writes the share library's log lines to android.util.Log, under the fixed tag or under the
 * caller's own tag.
 */
package com.velrizo.gshare.util;

import android.util.Log;

/**
 * 分享库的日志输出（android.util.Log）。
 */
public class GShareLogUtils {

    private static final String TAG = "GShareEngine";

    /**
     * Uses the caller's tag instead of TAG.
     */
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void doLogger(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
