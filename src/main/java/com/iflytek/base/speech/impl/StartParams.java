/*
 * Carries one startRecognize call's intent and listener as the obj of message 1, which
 * handleStartRecognize reads back.
 */
package com.iflytek.base.speech.impl;

import android.content.Intent;

import com.iflytek.base.speech.interfaces.IRecognizerListener;

class StartParams
{
    final SpeechRecognizer recognizer;
    public final Intent intent;
    public final IRecognizerListener listener;

    public StartParams(SpeechRecognizer recognizer, Intent intent, IRecognizerListener listener)
    {
        this.recognizer = recognizer;
        this.intent = intent;
        this.listener = listener;
    }
}
