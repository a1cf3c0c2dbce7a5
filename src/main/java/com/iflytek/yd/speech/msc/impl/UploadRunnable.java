/*
 * Sends one user-data upload off the caller's thread. The upload text comes from the recognizer's
 * buildUploadString, and recogEngine.upload returns a code that decides what the listener
 * receives.
 */
package com.iflytek.yd.speech.msc.impl;

import com.iflytek.yd.speech.msc.interfaces.MscUploadType;

class UploadRunnable implements Runnable
{
    final int requestId;
    final String uploadType;
    final String[] words;
    final MscRecognizer recognizer;

    UploadRunnable(MscRecognizer owner, String uploadType, String[] words, int requestId)
    {
        recognizer = owner;
        this.uploadType = uploadType;
        this.words = words;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        int re;
        com.iflytek.yd.log.TraceLog.log("SPEECH_MscRecognizer", "uploadData begin.");
        // Any type string other than userword's, including null, is sent as a contact list, one
        // entry per line.
        MscUploadType type = MscUploadType.contact;
        if (MscUploadType.userword.toString().equals(uploadType))
            type = MscUploadType.userword;

        String uploadData = recognizer.buildUploadString(words, type);
        com.iflytek.yd.log.TraceLog.log("SPEECH_MscRecognizer", "uploadData getUploadString ok");
        re = recognizer.recogEngine.upload(uploadData, type, requestId);
        com.iflytek.yd.log.TraceLog.log("SPEECH_MscRecognizer", "uploadData end");
        // Zero reports the engine's upload result; a non-zero code reports a null result, as
        // handleUpload does. The listener is assumed to be non-null here.
        if (re == 0) {
            recognizer.listener.onUploadResult(recognizer.recogEngine.getUploadResult(), uploadType, re, requestId);
        } else {
            recognizer.listener.onUploadResult(null, uploadType, re, requestId);
        }
    }
}
