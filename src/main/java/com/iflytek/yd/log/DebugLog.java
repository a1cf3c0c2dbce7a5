package com.iflytek.yd.log;

import android.os.SystemClock;

/**
 * Log calls of the recognizer; trace lines carry the time since the last markTime.
 */
public class DebugLog extends Logging {
    /**
     * Set at class load, so traces before any markTime count from then. It is shared by every
     * caller.
     */
    private static long markTime = SystemClock.elapsedRealtime();

    public static void markTime() {
        markTime = SystemClock.elapsedRealtime();
    }

    /**
     * Trace lines go out at debug level with the elapsed ms in front.
     */
    public static void trace(String tag, String msg) {
        debug(tag, "[" + (SystemClock.elapsedRealtime() - markTime) + "ms] " + msg);
    }

    public static void trace(String tag, String msg, Throwable t) {
        debug(tag, "[" + (SystemClock.elapsedRealtime() - markTime) + "ms] " + msg, t);
    }
}
