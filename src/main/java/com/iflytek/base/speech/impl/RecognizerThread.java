/*
 * Serializes start, stop and abort requests on one thread. Callers enqueue Message objects with
 * what 1, 2 or 3, and threadProc takes them one at a time, so session setup and teardown never
 * overlap. The handlers read and write the owning SpeechRecognizer's package-private state
 * (status, engineType, currentListener, sessionToken, error fields, recorder) and drive its
 * engines. A normal session runs a start, then two stops (one from the caller or VAD, one from
 * VadThread's end marker), then an internal abort that reports the outcome and returns to Idle.
 */
package com.iflytek.base.speech.impl;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.iflytek.base.recorder.PcmRecorder;
import com.iflytek.base.speech.interfaces.IRecognizerListener;
import com.iflytek.base.speech.interfaces.RecognizerIntent;
import com.iflytek.yd.log.DebugLog;
import com.iflytek.yd.log.Logging;
import com.iflytek.yd.speech.vad.VadFileLog;
import com.iflytek.yd.system.NetworkChecker;
import com.iflytek.yd.thread.BaseThread;

import java.util.concurrent.LinkedBlockingQueue;

class RecognizerThread extends BaseThread
{
    /**
     * Unbounded, so enqueue never blocks and any thread can post to it.
     */
    private LinkedBlockingQueue<Message> messageQueue = new LinkedBlockingQueue<Message>();
    private String mscType;
    private String webAction;
    /**
     * The current session's rate: the caller's value for a transmitted stream, otherwise the
     * recorder's own rate.
     */
    private int sampleRate = 0;
    final SpeechRecognizer recognizer;

    RecognizerThread(SpeechRecognizer recognizer)
    {
        this.recognizer = recognizer;
    }

    void enqueue(Message msg)
    {
        this.messageQueue.add(msg);
    }

    @Override
    protected void threadProc()
    {
        // An interrupt is logged and the loop keeps going, so only clearing running stops the
        // thread.
        while (this.running)
        {
            try
            {
                Message message = this.messageQueue.take();
                dispatchMessage(message);
            }
            catch (InterruptedException e)
            {
                Logging.error("SPEECH_SpeechRecognizer", "RecognizerThread InterruptedException");
            }
        }
    }

    private void dispatchMessage(Message msg)
    {
        switch (msg.what)
        {
        // Code 1 comes from startRecognize, 2 from stopRecognize or sendStopMessage, and 3 from
        // abortRecognize or abortSelf.
        case 1:
            handleStartRecognize(msg);
            break;
        case 2:
            handleStopRecognize(msg);
            break;
        case 3:
            handleAbortRecognize(msg);
            break;
        default:
            DebugLog.warn("SPEECH_SpeechRecognizer", "processMessage error " + msg.what);
        }
    }

