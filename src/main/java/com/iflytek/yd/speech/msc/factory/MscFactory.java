package com.iflytek.yd.speech.msc.factory;

import android.os.Bundle;

import com.iflytek.yd.speech.msc.impl.MscTtsEngine;
import com.iflytek.yd.speech.msc.interfaces.IMscTtsEngine;

/**
 * Makes the cloud engines; one synthesis engine is shared until released.
 */
public class MscFactory {
    private static IMscTtsEngine ttsEngine;

    public static synchronized IMscTtsEngine createMscTtsEngine(String initParams, int timeout, Bundle ttsConfig) {
        if (ttsEngine == null) {
            ttsEngine = new MscTtsEngine(initParams, timeout, ttsConfig);
        }
        return ttsEngine;
    }

    public static synchronized void releaseMscTtsEngine() {
        ttsEngine = null;
    }
}
