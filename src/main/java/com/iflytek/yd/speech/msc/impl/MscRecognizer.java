/*
 * Holds the state that the public calls and the worker thread share: status, the current engine,
 * the session record, flags and the last error text. Guarded calls check status, set the next
 * status at once and then queue a Message. A second call therefore sees the recognizer as busy
 * before the worker has reached the first. The worker later returns status to INITED. The
 * constructor gives both engines the same config and settings and registers this object as the
 * static engine callback. Record, VAD and UI notices go straight to the current session record.
 */
package com.iflytek.yd.speech.msc.impl;

import android.content.Context;

import com.iflytek.yd.speech.msc.interfaces.IMscCallback;
import com.iflytek.yd.speech.msc.interfaces.IMscEngine;
import com.iflytek.yd.speech.msc.interfaces.IMscListener;
import com.iflytek.yd.speech.msc.interfaces.IMscRecognizer;
import com.iflytek.yd.speech.msc.interfaces.MscConfig;
import com.iflytek.yd.speech.msc.interfaces.MscType;
import com.iflytek.yd.speech.msc.interfaces.MscUploadType;

/**
 * Front end for speech sessions: public calls run under this object's lock and post Message work
 * items to one MessageProcessThread, which calls the engines in arrival order. Upload and search
 * run on their own threads instead.
 */
public class MscRecognizer implements IMscCallback, IMscRecognizer
{
    /**
     * May be null; most paths check it before calling.
     */
    IMscListener listener = null;
    /**
     * Passed with initParam to each engine initialize, both at INIT and at REINIT.
     */
    int timeout = 10000;
    /**
     * Created by the first initialize and set to null by handleUninit on the worker itself.
     */
    MessageProcessThread messageThread = null;
    /**
     * Public calls go through the synchronized getStatus and setStatus. The worker's audio write
     * and audio end handlers read this field directly.
     */
    AsrStatus status = AsrStatus.UNINIT;
    /**
     * Set by the worker when the final result arrives; reset by each accepted beginRecognize.
     */
    boolean resultOver = false;
    MscAsrEngine recogEngine = null;
    MscEvalEngine evalEngine = null;
    /**
     * Chosen per session by beginRecognize: evaluate mode uses evalEngine, every other mode uses
     * recogEngine.
     */
    IMscEngine currentEngine = null;
    String initParam = null;

    private com.iflytek.yd.settings.AppSettings settings = null;

    /**
     * Text of the last failure, cleared at each accepted begin.
     */
    String errDetail = null;
    /**
     * Passed to sessionBegin and to search; updated by each accepted begin.
     */
    int sampleRate = 16000;
    /**
     * Replaced by each accepted begin, so the notify methods and id getters always refer to the
     * latest session.
     */
    MscSession session = new MscSession(0);

    /**
     * Set under the lock by searchText; cleared by SearchRunnable on its own thread.
     */
    boolean searching = false;

    /**
     * currentEngine starts as recogEngine, so getErrCode and the MSP parameter calls work before
     * any session.
     */
    public MscRecognizer(Context context, IMscListener asrListener, MscConfig config, com.iflytek.yd.settings.AppSettings profile)
    {
        recogEngine = new MscAsrEngine(context);
        evalEngine = new MscEvalEngine(context);
        currentEngine = recogEngine;
        listener = asrListener;
        MscAsrEngine.setCallback(this);
        recogEngine.setConfig(config);
        evalEngine.setConfig(config);
        recogEngine.setSettings(profile);
        evalEngine.setSettings(profile);
        settings = profile;
    }

    @Override
    public String getErrDetail()
    {
        return errDetail;
    }

    @Override
    public String getSessionId()
    {
        return session != null ? session.getSessionId() : null;
    }

    @Override
    public String getLoginId()
    {
        return session != null ? session.getLoginId() : null;
    }

    @Override
    public int getSessionToken()
    {
        // Gives -1 only when session is null.
        return session != null ? session.getToken() : -1;
    }

    /**
     * Stores the parameters before queueing INIT so that handleInit reads them. The thread starts
     * only once; repeated calls queue another INIT, which handleInit ignores unless status is
     * UNINIT.
     */
    @Override
    public synchronized void initialize(String config, int asrTimeout)
    {
        initParam = config;
        timeout = asrTimeout;
        if (messageThread == null)
        {
            messageThread = new MessageProcessThread( this);
            messageThread.start();
            messageThread.setName("MessageProcessThread");
        }
        Message msg = new Message(this);
        msg.type = MessageType.INIT;
        messageThread.enqueue(msg);
    }

