package com.iflytek.yd.speech.msc.impl;

import android.os.Bundle;

import com.iflytek.yd.aisound.Aisound;
import com.iflytek.yd.speech.msc.interfaces.IMscTtsEngine;
import com.iflytek.yd.speech.msc.interfaces.IMscTtsListener;

/**
 * Stand-in for the cloud synthesis client and its server, which can't be reached here: no network
 * is used. It synthesizes as the local stand-in does, with a fixed 200 Hz voice, from the speed,
 * pitch and volume (0 to 100) of the config Bundle as it stands when speak is called, and hands
 * the audio of each character to the listener with the text position it reaches.
 */
public class MscTtsEngine implements IMscTtsEngine {
    private static final int VOICE_HZ = 200;
    private final Bundle config;
    private volatile boolean stopped = false;

    public MscTtsEngine(String initParams, int timeout, Bundle ttsConfig) {
        config = ttsConfig;
    }

    @Override
    public int speak(String text, IMscTtsListener listener, int mode) {
        stopped = false;
        int speed;
        int pitch;
        int volume;
        synchronized (config) {
            speed = toSigned(config.getInt("speed", 50));
            pitch = toSigned(config.getInt("pitch", 50));
            volume = toSigned(config.getInt("volume", 50));
        }
        for (int i = 0; i < text.length() && !stopped; i++) {
            byte[] pcm = Aisound.synthesize(text.charAt(i), VOICE_HZ, speed, pitch, volume);
            listener.onAudioGet(pcm, (i + 1) * 2);
        }
        return 0;
    }

    private static int toSigned(int percent) {
        return (int) (percent * 655.34 - 32767);
    }

    @Override
    public void stop() {
        stopped = true;
    }
}
