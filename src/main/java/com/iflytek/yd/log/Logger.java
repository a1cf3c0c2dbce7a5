package com.iflytek.yd.log;

/**
 * Log calls of the synthesizer and the cloud engines.
 */
public class Logger extends Logging {
}
