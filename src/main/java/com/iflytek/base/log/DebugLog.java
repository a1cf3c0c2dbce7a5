package com.iflytek.base.log;

/**
 * Log calls of the synthesizer's state changes.
 */
public class DebugLog extends com.iflytek.yd.log.Logging {
}
