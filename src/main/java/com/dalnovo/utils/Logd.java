/*
 * Wraps android.util.Log, using the CSSDK tag when no tag is given and String.valueOf so that a
 * null message is logged as "null".
 */
package com.dalnovo.utils;

import android.util.Log;

public class Logd {
    private static final String TAG = "CSSDK";

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
