package com.dranofen.mobi360.util;

import android.util.Log;

/**
 * App-wide log helper. Every message goes to Android's log under one tag, "xender", which is
 * one of the tags LogcatCollector keeps when it copies logcat into its log file.
 */
public class Logger {
    public static final String TAG = "xender";

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
