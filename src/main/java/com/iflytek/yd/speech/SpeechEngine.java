package com.iflytek.yd.speech;

import android.content.Context;

import com.iflytek.base.config.BaseConfig;
import com.iflytek.yd.speech.aisound.AisoundEngineApi;
import com.iflytek.yd.speech.aisound.config.AisoundConfig;
import com.iflytek.yd.speech.aisound.resource.AisoundEngine;

/**
 * Makes the local engines with their configs; pluginPath is where their libraries and resources
 * are installed.
 */
public class SpeechEngine {

    public static AisoundEngineApi createAisoundEngine(Context context, String pluginPath, String resPath) {
        BaseConfig baseConfig = new BaseConfig();
        AisoundEngine engine = new AisoundEngine(baseConfig);
        engine.setConfig(new AisoundConfig(context, pluginPath, baseConfig));
        return engine;
    }
}