    /**
     * abortRecognize(1) queues ABORT ahead of UNINIT when a session is active. Setting UNINIT at
     * once makes every guarded call refuse new work from here on.
     */
    @Override
    public synchronized void uninitialize()
    {
        if (messageThread != null && AsrStatus.UNINIT != getStatus())
        {
            abortRecognize(1);
            setStatus(AsrStatus.UNINIT);
            Message msg = new Message(this);
            msg.type = MessageType.UNINIT;
            messageThread.enqueue(msg);
        }
    }


    @Override
    public synchronized void reinitialize()
    {
        if (messageThread == null)
        {
            com.iflytek.yd.log.Logger.info("SPEECH_MscRecognizer", "reinitialize mMessageProcess null.");
        }
        else
        {
            Message msg = new Message(this);
            msg.type = MessageType.REINIT;
            messageThread.enqueue(msg);
        }
    }

    @Override
    public synchronized void beginRecognize(String params, String slotText, int sampleRate, int reqId, MscType mode)
    {
        // A refused begin leaves the running session's record as it is.
        if (getStatus()!= AsrStatus.INITED)
        {
            errDetail = "beginRecognize-mStatus="+ status;
            com.iflytek.yd.log.Logger.info("SPEECH_MscRecognizer", errDetail);
            if (listener != null) listener.onError(801007);
            return;
        }
        session = new MscSession(reqId);
        session.markBegin();
        if (settings != null) {
            session.setUserId(settings.getUserId());
        }
        session.setInitParam(initParam);
        // Gives handleSessionBegin non-null slot text, which it then always passes to putText.
        if (slotText == null) slotText = "\0";
        if (messageThread == null)
        {
            errDetail = "beginRecognize-mMessageProcess=null";
            com.iflytek.yd.log.Logger.info("SPEECH_MscRecognizer", errDetail);
            if (listener != null) listener.onError(801008);
            return;
        }
        if (mode == MscType.evaluate ){
            currentEngine = evalEngine;
        }else{
            currentEngine = recogEngine;
        }
        com.iflytek.yd.log.Logger.info("SPEECH_MscRecognizer", "beginRecognize type="+ currentEngine);
        this.sampleRate = sampleRate;
        resultOver = false;
        errDetail = null;
        // Set before enqueueing, so a second beginRecognize on any thread is refused with 801007
        // even before the worker starts the session.
        setStatus(AsrStatus.SESSBEGIN);
        Message msg = new Message(this);
        msg.type = MessageType.SESSBEGIN;
        msg.data1 = params;
        msg.data2 = slotText;
        if (!messageThread.enqueue(msg))
        {
            errDetail = "beginRecognize-AddMessage failure";
            com.iflytek.yd.log.Logger.info("SPEECH_MscRecognizer", errDetail);
            if (listener != null) listener.onError(801006);
            setStatus(AsrStatus.INITED);
        }
        // Resets the reason left by an earlier abort, so a normal handleAudioEnd passes the plain
        // "\0" reason.
        messageThread.setAbortReason(0);
    }


    @Override
    public synchronized void stopRecognize()
    {
        // Marks the stop in the session record whatever the status is. Only a running session
        // (SESSBEGIN) queues AUDIOEND; in any other state the call does nothing more.
        session.markStop();
        com.iflytek.yd.log.Logger.info("SPEECH_MscRecognizer", "stopRecognize-mStatus="+ status);
        if (getStatus() == AsrStatus.SESSBEGIN)
        {
            if (messageThread == null)
            {
                errDetail = "stopRecognize-mMessageProcess=null";
                com.iflytek.yd.log.Logger.info("SPEECH_MscRecognizer", errDetail);
                if (listener != null) listener.onError(801008);
                return;
            }
            // AUDIOEND status makes putRecordData drop further audio and makes another
            // stopRecognize a no-op.
            setStatus(AsrStatus.AUDIOEND);
            Message msg = new Message(this);
            msg.type = MessageType.AUDIOEND;
            if (!messageThread.enqueue(msg))
            {
                errDetail = "stopRecognize-AddMessage failure";
                com.iflytek.yd.log.Logger.info("SPEECH_MscRecognizer", errDetail);
                if (listener != null) listener.onError(801006);
                setStatus(AsrStatus.INITED);
            }
        }
    }


