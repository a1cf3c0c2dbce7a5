package com.iflytek.yd.speech.msc.interfaces;

/**
 * The cloud synthesis engine.
 */
public interface IMscTtsEngine {
    /** Blocks until the whole text has come back or stop is called; returns 0 or an error code. */
    int speak(String text, IMscTtsListener listener, int mode);

    /**
     * Makes a blocking speak return before all the text has come back.
     */
    void stop();
}
