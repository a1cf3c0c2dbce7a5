/*
 * Declares a cloud session's steps: begin with parameters, slot text and sample rate, hand in text
 * or audio, mark the end of input, poll the result status and bytes, and end with a reason. It
 * also gives access to parameters and traffic counts.
 */
package com.iflytek.yd.speech.msc.interfaces;

/**
 * A cloud client session as MscRecognizer's worker thread drives it.
 */
public interface IMscEngine {
    boolean sessionBegin(String params, String slotText, int sampleRate);

    void putText(String text, String params);

    boolean putAudioData(byte[] data, int length);

    boolean endPutData();

    MscResultStatus getResultStatus();

    byte[] getResult();

    void sessionEnd(String reason);

    int getErrorCode();

    String getSessionParams(String key);

    void setSessionParams(String key, String value);

    int setMspParams(String key, String value);

    int getUpTrafficFlow();

    int getDownTrafficFlow();
}
