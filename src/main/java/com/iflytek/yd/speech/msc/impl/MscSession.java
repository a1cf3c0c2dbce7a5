/*
 * Keeps the bookkeeping of a single cloud session for its summary line. The token is fixed at
 * construction. The setters store ids and the init parameter. The mark and on methods either stamp
 * SystemClock.elapsedRealtime into a time field or add to a counter. getSessionInfo then formats
 * everything as comma-separated key=value pairs. Every time field stays 0 until it is stamped, and
 * since() turns each one into an offset from markBegin, so markBegin has to be stamped before the
 * offsets mean anything.
 */
package com.iflytek.yd.speech.msc.impl;

import android.os.SystemClock;

/**
 * The record of one cloud session: its token (the caller's request id), ids, the times of its
 * steps and its record and VAD counters. getSessionInfo is the text sent with the session's end.
 */
class MscSession {
    private final int token;
    private String sessionId;
    private String loginId;
    private String userId;
    private String initParam;
    private long beginTime;
    private long sessionBeginTime;
    private long stopTime;
    private long audioEndTime;
    private long firstResultTime;
    private long resultOverTime;
    private long recordOpenTime;
    private long recordReadyTime;
    private long recordCloseTime;
    private long uiFirstShowTime;
    private long uiLastShowTime;
    /**
     * Stays -1 until onRecordStop reports a value, and it is printed raw, not through since().
     */
    private int recordStop = -1;
    private int recordDataCount;
    private int audioWriteCount;
    private int vadAppendFrames;
    private int vadOutFrames;
    private boolean vadEnded;
    /**
     * The three VAD positions stay -1 until onVadPos sets all of them together.
     */
    private int vadBegin = -1;
    private int vadEnd = -1;
    private int vadEndOffset = -1;

    MscSession(int token) {
        this.token = token;
    }

    private static long now() {
        return SystemClock.elapsedRealtime();
    }

    int getToken() {
        return token;
    }

    String getSessionId() {
        return sessionId;
    }

    void setSessionId(String id) {
        sessionId = id;
    }

    String getLoginId() {
        return loginId;
    }

    void setLoginId(String id) {
        loginId = id;
    }

    void setUserId(String id) {
        userId = id;
    }

    void setInitParam(String param) {
        initParam = param;
    }

    void markBegin() {
        beginTime = now();
    }

    void markSessionBegin() {
        sessionBeginTime = now();
    }

    /**
     * True only after markSessionBegin, because sessionBeginTime stays 0 until then.
     */
    boolean hasBegun() {
        return sessionBeginTime != 0;
    }

    void markStop() {
        stopTime = now();
    }

    void markAudioEnd() {
        audioEndTime = now();
    }

    void markResult() {
        // Only the first call stamps, so later partial results leave the first-result time alone.
        if (firstResultTime == 0) {
            firstResultTime = now();
        }
    }

    void markResultOver() {
        // A final result with no partial result before it still gets a first-result time, taken
        // just before resultOverTime.
        markResult();
        resultOverTime = now();
    }

    void onAudioWrite() {
        audioWriteCount++;
    }

    void onRecordOpen() {
        recordOpenTime = now();
    }

    void onRecordReady() {
        recordReadyTime = now();
    }

    void onRecordClose() {
        recordCloseTime = now();
    }

    void onRecordData() {
        recordDataCount++;
    }

    void onRecordStop(int byUser) {
        recordStop = byUser;
    }

    void onVadAppend(int frames) {
        vadAppendFrames += frames;
    }

    void onVadOut(int frames) {
        vadOutFrames += frames;
    }

    void onVadEnd() {
        vadEnded = true;
    }

    void onVadPos(int begin, int end, int endOffset) {
        vadBegin = begin;
        vadEnd = end;
        vadEndOffset = endOffset;
    }

    void onUiFirstShow() {
        uiFirstShowTime = now();
    }

    void onUiLastShow() {
        uiLastShowTime = now();
    }

    /** Times are in ms from markBegin; -1 where the step did not happen. */
    String getSessionInfo() {
        return "token=" + token + ",sid=" + sessionId + ",loginid=" + loginId + ",uid=" + userId
                + ",init=" + initParam + ",sessbegin=" + since(sessionBeginTime) + ",stop=" + since(stopTime)
                + ",audioend=" + since(audioEndTime) + ",firstresult=" + since(firstResultTime)
                + ",resultover=" + since(resultOverTime) + ",recopen=" + since(recordOpenTime)
                + ",recready=" + since(recordReadyTime) + ",recclose=" + since(recordCloseTime)
                + ",recstop=" + recordStop + ",recdata=" + recordDataCount + ",audiowrite=" + audioWriteCount
                + ",vadappend=" + vadAppendFrames + ",vadout=" + vadOutFrames + ",vadend=" + vadEnded
                + ",vadpos=" + vadBegin + "/" + vadEnd + "/" + vadEndOffset
                + ",uifirst=" + since(uiFirstShowTime) + ",uilast=" + since(uiLastShowTime);
    }

    private long since(long time) {
        // A time of 0 means the step never happened and gives -1; otherwise the offset, so
        // beginTime 1000 and a stamp at 1450 give 450. If markBegin was never called, beginTime is
        // 0 and the raw elapsed time comes back.
        return time == 0 ? -1 : time - beginTime;
    }
}