    @Override
    public synchronized void abortRecognize(int reason)
    {
        // Does nothing when idle or when an abort is already pending. In any other status,
        // including UPLOADCONTACT or DOWNLOADDATA, queued items are dropped, so a pending upload
        // or download message is lost.
        if (getStatus() == AsrStatus.INITED || getStatus() == AsrStatus.ABORT) return;
        if (messageThread == null)
        {
            errDetail = "abortRecognize-mMessageProcess=null";
            com.iflytek.yd.log.Logger.info("SPEECH_MscRecognizer", errDetail);
            if (listener != null) listener.onError(801008);
            return;
        }

        // Clearing first drops pending audio and AUDIOEND, so ABORT runs next. The reason is
        // stored before ABORT is queued, so handleAbort reads it.
        messageThread.clearQueue();
        messageThread.setAbortReason(reason);
        setStatus(AsrStatus.ABORT);
        Message msg = new Message(this);
        msg.type = MessageType.ABORT;
        if (!messageThread.enqueue(msg))
        {
            errDetail = "abortRecognize-AddMessage failure";
            com.iflytek.yd.log.Logger.info("SPEECH_MscRecognizer", errDetail);
            if (listener != null) listener.onError(801006);
            setStatus(AsrStatus.INITED);
        }
    }

    @Override
    public synchronized boolean uploadData(String[] uploadData, String uploadType, int reqId)
    {
        // Not gated by status: each call starts its own thread and returns true, and the outcome
        // reaches the listener through UploadRunnable.
        Thread thread = new Thread(new UploadRunnable(this, uploadType, uploadData, reqId));
        thread.setName("uploadThread");
        thread.start();
        return true;
    }

    @Override
    public synchronized boolean uploadCantoneseData(String uploadType)
    {
        // Refusals report 800005 with request id 1, matching what handleUploadContact reports.
        if (getStatus() != AsrStatus.INITED)
        {
            errDetail = "uploadContact-mStatus="+ status;
            com.iflytek.yd.log.Logger.info("SPEECH_MscRecognizer", errDetail);
            if (listener != null) listener.onUploadResult(null, uploadType, 800005, 1);
            return false;
        }

        if (messageThread == null)
        {
            errDetail = "uploadContact-mMessageProcess=null";
            com.iflytek.yd.log.Logger.info("SPEECH_MscRecognizer", errDetail);
            if (listener != null) listener.onUploadResult(null, uploadType, 800005, 1);
            return false;
        }

        Message msg = new Message(this);
        msg.type = MessageType.UPLOADCANTONESE;
        msg.data1 = uploadType;
        messageThread.enqueue(msg);
        // Set after enqueueing, but the worker's setStatus(INITED) needs this lock, which is held
        // until return, so the order holds.
        setStatus(AsrStatus.UPLOADCONTACT);
        return true;
    }

    @Override
    public synchronized void searchText(String keywords, String localSettings)
    {
        // Allows only one search at a time; a second call is answered with 801007 until
        // SearchRunnable clears the flag.
        if (searching) {
            errDetail = "mspSearch-is running .";
            com.iflytek.yd.log.Logger.info("SPEECH_MscRecognizer", errDetail);
            if (listener != null) listener.onSearchResult(null, 801007);
            return;
        }
        searching = true;
        Thread thread = new Thread(new SearchRunnable(this, keywords, localSettings));
        thread.setName("MSC_SearchThread");
        thread.start();
    }

    @Override
    public synchronized void downloadData(String resourceName)
    {
        if (getStatus() != AsrStatus.INITED)
        {
            errDetail = "mspSearch-mStatus=" + status;
            com.iflytek.yd.log.Logger.info("SPEECH_MscRecognizer", errDetail);
            if (listener != null) listener.onDownloadResult(null, 801007);
            return;
        }

        if (messageThread == null)
        {
            errDetail = "mspSearch-mMessageProcess=null";
            com.iflytek.yd.log.Logger.info("SPEECH_MscRecognizer", errDetail);
            if (listener != null) listener.onDownloadResult(null, 801008);
            return;
        }

        Message msg = new Message(this);
        msg.type = MessageType.DOWNLOADDATA;
        msg.data1 = resourceName;
        messageThread.enqueue(msg);
        // Same ordering as uploadCantoneseData: the worker cannot set INITED before this locked
        // method returns.
        setStatus(AsrStatus.DOWNLOADDATA);
    }

