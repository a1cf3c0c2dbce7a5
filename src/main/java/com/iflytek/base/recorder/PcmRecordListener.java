package com.iflytek.base.recorder;

/**
 * Audio of a PcmRecorder, on its reading thread.
 */
public interface PcmRecordListener {
    /** @param recordedMs the length of the recording so far, counted from the bytes read */
    void onRecordData(byte[] data, int bytes, long recordedMs);

    /**
     * Called with ERROR_RECORD when a read fails. No data follows on that thread.
     */
    void onRecordError(int errorCode);
}
