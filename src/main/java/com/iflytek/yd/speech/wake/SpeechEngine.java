package com.iflytek.yd.speech.wake;

import android.os.Bundle;

/**
 * The wake word engine.
 */
public interface SpeechEngine {
    /** thresh: one threshold per keyword of the resource, by position. */
    void setWakeResource(byte[] data, int[] thresh);

    void setListener(WakeListener listener, Bundle bundle);

    /** Returns 0, 50 once a keyword woke, or an error code. */
    int processAudio(byte[] data, int size);

    void release();
}
