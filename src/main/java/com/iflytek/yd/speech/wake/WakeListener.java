package com.iflytek.yd.speech.wake;

/**
 * Wake results of the wake word engine, on the main thread.
 */
public interface WakeListener {
    void onResult(int keywordId, int score);

    void onError(int errorCode);
}
