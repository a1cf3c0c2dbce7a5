/*
 * Prefixes debug and info lines with the milliseconds since the last reset, or since the class
 * loaded if reset was never called. The start time is one static value shared by all callers.
 */
package com.iflytek.yd.log;

import android.os.SystemClock;

/**
 * Log lines that carry the time since the last reset.
 */
public class TimeLogger {
    private static long start = SystemClock.elapsedRealtime();

    public static void reset() {
        start = SystemClock.elapsedRealtime();
    }

    public static void debug(String tag, String msg) {
        Logging.debug(tag, "[" + (SystemClock.elapsedRealtime() - start) + "ms] " + msg);
    }

    public static void info(String tag, String msg) {
        Logging.info(tag, "[" + (SystemClock.elapsedRealtime() - start) + "ms] " + msg);
    }
}