    /**
     * Checks the request and picks the engines from engine_type, network state and whether the
     * local engine is available. It then resets session state, opens the recorder unless audio is
     * transmitted by the caller, starts each selected engine and moves status from BeginRecord to
     * Recording. Every early return before setStatus(BeginRecord) leaves status as it was and only
     * reports an error to the new listener.
     */
    private void handleStartRecognize(Message msg)
    {
        DebugLog.markTime();
        StartParams startParams = (StartParams) msg.obj;
        Intent intent = startParams.intent;
        IRecognizerListener listener = startParams.listener;

        // sendImmediateError does nothing for a null listener, so a null intent with no listener
        // is silently dropped.
        if (intent == null)
        {
            recognizer.sendImmediateError(listener, 800018);
            return;
        }
        String webScene = intent.getStringExtra("web_scene");
        if (webScene == null)
        {
            webScene = "sms";
        }
        String webaction = intent.getStringExtra("web_action");

        // 17 is both the default and the value ENGINE_MIX is rewritten to, so mix requests take
        // the default path.
        int engineType = intent.getIntExtra("engine_type", 17);
        if (engineType == RecognizerIntent.ENGINE_MIX)
        {
            engineType = 17;
        }
        int mixThreshold = intent.getIntExtra("mixed_threshold", 0);
        // Read by needWaitMscResult: a local result whose confidence is below mixThreshold waits
        // up to mixWait ms (default 1500) for the online result.
        int mixWait = intent.getIntExtra("mixed_wait_time", 1500);

        String localScene = intent.getStringExtra("local_scene");

        // Reset on every start, and only engine type 17 may turn it back on.
        recognizer.needLocalOptionResult = false;
        if (engineType == 17)
        {
            recognizer.needLocalOptionResult = intent.getBooleanExtra("ext_need_option_local_result", false);
        }

        // A start while a session runs is rejected for the new listener. The running session is
        // aborted through the public path, which clears its listener, and the new request is not
        // retried.
        if (recognizer.status != RecoStatus.Idle)
        {
            if (listener != null)
            {
                recognizer.sendImmediateError(listener, 800009);
            }
            DebugLog.warn("SPEECH_SpeechRecognizer", "onStartReco but old is runing. mCurrentListener=" + String.valueOf(recognizer.currentListener));
            recognizer.abortRecognize(recognizer.currentListener);
            return;
        }

        int vadBegin = intent.getIntExtra("vad_front_time", 5000);
        int vadEnd = intent.getIntExtra("vad_end_time", 1200);

        // 检测是否联网
        NetworkChecker networkChecker = new NetworkChecker(recognizer.context);
        boolean isConnected = networkChecker.isNetworkAvailable();

        // Reset before the engine checks, so the offline fallback below keeps its 800008.
        recognizer.aitalkError = 0;
        recognizer.mscError = 0;

        // Selection works by bit tests. Wake wins over all others, local-only needs the local
        // engine, local plus web degrades to one of them, and web-only needs a network.
        if (recognizer.isIvwEngine(engineType))
        {
            engineType = RecognizerIntent.ENGINE_WAKE;
        }
        else if ((recognizer.isAitalkEngine(engineType)) && (!recognizer.isMscEngine(engineType)))
        {
            if (!recognizer.aitalkEngine.isAvailable())
            {
                recognizer.sendImmediateError(listener, 800014);
                return;
            }
        }
        else if ((recognizer.isAitalkEngine(engineType)) && (recognizer.isMscEngine(engineType)))
        {
            // Offline, a mix falls back to local only with mscError preset. Because
            // finishRecognize prefers mscError, the caller sees 800008 if the local engine yields
            // no result.
            if (!isConnected)
            {
                if (!recognizer.aitalkEngine.isAvailable())
                {
                    recognizer.sendImmediateError(listener, 800008);
                    return;
                }
                engineType = RecognizerIntent.ENGINE_LOCAL;
                recognizer.mscError = 800008;
                DebugLog.info("SPEECH_SpeechRecognizer", "onStartReco ERROR_NETWORK set engineType to LOCAL");
            }
            else
            {
                if (!recognizer.aitalkEngine.isAvailable())
                {
                    engineType = RecognizerIntent.ENGINE_WEB;
                    Logging.debug("SPEECH_SpeechRecognizer", "onStartReco no localEngine setto ENGINE_WEB");
                }
            }
        }
        else if ((!recognizer.isAitalkEngine(engineType)) && (recognizer.isMscEngine(engineType)))
        {
            if (!isConnected)
            {
                recognizer.sendImmediateError(listener, 800008);
                return;
            }
        }
        else
        {
            Logging.info("SPEECH_SpeechRecognizer", "onStartReco only start record.");
        }

        // getDefaultEngineType returns 0, and VadThread.processAudio sends MSC raw audio instead
        // of VAD features when config.getEngineType() is 0.
        recognizer.config.setEngineType(recognizer.getDefaultEngineType());

        recognizer.resultParser.setSessionId(null);
        recognizer.resultParser.setEngineName(null);
        recognizer.engineType = engineType;
        recognizer.currentListener = listener;
        // A new token for each session. finishRecognize calls the listener only when its token
        // equals this one, and MSC's session id is attached only when MSC reports the same token.
        recognizer.sessionToken += 1;
        recognizer.mixThreshold = mixThreshold;
        recognizer.mixWaitTime = mixWait;

        // The previous session's results, queued audio and VAD state are dropped before any new
        // audio can arrive.
        recognizer.clearResults();
        recognizer.vadThread.reset();

        int recTimeout = 30000;

        recognizer.vadCheck.setEndPointParam(vadEnd);
        recognizer.vadCheck.setBeginPointParam(vadBegin);
        recognizer.vadCheck.setSpeechTimeout(recTimeout);
        recognizer.vadCheck.setEarlyStartEnable();

        recognizer.aitalkEngine.setParam("input_type", "0");

        DebugLog.info("SPEECH_SpeechRecognizer", "onStartReco begin engine=" + recognizer.engineType + " RecordTimeout="
                + recTimeout + " vadEnd=" + vadEnd + " vadBegin=" + vadBegin + " timeToken=" + recognizer.sessionToken);

        // Cannot fail here: status was checked as Idle above, and only this thread calls
        // setStatus.
        recognizer.setStatus(RecoStatus.BeginRecord);

        boolean bTransmitRecordStream = intent.getBooleanExtra("ext_transmit_audio_record_stream", false);
        // In transmit mode no recorder is opened, and sampleRate comes from the intent, default
        // 16000.
        if (bTransmitRecordStream)
        {
            sampleRate = intent.getIntExtra("ext_recorder_samplerate", 16000);
        }
        else
        {
            // Any earlier recorder is released before a new one is built at the configured rate,
            // with sInstance as its data listener.
            if (recognizer.recorder != null)
            {
                recognizer.recorder.release();
            }
            try
            {
                int samplerate = recognizer.config.getSampleRate();
                recognizer.recorder = new PcmRecorder(recognizer.context, samplerate);
                recognizer.recorder.setRecordListener(SpeechRecognizer.sInstance);
            }
            catch (Exception e)
            {
                Logging.info("SPEECH_SpeechRecognizer", "onStartReco error", e);
                recognizer.recorder = null;
            }

            // setStatus allows BeginRecord to go back to Idle, so a recorder failure leaves the
            // recognizer ready for the next start.
            if (recognizer.recorder == null)
            {
                recognizer.setStatus(RecoStatus.Idle);
                recognizer.sendImmediateError(listener, PcmRecorder.ERROR_RECORD);
                return;
            }

            sampleRate = recognizer.recorder.getSampleRate();
            DebugLog.info("SPEECH_SpeechRecognizer", "onStartReco create PcmRecorder ok, samplerate is " + sampleRate);
            recognizer.recorder.startRecording();
            DebugLog.info("SPEECH_SpeechRecognizer", "onStartReco startRecording OK ");

        }

        // MSC starts with web_scene as its type and web_grammar as its grammar, falling back to
        // the scene when the grammar is null or empty. The session token goes with it.
        if (recognizer.isMscEngine(engineType))
        {
            mscType = webScene;
            webAction = webaction;
            recognizer.resultParser.setEngineName(mscType);
            String engineGrammar = intent.getStringExtra("web_grammar");
            if ((engineGrammar == null) || (engineGrammar.length() == 0))
                engineGrammar = mscType;
            DebugLog.info("SPEECH_SpeechRecognizer", "onStartReco msc_type=" + mscType + " msc_grammar=" + engineGrammar
                    + " action=" + webAction);
            recognizer.config.setWebAction(webAction);
            recognizer.config.setIntentParams(intent);

            recognizer.mscRecognizer.beginRecognize(mscType, engineGrammar, sampleRate, recognizer.sessionToken,
                    recognizer.config.getSceneParams(mscType));
            recognizer.mscRecognizer.notifyRecordOpen();
        }

        recognizer.resultParser.setSessionId(localScene);
        if (recognizer.isAitalkEngine(recognizer.engineType))
        {
            Bundle bundle = new Bundle();
            bundle.putString("focus", localScene);
            bundle.putString("caller", intent.getStringExtra("caller_pkg"));
            recognizer.aitalkEngine.start(recognizer.aitalkRecoListener, bundle);
        }

        if (recognizer.isIvwEngine(recognizer.engineType))
        {
            String ivwscene = intent.getStringExtra("wake_scene");
            // The session's rate: the caller's in external stream mode, else the recorder's.
            DebugLog.info("SPEECH_SpeechRecognizer", "onStartReco IvwScene=" + ivwscene + " sample=" + sampleRate);
            Bundle bundle = new Bundle();
            bundle.putString("focus", ivwscene);
            bundle.putInt("sample_rate", sampleRate);
            recognizer.ivwEngine.start(recognizer.ivwListener, bundle);
        }

        // A recorder that did not start is turned into an abort. Status steps to Recording first
        // so the abort can walk through EndRecord and WaitResult to Idle, and both error fields
        // carry the recorder code.
        if ((!bTransmitRecordStream) && (!recognizer.recorder.isRecording()))
        {
            recognizer.setStatus(RecoStatus.Recording);
            DebugLog.info("SPEECH_SpeechRecognizer", "onStartReco startRecording faild");
            recognizer.aitalkError = PcmRecorder.ERROR_RECORD;
            recognizer.mscError = PcmRecorder.ERROR_RECORD;
            recognizer.abortSelf(0);
        }
        else
        {
            DebugLog.info("SPEECH_SpeechRecognizer", "onStartReco startRecording ok");

            // Opened for both recorded and transmitted audio; handleAbortRecognize closes it.
            VadFileLog.open(sampleRate);

            DebugLog.info("SPEECH_SpeechRecognizer", "onStartReco waitPlayEnd---1---");
            // Message 18 makes the looper thread call notifyBeginOfSpeech.
            recognizer.callbackHandler.sendMessage(recognizer.callbackHandler.obtainMessage(18));

            // Only from here on does onRecordData queue audio to VadThread. Chunks that arrive
            // during BeginRecord are dropped.
            recognizer.setStatus(RecoStatus.Recording);
            recognizer.mscRecognizer.notifyRecordReady();
        }

        DebugLog.info("SPEECH_SpeechRecognizer", "onStartReco end");
    }

