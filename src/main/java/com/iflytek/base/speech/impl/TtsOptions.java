package com.iflytek.base.speech.impl;

/**
 * What a speak request carries beside its Bundle: a listener that takes the audio instead of the
 * player.
 */
public class TtsOptions {
    /**
     * setOptions copies this field as it is, null included.
     */
    public TtsParams.AudioListener audioListener;
}
