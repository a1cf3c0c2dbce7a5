/*
 * Runs recognizer callbacks on the looper it is given, so engine results, errors and speech begin
 * and end notices reach SpeechRecognizer on one thread, in posting order. Message 10 builds the
 * engines and then sets ready, which waitEngineInit polls from another thread.
 */
package com.iflytek.base.speech.impl;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.iflytek.yd.log.DebugLog;

final class CallbackHandler extends Handler
{
    /**
     * Written by the looper thread and polled by waitEngineInit on another thread, so it is
     * volatile.
     */
    private volatile boolean ready = false;
    final SpeechRecognizer recognizer;

    public CallbackHandler(SpeechRecognizer recognizer, Looper looper)
    {
        super(looper);
        this.recognizer = recognizer;
    }

    public boolean isReady()
    {
        return this.ready;
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {
        // initEngines finishes before ready is set, so a caller released by waitEngineInit finds
        // every engine field assigned.
        case 10:
            recognizer.initEngines();
            ready = true;
            break;
        case 11:
            recognizer.onMscError(msg.arg1);
            break;
        case 12:
            recognizer.onMscResult((byte[]) msg.obj, true);
            break;
        case 13:
            recognizer.onMscResult((byte[]) msg.obj, false);
            break;
        case 14:
            recognizer.onAitalkResult((String) msg.obj);
            break;
        case 15:
            recognizer.onAitalkError(msg.arg1);
            break;
        // Posted with a delay by onAitalkResult while a local result waits for the online one.
        case 16:
            DebugLog.info("SPEECH_SpeechRecognizer", "MSG_CALLBACK_WAIT_NET_FINISH Ok.");
            recognizer.abortSelf(2);
            break;
        case 17:
            recognizer.notifyEndOfSpeech();
            break;
        case 18:
            recognizer.notifyBeginOfSpeech();
            break;
        case 19:
            break;
        default:
            DebugLog.warn("SPEECH_SpeechRecognizer", "mCallbackHandler error msg:" + msg);
        }
    }
}
