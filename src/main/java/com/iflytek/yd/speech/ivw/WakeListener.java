package com.iflytek.yd.speech.ivw;

/**
 * Wake results of a session as SpeechRecognizer takes them.
 */
public interface WakeListener {
    /**
     * keywordId and score are passed on unchanged from the wake engine.
     */
    void onIvwResult(int keywordId, int score);

    void onIvwError(int errorCode);
}
