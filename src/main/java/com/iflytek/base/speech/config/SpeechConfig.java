package com.iflytek.base.speech.config;

import android.content.Context;
import android.content.Intent;

import com.iflytek.yd.settings.AppSettings;
import com.iflytek.yd.speech.msc.interfaces.MscConfig;
import com.iflytek.yd.speech.msc.interfaces.MscType;

/**
 * The recognizer's settings, handed to the cloud engines as their config: the session's web
 * action and start intent, and the engines' login and user settings.
 */
public class SpeechConfig implements MscConfig {
    /**
     * Holds the application context, so the process-wide instance keeps no activity alive.
     */
    private static SpeechConfig instance;
    private final Context context;
    /**
     * 0 until setEngineType is called. Each session start sets it from getDefaultEngineType.
     */
    private int engineType = 0;
    private String webAction;
    private Intent intentParams;

    private SpeechConfig(Context context) {
        this.context = context;
    }

    public static synchronized SpeechConfig getInstance(Context context) {
        if (instance == null) {
            instance = new SpeechConfig(context.getApplicationContext());
        }
        return instance;
    }

    /** 0: the cloud engine gets the recorded audio itself. */
    public int getEngineType() {
        return engineType;
    }

    public void setEngineType(int type) {
        engineType = type;
    }

    public int getSampleRate() {
        // Fixed at 16000 Hz. The recorder of every non-streamed session is opened at this rate.
        return 16000;
    }

    @Override
    public String getWebAction() {
        return webAction;
    }

    public void setWebAction(String action) {
        webAction = action;
    }

    public void setIntentParams(Intent intent) {
        intentParams = intent;
    }

    /** The kind of cloud session a web scene asks for. */
    public MscType getSceneParams(String scene) {
        // Only the exact name of evaluate selects it. Anything else, null included, means
        // recognize.
        return MscType.evaluate.toString().equals(scene) ? MscType.evaluate : MscType.recognize;
    }

    public AppSettings getMscParams() {
        // A new AppSettings on every call.
        return new AppSettings(context);
    }

    public String getLoginParams() {
        return SpeechSettings.getInstance(context).getMscInitParams();
    }

    /** The cloud engine's time limit for a result, in ms. */
    public int getUserParams() {
        return 10000;
    }
}
