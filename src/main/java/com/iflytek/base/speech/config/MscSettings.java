package com.iflytek.base.speech.config;

import android.content.Context;
import android.os.Bundle;

import com.iflytek.base.speech.impl.TtsParams;

/**
 * The cloud synthesis settings; the cloud engine reads the voice settings of the request it
 * speaks from getTtsConfig.
 */
public class MscSettings {
    /**
     * One Bundle for the whole process. getTtsConfig returns this same object, so readers see
     * every later setTtsParams.
     */
    private static final Bundle ttsConfig = new Bundle();

    /**
     * Resets the four voice settings to those of a fresh TtsParams.
     */
    public static void init(Context context) {
        setTtsParams(new TtsParams());
    }

    public static Bundle getTtsConfig() {
        return ttsConfig;
    }

    public static void setTtsParams(TtsParams params) {
        // All four puts run under one lock, so a reader that also locks the Bundle never sees a
        // mix of old and new values.
        synchronized (ttsConfig) {
            ttsConfig.putInt("speed", params.getSpeed());
            ttsConfig.putInt("pitch", params.getPitch());
            ttsConfig.putInt("volume", params.getVolume());
            ttsConfig.putString("role", params.getRole());
        }
    }
}
