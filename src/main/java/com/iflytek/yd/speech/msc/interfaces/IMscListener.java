/*
 * Callbacks through which the recognizer reports its init outcome, session start, results flagged
 * final or not, int error codes, last traffic counts, the outcomes of uploads, downloads and
 * searches with their error codes, and network changes.
 */
package com.iflytek.yd.speech.msc.interfaces;

/**
 * Events of the cloud recognizer.
 */
public interface IMscListener {
    void onInitFinish(boolean success);

    void onSessionBegin();

    /** isLast marks the session's final result. */
    void onResult(byte[] result, boolean isLast);

    void onError(int errorCode);

    void setLastTrafficFlow(int upFlow, int downFlow);

    void onUploadResult(String result, String uploadType, int errorCode, int reqId);

    void onNetStatusChange(int netStatus, String info);

    void onDownloadResult(byte[] data, int errorCode);

    void onSearchResult(byte[] data, int errorCode);
}
