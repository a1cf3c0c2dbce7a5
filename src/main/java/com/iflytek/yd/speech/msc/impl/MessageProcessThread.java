/*
 * Runs one worker that takes Message items from a blocking queue in arrival order and hands each
 * to a handler chosen by its type. The handlers read and write the owning MscRecognizer's fields
 * (status, currentEngine, session, resultOver, errDetail) and report through its listener. Several
 * of them set status back to INITED when done, which lets the recognizer's guarded calls start new
 * work. A speech session arrives as SESSBEGIN, then AUDIOWRITE items, then AUDIOEND or ABORT.
 * abortType, set from the recognizer's threads, picks the reason text given to sessionEnd. When
 * the loop stops, the current engine's session is ended once more with an empty reason.
 */
package com.iflytek.yd.speech.msc.impl;

import com.iflytek.yd.speech.msc.interfaces.MscResultStatus;
import com.iflytek.yd.speech.msc.interfaces.MscUploadType;

import java.util.NoSuchElementException;
import java.util.concurrent.LinkedBlockingQueue;

class MessageProcessThread extends com.iflytek.yd.thread.BaseThread {
    /**
     * Handoff between the recognizer's synchronized callers and this thread. It is built without a
     * capacity bound.
     */
    LinkedBlockingQueue<Message> queue;
    final MscRecognizer recognizer;
    /**
     * 0 means a normal end, 1 a user abort and 2 an app abort. beginRecognize resets it to 0, and
     * abortRecognize sets it before queueing ABORT.
     */
    private int abortType;

    MessageProcessThread(MscRecognizer owner) {
        queue = new LinkedBlockingQueue<Message>();
        recognizer = owner;
    }

    public boolean enqueue(Message msg) {
        return queue.add(msg);
    }

    /**
     * Drains by repeated remove until isEmpty is true. Both the recognizer's callers and this
     * thread call it, so a remove can meet an empty queue after the isEmpty check. That
     * NoSuchElementException is logged and the loop checks again.
     */
    public void clearQueue() {
        do {
            if (queue.isEmpty()) {
                return;
            }
            try {
                queue.remove();
            } catch (NoSuchElementException e) {
                com.iflytek.yd.log.Logger.info("SPEECH_MscRecognizer", "", e);
            }
        } while (true);
    }

    @Override
    protected void threadProc()
    {
        setPriority(MAX_PRIORITY);
        // Loops until stopThread clears running. take blocks, so the loop only stops after the
        // current message has been handled, for example in handleUninit.
        while (running) {
            Message msg = null;
            try {
                msg = queue.take();
            } catch (InterruptedException e) {
                com.iflytek.yd.log.Logger.debug("SPEECH_MscRecognizer", "MessageProcessThread queueMessage.take() error", e);
                // continue goes back to the running check instead of dispatching a null message.
                continue;
            }
            if (null != msg)
                dispatch(msg);
        }
        // Runs once after the loop exits, ending whatever session currentEngine still has open.
        recognizer.currentEngine.sessionEnd("");
    }

    /**
     * The casts must match how MscRecognizer filled data1..data3. For example, AUDIOWRITE carries
     * a byte[] and a boxed Integer length. A type with no case here is dropped without effect.
     */
    void dispatch(Message msg) {
        switch (msg.type) {
            case AUDIOWRITE:
                handleAudioWrite((byte[]) msg.data1, (Integer) msg.data2);
                break;
            case SESSBEGIN:
                handleSessionBegin((String) msg.data1, (String) msg.data2);
                break;
            case AUDIOEND:
                handleAudioEnd();
                break;
            case ABORT:
                handleAbort();
                break;
            case UPLOADUSERDATA:
                handleUpload((String[]) msg.data1, (String) msg.data2, (Integer) msg.data3);
                break;
            case UPLOADCANTONESE:
                handleUploadContact((String) msg.data1);
                break;
            case INIT:
                handleInit();
                break;
            case UNINIT:
                handleUninit();
                break;
            case DOWNLOADDATA:
                handleDownload((String) msg.data1);
                break;
            case REINIT:
                handleReinit();
                break;
        }
    }

