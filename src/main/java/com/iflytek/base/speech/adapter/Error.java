package com.iflytek.base.speech.adapter;

/**
 * An engine error handed to TtsListener and AsrListener; code is the engine's error number as
 * decimal text.
 */
public class Error {
    /**
     * Decimal text, so compare it as a string or parse it before matching numeric codes.
     */
    public String code;
}