    /**
     * Runs twice for a normal stop. The first call, in Recording, moves to EndRecord, closes MSC's
     * record input, stops reading recorder data and queues VadThread's end marker. When VadThread
     * drains that marker it sends the second stop. That call, in EndRecord, stops each active
     * engine, signals end of speech through message 17, stops the recorder and moves to
     * WaitResult.
     */
    private void handleStopRecognize(Message msg)
    {
        IRecognizerListener listener = (IRecognizerListener) msg.obj;
        // When a listener is current, the stop must name that same listener, and a null or
        // different one is ignored. When no listener is current, any stop goes through.
        if ((recognizer.currentListener != null) && ((listener == null) || (recognizer.currentListener != listener)))
        {
            DebugLog.warn("SPEECH_SpeechRecognizer",
                    "onStopReco error listner:" + listener + " != Current:" + String.valueOf(recognizer.currentListener));
            return;
        }
        // A late or duplicate stop after recording has ended does nothing.
        if ((recognizer.status == RecoStatus.Idle) || (recognizer.status == RecoStatus.WaitResult))
        {
            DebugLog.warn("SPEECH_SpeechRecognizer", "onStopReco  but is not runing.");
            return;
        }
        DebugLog.info("SPEECH_SpeechRecognizer", "onStopReco begin status=" + String.valueOf(recognizer.status));

        // Succeeds only from Recording, which selects the first stage; any other status runs the
        // second stage.
        if (recognizer.setStatus(RecoStatus.EndRecord))
        {
            recognizer.mscRecognizer.notifyRecordClose();
            if (recognizer.recorder != null)
                recognizer.recorder.stopReadingData();
            recognizer.vadThread.queueEnd();
        }
        else
        {
            if (recognizer.isAitalkEngine(recognizer.engineType))
                recognizer.aitalkEngine.stop();
            if (recognizer.isMscEngine(recognizer.engineType))
            {
                // stopRequested is true when the caller used stopRecognize since the last
                // startRecognize. It is false for stops raised by VAD or the recording time limit.
                if (recognizer.stopRequested)
                {
                    recognizer.mscRecognizer.notifyRecordStop(1);
                }
                else
                {
                    recognizer.mscRecognizer.notifyRecordStop(0);
                }
                recognizer.mscRecognizer.stopRecognize();
            }
            if (recognizer.isIvwEngine(recognizer.engineType)) {
                recognizer.ivwEngine.stop();
            }
            recognizer.callbackHandler.sendMessage(recognizer.callbackHandler.obtainMessage(17));
            if (recognizer.recorder != null)
            {
                recognizer.recorder.stopRecording();
                DebugLog.info("SPEECH_SpeechRecognizer", "onStopReco stopRecording OK");
            }
            recognizer.setStatus(RecoStatus.WaitResult);
        }
        DebugLog.info("SPEECH_SpeechRecognizer", "onStopReco end");
    }