    /**
     * Acts only from UNINIT, so a second INIT queued by a repeated initialize is ignored. Status
     * becomes INITED before the engines start. Only recogEngine's result reaches onInitFinish;
     * evalEngine's return value is not checked.
     */
    void handleInit() {
        if (recognizer.getStatus() == AsrStatus.UNINIT) {
            recognizer.setStatus(AsrStatus.INITED);
            boolean initOk = recognizer.recogEngine.initialize(recognizer.initParam, recognizer.timeout);
            recognizer.evalEngine.initialize(recognizer.initParam, recognizer.timeout);
            if (recognizer.listener != null) {
                recognizer.listener.onInitFinish(initOk);
            }
        }
    }

    /**
     * Runs on this thread. stopThread clears running, so threadProc leaves its loop once this
     * returns. Clearing messageThread makes later public calls report 801008 until initialize
     * starts a new thread. The static engine callback is cleared too.
     */
    void handleUninit() {
        recognizer.messageThread.stopThread(0);
        recognizer.messageThread = null;
        recognizer.recogEngine.unInitialize();
        recognizer.evalEngine.unInitialize();
        MscAsrEngine.setCallback(null);
    }

    /**
     * Allowed only while INITED. Both engines are torn down and started again with the stored
     * initParam and timeout. Only recogEngine's result is reported, and status stays INITED.
     */
    private void handleReinit() {
        if (AsrStatus.INITED == recognizer.getStatus()) {
            recognizer.recogEngine.unInitialize();
            recognizer.evalEngine.unInitialize();
            boolean succ = recognizer.recogEngine.initialize(recognizer.initParam, recognizer.timeout);
            recognizer.evalEngine.initialize(recognizer.initParam, recognizer.timeout);
            com.iflytek.yd.log.Logger.error("SPEECH_MscRecognizer", "mMscAsrEngine return " + succ);
            if (recognizer.listener != null) {
                recognizer.listener.onInitFinish(succ);
            }
        } else {
            com.iflytek.yd.log.Logger.error("SPEECH_MscRecognizer", "onAsrReinit not INITED status");
        }
    }

    /**
     * Audio is skipped when the session was reset to INITED, while ABORT is pending, or once the
     * final result has arrived. Each write pushes the buffer and then polls once for a partial
     * result. On either failure, abortRecognize(1), called from this thread, takes the recognizer
     * lock, clears the queue and queues ABORT.
     */
    void handleAudioWrite(byte[] buffer, int count) {
        if (recognizer.status != AsrStatus.INITED && recognizer.status != AsrStatus.ABORT && !recognizer.resultOver) {
            recognizer.session.onAudioWrite();
            if (!recognizer.currentEngine.putAudioData(buffer, count)) {
                recognizer.errDetail = "onSendFailure";
                updateSessionIds();
                recognizer.listener.onError(recognizer.currentEngine.getErrorCode());
                recognizer.abortRecognize(1);
            } else if (!processResult()) {
                recognizer.errDetail = "PutData-error == mAsrEngine.hasResult()";
                if (recognizer.listener != null) {
                    updateSessionIds();
                    recognizer.listener.onError(recognizer.currentEngine.getErrorCode());
                }
                recognizer.abortRecognize(1);
            }
        }
    }

    /**
     * beginRecognize swaps a null slotText for "\0", so on success putText always runs. On
     * failure, status returns to INITED so a new begin is accepted.
     */
    void handleSessionBegin(String params, String slotText) {
        recognizer.session.markSessionBegin();
        if (!recognizer.currentEngine.sessionBegin(params, slotText, recognizer.sampleRate)) {
            recognizer.errDetail = "onAsrBegin-sessionBegin failure";
            if (recognizer.listener != null) {
                recognizer.listener.onError(recognizer.currentEngine.getErrorCode());
            }
            recognizer.setStatus(AsrStatus.INITED);
        } else {
            if (recognizer.listener != null) {
                recognizer.listener.onSessionBegin();
            }
            if (slotText != null) {
                recognizer.currentEngine.putText(slotText, null);
            }
        }
    }

