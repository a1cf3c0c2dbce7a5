package com.iflytek.yd.speech.aitalk;

/**
 * Ends of the offline recognizer's queued jobs; 0 is success, otherwise an error code.
 */
public interface RecognizerCallback {
    void onInitFinish(int errorCode);

    /**
     * caller is the one given in the job's Bundle.
     */
    void onBuildFinish(String grammarId, int errorCode, String caller);

    void onAddLexiconFinish(String lexiconId, int errorCode, String caller);
}
