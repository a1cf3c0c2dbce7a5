package com.iflytek.yd.speech.msc.interfaces;

/**
 * Audio of the cloud synthesis engine as it arrives.
 */
public interface IMscTtsListener {
    /** @param pos the text position the audio reaches */
    boolean onAudioGet(byte[] data, int pos);

    void onLastTrafficFlow(int progress, int procBegin);
}
