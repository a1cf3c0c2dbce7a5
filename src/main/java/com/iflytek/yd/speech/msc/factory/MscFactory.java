/*
 * Keeps one cloud synthesis engine in a static field guarded by the class lock, and makes a new
 * recognizer on every call.
 */
package com.iflytek.yd.speech.msc.factory;

import android.content.Context;
import android.os.Bundle;

import com.iflytek.yd.settings.AppSettings;
import com.iflytek.yd.speech.msc.impl.MscRecognizer;
import com.iflytek.yd.speech.msc.impl.MscTtsEngine;
import com.iflytek.yd.speech.msc.interfaces.IMscListener;
import com.iflytek.yd.speech.msc.interfaces.IMscRecognizer;
import com.iflytek.yd.speech.msc.interfaces.IMscTtsEngine;
import com.iflytek.yd.speech.msc.interfaces.MscConfig;

/**
 * Makes the cloud engines; one synthesis engine is shared until released.
 */
public class MscFactory {
    private static IMscTtsEngine ttsEngine;

    public static synchronized IMscTtsEngine createMscTtsEngine(String initParams, int timeout, Bundle ttsConfig) {
        // While the cached engine exists, later arguments are ignored; a second call with a
        // different timeout still gets the first engine.
        if (ttsEngine == null) {
            ttsEngine = new MscTtsEngine(initParams, timeout, ttsConfig);
        }
        return ttsEngine;
    }

    public static synchronized void releaseMscTtsEngine() {
        // Only the cached reference is dropped, so the next create builds a new engine from that
        // call's arguments.
        ttsEngine = null;
    }

    public static IMscRecognizer createMscRecognizer(Context context, IMscListener listener, MscConfig config,
            AppSettings settings) {
        return new MscRecognizer(context, listener, config, settings);
    }
}
