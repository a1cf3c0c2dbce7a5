/*
 * The recognizer contract. Callers start, stop, abort or query a session by passing its listener.
 * Offline grammar and lexicon jobs report completion to an AitalkListener, and the caller string
 * identifies who asked. understandText takes its input from an Intent instead of audio.
 */
package com.iflytek.base.speech.interfaces;

import android.content.Intent;

import com.iflytek.yd.speech.aitalk.AitalkListener;

/**
 * Speech recognition over the local, cloud and wake engines, one session at a time.
 */
public interface ISpeechRecognizer {
    boolean isSupportOffline();

    void uploadCustomData(String[] items, String dataName, String extra, int dataType, IRecognizerListener listener);

    void startRecognize(Intent inputIntent, IRecognizerListener listener);

    void stopRecognize(IRecognizerListener listener);

    void abortRecognize(IRecognizerListener listener);

    void understandText(Intent inputIntent, IRecognizerListener listener);

    boolean isRecognizing(IRecognizerListener listener);

    void buildGrammar(int grammarId, byte[] data, AitalkListener listener, String caller);

    void addLexicon(int dictType, String lexName, String[] items, int baseId, String[] dependGrammars,
            AitalkListener listener, String caller);
}