    /**
     * After endPutData, polls the result every 40 ms until the final result arrives, running
     * clears, status turns ABORT, a poll fails, or 20000 ms pass. The time check comes after a
     * poll and before the sleep, so the last poll happens just past 20000 ms and then
     * onError(800004) fires. Afterwards it records the session info and traffic, ends the session
     * with the abortType reason, drops queued messages and sets INITED.
     */
    void handleAudioEnd() {
        updateSessionIds();
        recognizer.session.markAudioEnd();
        if (recognizer.currentEngine.endPutData()) {
            long start = System.currentTimeMillis();
            do {
                // The check runs again after each 40 ms sleep, so an abort or a final result from
                // processResult ends the wait within one poll.
                if (!recognizer.resultOver && running) {
                    if (recognizer.status == AsrStatus.ABORT) {
                        break;
                    }
                    if (!processResult()) {
                        recognizer.errDetail = "onAsrEnd-error==mAsrEngine.hasResult()";
                        if (recognizer.listener != null) {
                            updateSessionIds();
                            recognizer.listener.onError(recognizer.currentEngine.getErrorCode());
                        }
                        break;
                    }

                    if (System.currentTimeMillis() - start > 20000L) {
                        recognizer.errDetail = "onAsrEnd-GetResult timeout! 15s";
                        com.iflytek.yd.log.Logger.warn("SPEECH_MscRecognizer", recognizer.errDetail);
                        if (recognizer.listener != null) {
                            updateSessionIds();
                            recognizer.listener.onError(800004);
                        }
                        break;
                    }
                    sleepMs(40);
                    continue;
                }
                break;
            } while (true);
        } else {
            recognizer.errDetail = "onAsrEnd-mAsrEngine.endPutData()";
            if (recognizer.listener != null) {
                recognizer.listener.onError(recognizer.currentEngine.getErrorCode());
            }
        }
        recognizer.currentEngine.setSessionParams("sessinfo", recognizer.session.getSessionInfo());
        if (recognizer.listener != null) {
            recognizer.listener.setLastTrafficFlow(recognizer.currentEngine.getUpTrafficFlow(), recognizer.currentEngine.getDownTrafficFlow());
        }
        com.iflytek.yd.log.Logger.warn("SPEECH_MscRecognizer", "clear done");
        // Reason 1 or 2 was set by an abort that arrived while this end was in progress. 0 is the
        // normal end set by beginRecognize.
        if (abortType == 1) {
            recognizer.currentEngine.sessionEnd("user abort\0");
        } else if (abortType == 2) {
            recognizer.currentEngine.sessionEnd("app abort\0");
        } else {
            recognizer.currentEngine.sessionEnd("\0");
        }
        try {
            // Drops any AUDIOWRITE or other items queued behind AUDIOEND, so they cannot reach the
            // next session.
            clearQueue();
        } catch (Exception e) {
            com.iflytek.yd.log.Logger.warn("SPEECH_MscRecognizer", "clear Exception!");
        }
        com.iflytek.yd.log.Logger.warn("SPEECH_MscRecognizer", "clear done");
        recognizer.setStatus(AsrStatus.INITED);
    }

    /**
     * Clears the queue again, because items may have been added between abortRecognize's clear and
     * this handler. Session info is sent only if a session actually began. Reason 2 gives "app
     * abort"; 0 and 1 both give "user abort".
     */
    void handleAbort() {
        clearQueue();

        if (recognizer.session.hasBegun())
        {
            recognizer.currentEngine.setSessionParams("sessinfo", recognizer.session.getSessionInfo());
        }
        if (recognizer.listener != null) {
            recognizer.listener.setLastTrafficFlow(recognizer.currentEngine.getUpTrafficFlow(), recognizer.currentEngine.getDownTrafficFlow());
        }
        if (abortType == 2) {
            recognizer.currentEngine.sessionEnd("app abort\0");
        } else {
            recognizer.currentEngine.sessionEnd("user abort\0");
        }
        recognizer.setStatus(AsrStatus.INITED);
    }

