package com.iflytek.base.speech.interfaces;

import android.os.Bundle;

/**
 * Text to speech, one request at a time; each call names the listener of its request.
 */
public interface ISpeechSynthesizer {
    void speak(String text, Bundle params, ISynthesizerListener listener);

    boolean isSpeaking(ISynthesizerListener listener);

    int pauseSpeak(ISynthesizerListener listener);

    int resumeSpeak(ISynthesizerListener listener);

    int stopSpeak(ISynthesizerListener listener);
}
