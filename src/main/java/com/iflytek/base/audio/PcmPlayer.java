/*
 * Streams 16-bit mono PCM to one AudioTrack on the given stream type. Playback starts on demand:
 * any write made while the track is paused or stopped first restarts it. pause, stop and release
 * each act on that same track.
 */
package com.iflytek.base.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;

/**
 * Plays 16-bit mono PCM on an audio stream as it is written.
 */
public class PcmPlayer {
    private final AudioTrack track;

    public PcmPlayer(Context context, int streamType, int sampleRate) {
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // The buffer is the platform minimum or sampleRate / 5 bytes, whichever is larger; at
        // 16000 Hz that is 3200 bytes, which holds 100 ms of 16-bit mono audio.
        track = new AudioTrack(streamType, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, sampleRate / 5), AudioTrack.MODE_STREAM);
    }

    public void write(int length, byte[] data) {
        // Callers resume after pause or stop simply by writing again.
        if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            track.play();
        }
        track.write(data, 0, length);
    }

    public void pause() {
        if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            track.pause();
        }
    }

    public void stop() {
        if (track.getState() == AudioTrack.STATE_INITIALIZED) {
            track.stop();
        }
    }

    public void release() {
        track.release();
    }
}
