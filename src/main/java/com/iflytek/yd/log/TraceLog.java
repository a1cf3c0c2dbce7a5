package com.iflytek.yd.log;

/**
 * Trace lines of the cloud engine's upload and search threads.
 */
public class TraceLog {
    /**
     * Always debug level, and with no time prefix, unlike DebugLog.trace.
     */
    public static void log(String tag, String msg) {
        Logging.debug(tag, msg);
    }
}