    /**
     * Fills only ids that are still empty, so the first accepted value stays for the rest of the
     * session. Engine values are accepted only with length 2 to 64. For example, "a" or a
     * 65-character sid is ignored, while "ab12" is stored.
     */
    private void updateSessionIds() {
        String id;
        if (com.iflytek.yd.util.CommonUtil.isEmpty(recognizer.session.getSessionId())) {
            id = recognizer.currentEngine.getSessionParams("sid");
            if (id != null && id.length() <= 64 && id.length() > 1) {
                recognizer.session.setSessionId(id);
            }
        }
        if (com.iflytek.yd.util.CommonUtil.isEmpty(recognizer.session.getLoginId())) {
            id = recognizer.currentEngine.getSessionParams("loginid");
            if (id != null && id.length() <= 64 && id.length() > 1) {
                recognizer.session.setLoginId(id);
            }
        }
    }

    /**
     * Polls the engine once. hasResult sends a partial result (false). resultOver sends the final
     * result (true) and sets resultOver, which stops later audio writes and the end loop. Only
     * error returns false; any other status returns true without a callback.
     */
    private boolean processResult() {
        MscResultStatus re;
        boolean bRet = true;
        re = recognizer.currentEngine.getResultStatus();
        switch (re) {
            case hasResult:
                recognizer.session.markResult();
                if(recognizer.listener != null)
                    recognizer.listener.onResult(recognizer.currentEngine.getResult(), false);
                break;
            case error:
                bRet = false;
                break;
            case resultOver:
                updateSessionIds();
                recognizer.session.markResultOver();
                if (recognizer.listener != null)
                    recognizer.listener.onResult(recognizer.currentEngine.getResult(), true);
                recognizer.resultOver = true;
                break;
        }
        return bRet;
    }

    /**
     * Any uploadType other than the string of userword, null included, is sent as a contact list.
     * The listener gets the upload result on success or null on failure, with the engine's error
     * code in both cases.
     */
    void handleUpload(String[] uploadData, String uploadType, int reqId)
    {
        MscUploadType type = MscUploadType.contact;
        if (MscUploadType.userword.toString().equals(uploadType))
            type = MscUploadType.userword;

        String uploadStr = recognizer.buildUploadString(uploadData, type);
        if (recognizer.recogEngine.uploadUserData(uploadStr, type, reqId))
        {
            recognizer.listener.onUploadResult(recognizer.recogEngine.getUploadResult(), uploadType, recognizer.recogEngine.getErrorCode(), reqId);
        }
        else
        {
            recognizer.listener.onUploadResult(null, uploadType, recognizer.recogEngine.getErrorCode(), reqId);
        }
        recognizer.setStatus(AsrStatus.INITED);
    }

    /**
     * Uses the same type mapping as handleUpload. Success reports code 0, and both outcomes report
     * request id 1.
     */
    void handleUploadContact(String uploadType)
    {
        MscUploadType type = MscUploadType.contact;
        if (MscUploadType.userword.toString().equals(uploadType))
            type = MscUploadType.userword;
        if (recognizer.recogEngine.uploadCantonese(type))
        {
            recognizer.listener.onUploadResult(recognizer.recogEngine.getUploadResult(), uploadType, 0, 1);
        }
        else
        {
            recognizer.listener.onUploadResult(null, uploadType, recognizer.recogEngine.getErrorCode(), 1);
        }
        recognizer.setStatus(AsrStatus.INITED);
    }

    /**
     * A null download from the engine is reported with the engine's error code; bytes are reported
     * with code 0.
     */
    void handleDownload(String resourceName)
    {
        byte[] data = recognizer.recogEngine.download(resourceName);
        if (null == data)
        {
            recognizer.listener.onDownloadResult(null, recognizer.recogEngine.getErrorCode());
        }
        else
        {
            recognizer.listener.onDownloadResult(data, 0);
        }
        recognizer.setStatus(AsrStatus.INITED);
    }


    /**
     * Called from the recognizer's threads; the ABORT or AUDIOEND handler reads it later on this
     * thread.
     */
    public void setAbortReason(int reason)
    {
        abortType = reason;
    }
}