    @Override
    public synchronized void putRecordData(byte[] buf, int length) {
        // Audio is queued only during a running session; after stop or abort it is dropped here.
        if (getStatus() == AsrStatus.SESSBEGIN)
        {
            if (messageThread != null)
            {
                Message msg = new Message(this);
                msg.type = MessageType.AUDIOWRITE;
                // The array is queued by reference and written later on the worker, so the caller
                // must not refill it before then.
                msg.data1 = buf;
                msg.data2 = length;
                messageThread.enqueue(msg);
            }
        }
    }

    /**
     * These three delegate to currentEngine, which is the engine of the most recent session.
     */
    @Override
    public int getErrCode() {
        return currentEngine.getErrorCode();
    }

    @Override
    public String getMspParams(String key)
    {
        return currentEngine.getSessionParams(key);
    }

    @Override
    public int setMspParams(String key, String value)
    {
        return currentEngine.setMspParams(key, value);
    }

    /**
     * Uses the same monitor as the public methods. Locks are reentrant, so calls from inside them
     * do not block.
     */
    final synchronized AsrStatus getStatus()
    {
        return status;
    }
    final synchronized void setStatus(AsrStatus stat)
    {
        status = stat;
    }

    @Override
    public boolean isIdle()
    {
        return getStatus() == AsrStatus.INITED;
    }

    /**
     * Busy during a session up to its final handling, or while a search runs.
     */
    @Override
    public boolean isRuning()
    {
        return getStatus() == AsrStatus.SESSBEGIN || getStatus() == AsrStatus.AUDIOEND || searching;
    }

    @Override
    public void notifyVadAppend(int frameCount)
    {
        session.onVadAppend(frameCount);
    }

    @Override
    public void notifyVadEnd()
    {
        session.onVadEnd();
    }

    @Override
    public void notifyVadOut(int frameCount)
    {
        session.onVadOut(frameCount);
    }

    @Override
    public void notifyRecordOpen()
    {
        session.onRecordOpen();
    }

    @Override
    public void notifyRecordReady()
    {
        session.onRecordReady();
    }

    @Override
    public void notifyRecordClose()
    {
        session.onRecordClose();
    }

    @Override
    public void notifyRecordData()
    {
        session.onRecordData();
    }

    @Override
    public void notifyRecordStop(int frameCount)
    {
        session.onRecordStop(frameCount);
    }

    @Override
    public void notifyUiFirstShow()
    {
        session.onUiFirstShow();
    }

    @Override
    public void notifyUiLastShow()
    {
        session.onUiLastShow();
    }

    @Override
    public void notifyVadPos(int begin, int end, int endOffset)
    {
        session.onVadPos(begin, end, endOffset);
    }

    /**
     * A null array becomes one empty entry. For contact, each entry is followed by '\n':
     * {"Ann","Bob"} gives "Ann\nBob\n", and null gives "\n". For userword, {"a","b"} gives
     * {"userword":[{"name": "MyHotWords","words":["a","b"]}]}. Any other type gives "".
     */
    final String buildUploadString(String[] uploadData, MscUploadType uploadType)
    {
        StringBuilder sb = new StringBuilder();
        String[] tmpData;
        int j, i;
        if (null != uploadData)
            tmpData = uploadData;
        else
            tmpData = new String[] { "" };
        if (uploadType == MscUploadType.contact) {
            for (String dt : tmpData) {
                sb.append(dt);
                sb.append('\n');
            }
        } else if (uploadType == MscUploadType.userword) {
            sb.append("{\"userword\":[{\"name\": \"MyHotWords\",\"words\":[");
            for (j = 0, i = tmpData.length; j < i; j++) {
                // Quoted as a JSON string, so a quote or backslash in a word stays inside it.
                sb.append(org.json.JSONObject.quote(tmpData[j]));
                if (j < i - 1)
                    sb.append(',');
            }
            sb.append("]}]}");
        }

        return sb.toString();
    }

    @Override
    public void onNetStatus(int netStatus, int errCode, int period, String netType)
    {
        // Only the status and network type reach the listener.
        if (listener != null) listener.onNetStatusChange(netStatus, netType);
    }
}