    /**
     * Ends the session. It reports what was collected through finishRecognize, stops and releases
     * the recorder, aborts each active engine and waits for it, then returns to Idle. arg1 is 0
     * from the public abortRecognize and 1 from abortSelf; arg2 is the level passed to MSC's
     * abort.
     */
    private void handleAbortRecognize(Message msg)
    {
        int waitedMs;
        DebugLog.info("SPEECH_SpeechRecognizer", "onAbortReco");

        if (RecoStatus.Idle == recognizer.status) {
            DebugLog.warn("SPEECH_SpeechRecognizer", "onAbortReco but not runing.");
            return;
        }

        IRecognizerListener listener = (IRecognizerListener) msg.obj;
        // Same listener rule as a stop, so an abort naming a listener other than the current one
        // is dropped.
        if ((recognizer.currentListener != null) && ((listener == null) || (recognizer.currentListener != listener)))
        {
            DebugLog.warn("SPEECH_SpeechRecognizer",
                    "onAbortReco error listner:" + listener + " != Current:" + String.valueOf(recognizer.currentListener));
            return;
        }

        // The caller's own abort clears the listener before finishRecognize, so that caller gets
        // no result or error callback. An internal abort keeps the listener so the outcome is
        // delivered.
        if (msg.arg1 == 0)
        {
            DebugLog.info("SPEECH_SpeechRecognizer", "onAbortReco lisener to null." + String.valueOf(recognizer.currentListener));
            recognizer.currentListener = null;
        }
        else {
            DebugLog.info("SPEECH_SpeechRecognizer", "onAbortReco self call.");
        }

        DebugLog.info("SPEECH_SpeechRecognizer", "onAbortReco begin");

        // Called with the current token, so the token check inside passes here. Results are
        // delivered before the engines are torn down.
        recognizer.finishRecognize(recognizer.sessionToken);

        // setStatus refuses Recording to Idle, so a live recording is walked through EndRecord and
        // WaitResult first.
        if (RecoStatus.Recording == recognizer.status)
        {
            recognizer.setStatus(RecoStatus.EndRecord);
            if (recognizer.recorder != null)
            {
                recognizer.recorder.stopRecording();
            }
            recognizer.setStatus(RecoStatus.WaitResult);
        }

        if (recognizer.recorder != null)
        {
            recognizer.recorder.release();
            recognizer.recorder = null;
        }
        // Closed with or without a recorder, since a transmitted stream opens the log too.
        VadFileLog.close();

        // Each wait polls every 50 ms and gives up once more than 2000 ms have passed, which
        // happens at the 41st sleep, at 2050 ms.
        waitedMs = 0;
        if (recognizer.isAitalkEngine(recognizer.engineType))
        {
            recognizer.aitalkEngine.abort(recognizer.aitalkRecoListener);
            while ((recognizer.aitalkEngine.isInitialized()) && (!recognizer.aitalkEngine.isIdle())) {
                try
                {
                    Thread.sleep(50L);
                    waitedMs += 50;
                    if (waitedMs > 2000)
                        break;
                    DebugLog.info("SPEECH_SpeechRecognizer", "mAitalk.abort wait.... ");
                } catch (InterruptedException e) {
                    Logging.info("SPEECH_SpeechRecognizer", "", e);
                }
            }
        }

        if (recognizer.isMscEngine(recognizer.engineType))
        {
            DebugLog.info("SPEECH_SpeechRecognizer", "mMsc.abort " + msg.arg2);
            // arg2 is 0 from the public abort and from abortSelf(0), and 2 from the local-result
            // and mixed-wait-timeout paths.
            recognizer.mscRecognizer.abortRecognize(msg.arg2);
            waitedMs = 0;
            while (!recognizer.mscRecognizer.isIdle())
            {
                try
                {
                    Thread.sleep(50L);
                    waitedMs += 50;
                    if (waitedMs > 2000)
                        break;
                    DebugLog.info("SPEECH_SpeechRecognizer", "mMsc.abort wait.... ");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        if (recognizer.isIvwEngine(recognizer.engineType))
        {
            recognizer.ivwEngine.stop();
        }

        // Accepted because a Recording status was already advanced above; the parser's session id
        // and engine name are cleared afterwards.
        recognizer.setStatus(RecoStatus.Idle);
        DebugLog.info("SPEECH_SpeechRecognizer", "onAbortReco end");
        recognizer.resultParser.setSessionId(null);
        recognizer.resultParser.setEngineName(null);
    }
}
