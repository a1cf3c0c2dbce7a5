/*
 * Declares the recognizer's life cycle: initialize with a config and an ASR timeout, uninitialize
 * and reinitialize. One session is driven by beginRecognize, putRecordData, and stopRecognize or
 * abortRecognize. Side requests cover uploads, text search and downloads, and getters return the
 * session's ids, token and error.
 */
package com.iflytek.yd.speech.msc.interfaces;

/**
 * The cloud recognizer: one session at a time, plus uploads, search and downloads.
 */
public interface IMscRecognizer {
    String getErrDetail();

    String getSessionId();

    String getLoginId();

    int getSessionToken();

    void initialize(String config, int asrTimeout);

    void uninitialize();

    void reinitialize();

    void beginRecognize(String params, String slotText, int sampleRate, int reqId, MscType mode);

    void stopRecognize();

    void abortRecognize(int reason);

    boolean uploadData(String[] uploadData, String uploadType, int reqId);

    boolean uploadCantoneseData(String uploadType);

    void searchText(String keywords, String localSettings);

    void downloadData(String resourceName);

    void putRecordData(byte[] buf, int length);

    int getErrCode();

    String getMspParams(String key);

    int setMspParams(String key, String value);

    boolean isIdle();

    boolean isRuning();

    /**
     * The notify methods report recorder, VAD and UI events of the running session; MscSession
     * keeps counters and times under matching names.
     */
    void notifyVadAppend(int frameCount);

    void notifyVadEnd();

    void notifyVadOut(int frameCount);

    void notifyRecordOpen();

    void notifyRecordReady();

    void notifyRecordClose();

    void notifyRecordData();

    void notifyRecordStop(int frameCount);

    void notifyUiFirstShow();

    void notifyUiLastShow();

    void notifyVadPos(int begin, int end, int endOffset);
}
