/*
 * Sends audio to the wake engine only while a session is open, and delivers wake results and
 * errors only to that session's listener. start stores the listener and installs an adapter that
 * checks it against the stored one. stop clears it, so later audio is dropped and late callbacks
 * are ignored.
 */
package com.iflytek.yd.speech.ivw;

import android.os.Bundle;

import com.iflytek.yd.speech.wake.SpeechEngine;

/**
 * Wake word sessions over the wake engine: audio and results count only between start and stop.
 */
public class IvwEngine {
    private final SpeechEngine wakeEngine;
    /**
     * Volatile so that a stop from one thread is seen by the threads that append audio or deliver
     * callbacks.
     */
    private volatile WakeListener listener;

    public IvwEngine(SpeechEngine wakeEngine) {
        this.wakeEngine = wakeEngine;
    }

    /** Sets the wake resource and each keyword's threshold. */
    public void queryResult(byte[] resource, int[] thresholds) {
        wakeEngine.setWakeResource(resource, thresholds);
    }

    public void start(final WakeListener wakeListener, Bundle params) {
        listener = wakeListener;
        wakeEngine.setListener(new com.iflytek.yd.speech.wake.WakeListener() {
            @Override
            public void onResult(int keywordId, int score) {
                // The identity check also drops callbacks from a session that a later start has
                // replaced.
                if (listener == wakeListener) {
                    wakeListener.onIvwResult(keywordId, score);
                }
            }

            @Override
            public void onError(int errorCode) {
                if (listener == wakeListener) {
                    wakeListener.onIvwError(errorCode);
                }
            }
        }, params);
    }

    public int appendData(byte[] data, int length) {
        // With no open session this returns 0 without calling the engine.
        return listener == null ? 0 : wakeEngine.processAudio(data, length);
    }

    public void stop() {
        listener = null;
    }
}
