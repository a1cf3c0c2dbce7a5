package com.iflytek.yd.speech.aisound;

/**
 * Output of the local synthesis engine while it speaks.
 */
public interface AisoundCallbackListener {
    /** @param position the text position reached, in bytes of UTF-16 text */
    void onProgress(int position);

    void onAudioOutput(byte[] audio, int sampleCount);

    void onStatusMessage(int percent, String buffer);
}
