/*
 * Process-wide singleton that captures the app's package name once, from the application context,
 * and formats it into the cloud engine's login string.
 */
package com.iflytek.base.speech.config;

import android.content.Context;

/**
 * The app's speech settings.
 */
public class SpeechSettings {
    private static SpeechSettings instance;
    private final String packageName;

    private SpeechSettings(Context context) {
        packageName = context.getPackageName();
    }

    public static synchronized SpeechSettings getInstance(Context context) {
        if (instance == null) {
            instance = new SpeechSettings(context.getApplicationContext());
        }
        return instance;
    }

    /** The cloud engine's login parameters. */
    public String getMscInitParams() {
        // For a package com.example.app this gives "caller=com.example.app".
        return "caller=" + packageName;
    }
}
