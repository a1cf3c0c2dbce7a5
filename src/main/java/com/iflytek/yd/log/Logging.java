package com.iflytek.yd.log;

import android.util.Log;

/**
 * The speech library's log calls, written to android.util.Log; the other log classes hand on to
 * this one.
 */
public class Logging {

    /**
     * Each method passes straight to the android.util.Log call of the same level. Only verbose
     * requires a Throwable. warn and error have no Throwable form.
     */
    public static void verbose(String tag, String msg, Throwable t) {
        Log.v(tag, msg, t);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg, Throwable t) {
        Log.d(tag, msg, t);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void info(String tag, String msg, Throwable t) {
        Log.i(tag, msg, t);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
