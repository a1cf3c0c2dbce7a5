package com.iflytek.yd.log;

/**
 * Log calls of the local engines.
 */
public class YdLog extends Logging {
}
