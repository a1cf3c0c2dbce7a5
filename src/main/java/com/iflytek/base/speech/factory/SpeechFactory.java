/*
 * Returns the synthesizer and recognizer behind their interfaces. Each call hands back whatever
 * that class's getInstance yields for the context.
 */
package com.iflytek.base.speech.factory;

import android.content.Context;

import com.iflytek.base.speech.impl.SpeechRecognizer;
import com.iflytek.base.speech.impl.SpeechSynthesizer;
import com.iflytek.base.speech.interfaces.ISpeechRecognizer;
import com.iflytek.base.speech.interfaces.ISpeechSynthesizer;

/**
 * Makes the speech engines that the adapters drive.
 */
public class SpeechFactory {

    public static ISpeechSynthesizer createSpeechSynthesizer(Context context) {
        return SpeechSynthesizer.getInstance(context);
    }

    public static ISpeechRecognizer createSpeechRecognizer(Context context) {
        return SpeechRecognizer.getInstance(context);
    }
}
