/*
 * Reads the device's ANDROID_ID once at construction and exposes it as the user id that the cloud
 * engines receive.
 */
package com.iflytek.yd.settings;

import android.content.Context;
import android.provider.Settings;

/**
 * The user's settings for the cloud engines.
 */
public class AppSettings {
    private final String userId;

    public AppSettings(Context context) {
        userId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getUserId() {
        return userId;
    }
}
