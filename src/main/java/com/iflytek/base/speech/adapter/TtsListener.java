package com.iflytek.base.speech.adapter;

/**
 * Callbacks from SpeechSynthesizerExt.
 */
public interface TtsListener {
    /** @param progress percent of the text spoken so far */
    void onProgress(int progress);

    void onStart();

    /** Normal completion, and also an interruption by stopSpeak. */
    void onEnd();

    void onError(Error error);

    void onInited();
}
