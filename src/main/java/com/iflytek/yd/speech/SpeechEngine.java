/*
 * Builds the three local engines: a synthesis engine behind AisoundEngineApi, the offline
 * recognizer wrapped in AitalkEngine, and a wake engine wrapped in IvwEngine. Each engine gets its
 * config, or for the wake engine the plugin path, before it is returned. Every call makes new
 * objects, so two calls give two independent engines.
 */
package com.iflytek.yd.speech;

import android.content.Context;

import com.iflytek.base.config.BaseConfig;
import com.iflytek.yd.speech.aisound.AisoundEngineApi;
import com.iflytek.yd.speech.aisound.config.AisoundConfig;
import com.iflytek.yd.speech.aisound.resource.AisoundEngine;
import com.iflytek.yd.speech.aitalk.AitalkEngine;
import com.iflytek.yd.speech.aitalk.config.AitalkConfig;
import com.iflytek.yd.speech.aitalk.impl.AitalkRecognizer;
import com.iflytek.yd.speech.ivw.IvwEngine;
import com.iflytek.yd.speech.wake.WakeEngine;

/**
 * Makes the local engines with their configs; pluginPath is where their libraries and resources
 * are installed.
 */
public class SpeechEngine {

    public static AisoundEngineApi createAisoundEngine(Context context, String pluginPath, String resPath) {
        BaseConfig baseConfig = new BaseConfig();
        // One BaseConfig goes to both the engine and its AisoundConfig, so they share a single
        // settings object.
        AisoundEngine engine = new AisoundEngine(baseConfig);
        engine.setConfig(new AisoundConfig(context, pluginPath, baseConfig));
        return engine;
    }

    public static AitalkEngine createAitalkEngine(Context context, String pluginPath, String resPath) {
        AitalkRecognizer recognizer = new AitalkRecognizer();
        // The config is set before the recognizer is wrapped, so the AitalkEngine returned already
        // has it.
        recognizer.setConfig(new AitalkConfig(context, pluginPath, new BaseConfig()));
        return new AitalkEngine(recognizer);
    }

    public static IvwEngine createIvwEngine(Context context, String pluginPath, String resPath) {
        return new IvwEngine(new WakeEngine(context, pluginPath));
    }
}
