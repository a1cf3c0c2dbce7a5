package com.iflytek.base.speech.impl;

import android.os.Bundle;

/**
 * The settings of one speak request, read from the Bundle that SpeechSynthesizerExt fills.
 */
public class TtsParams {

    /** Takes synthesized audio in place of the player. */
    public interface AudioListener {
        void onAudioData(byte[] data, int length);
    }

    /** The voices and their engine ids. */
    public static class Roles {
        public static int getRoleId(String role) {
            // Only "xiaoyu" maps to 4; every other name, null included, maps to 3.
            return "xiaoyu".equals(role) ? 4 : 3;
        }
    }

    /**
     * Pitch has no Bundle key and no setter here, so it always stays 50.
     */
    private int speed = 50;
    private int pitch = 50;
    private int volume = 50;
    private String role = "xiaoyan";
    private int streamType = 3;
    private String engineType = "local";
    /**
     * playMode and mscTimeout have no Bundle key or setter either, so these defaults always hold.
     */
    private int playMode = 0;
    private int mscTimeout = 10000;
    private AudioListener audioListener;

    /**
     * A null Bundle keeps every value. A missing key keeps that value, so repeated calls layer
     * over each other.
     */
    public void setParams(Bundle params) {
        if (params == null) {
            return;
        }
        speed = params.getInt("speed", speed);
        volume = params.getInt("volume", volume);
        role = params.getString("role", role);
        streamType = params.getInt("stream", streamType);
        engineType = params.getString("tts_engine_type", engineType);
    }

    /**
     * A null options keeps the current listener. A non-null one replaces it, even with a null
     * listener.
     */
    public void setOptions(TtsOptions options) {
        if (options != null) {
            audioListener = options.audioListener;
        }
    }

    public int getSpeed() {
        return speed;
    }

    public int getPitch() {
        return pitch;
    }

    public int getVolume() {
        return volume;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public int getStreamType() {
        return streamType;
    }

    public String getEngineType() {
        return engineType;
    }

    /** 100 plays the whole text at once after synthesis; 0 plays as it comes. */
    public int getPlayMode() {
        return playMode;
    }

    /** How long the cloud engine may take to send its first audio, in ms. */
    public int getMscTimeout() {
        return mscTimeout;
    }

    public AudioListener getAudioListener() {
        return audioListener;
    }
}
