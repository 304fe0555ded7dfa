/*
 * Each method forwards its tag and message unchanged to the matching android.util.Log call, so
 * tags filter exactly as they would with Log used directly.
 */
package com.lorsavia.android.SoundAndPicture.util;

import android.util.Log;

/**
 * One place for the app's logging, over android.util.Log.
 */
public class LogWrapper {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }
}
