package com.iflytek.yd.speech.aisound;

import android.content.Context;
import android.os.Bundle;

/**
 * The local synthesis engine.
 */
public interface AisoundEngineApi {
    int init(Context context);

    /** Blocks until the text is spoken or stop is called; returns 0 or an error code. */
    int speak(String text, Bundle params, AisoundCallbackListener callback);

    /**
     * Makes a blocked speak return, so it has to be called from a thread other than the one inside
     * speak.
     */
    int stop();

    void destroy();
}
