/*
 * Passes each session through a guard. start records its listener as current and wraps it so
 * results and errors are forwarded only while that listener is still current. Both abort (when it
 * matches) and a later start replace current, so callbacks from the earlier session are dropped.
 * Init, grammar, lexicon and audio calls go straight to the Recognizer.
 */
package com.iflytek.yd.speech.aitalk;

import android.os.Bundle;

/**
 * The offline recognizer as SpeechRecognizer drives it. An aborted session's late result or
 * error is dropped.
 */
public class AitalkEngine {
    private final Recognizer recognizer;
    /**
     * Volatile so that a change made by start or abort is seen by whichever thread delivers the
     * callbacks.
     */
    private volatile AitalkRecoListener current;

    public AitalkEngine(Recognizer recognizer) {
        this.recognizer = recognizer;
    }

    public boolean isAvailable() {
        // Both must hold: the native library loaded and the recognizer initialized.
        return recognizer.isJniLoaded() && recognizer.isInitialized();
    }

    public int setParam(String key, String value) {
        return recognizer.setParameter(key, value);
    }

    public void init(AitalkListener listener) {
        recognizer.init(listener);
    }

    public void buildGrammar(Bundle bundle) {
        recognizer.buildGrammar(bundle);
    }

    public void addLexicon(Bundle bundle) {
        recognizer.addLexicon(bundle);
    }

    public void start(final AitalkRecoListener listener, Bundle params) {
        current = listener;
        recognizer.startTalk(new ExtendListener() {
            @Override
            public void onResults(String result) {
                // The check compares identity, so a fresh listener object per session is what
                // keeps sessions apart.
                if (current == listener) {
                    listener.onResults(result);
                }
            }

            @Override
            public void onError(int errorCode) {
                if (current == listener) {
                    listener.onError(errorCode);
                }
            }

            @Override
            public String getParams() {
                // getParams is not guarded, so the recognizer can still read a session's
                // parameters after that session is aborted.
                return listener.getParams();
            }
        }, params);
    }

    public int appendData(byte[] data, int length) {
        return recognizer.appendData(data, length);
    }

    /** The audio has ended: the session's result follows. */
    public void stop() {
        recognizer.endData();
    }

    /** Ends the session with no result. */
    public void abort(AitalkRecoListener listener) {
        // If the listener is not current, current is left alone, yet stopTalk is still called and
        // ends whatever session is running.
        if (current == listener) {
            current = null;
        }
        recognizer.stopTalk(null);
    }

    public boolean isInitialized() {
        return recognizer.isInitialized();
    }

    public boolean isIdle() {
        return recognizer.isIdle();
    }

    public boolean isRunning() {
        return recognizer.isRunning();
    }
}
