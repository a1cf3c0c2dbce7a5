/*
 * Opens the microphone at construction and, on startRecording, starts one thread that reads 40 ms
 * blocks and passes each to the listener with the running recorded length. The volatile reading
 * flag is shared between the caller and that thread. stopReadingData clears only the flag,
 * stopRecording also stops the AudioRecord, and release does both and frees it. A negative read
 * ends the loop and reports ERROR_RECORD once.
 */
package com.iflytek.base.recorder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Records 16-bit mono PCM from the microphone and hands it to the listener from its own thread,
 * 40 ms at a time.
 */
public class PcmRecorder {
    /** The microphone could not be opened or read. */
    public static final int ERROR_RECORD = 800001;

    private final AudioRecord record;
    private final int sampleRate;
    private PcmRecordListener listener;
    private volatile boolean reading = false;
    private Thread thread;

    public PcmRecorder(Context context, int sampleRate) {
        this.sampleRate = sampleRate;
        int minSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The buffer holds at least one second of audio (sampleRate * 2 bytes), for example 32000
        // bytes at 16 kHz.
        record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, sampleRate * 2));
        // The native record is released before throwing, so a failed open leaves nothing held.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            throw new IllegalStateException("AudioRecord not initialized");
        }
    }

    public void setRecordListener(PcmRecordListener recordListener) {
        listener = recordListener;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void startRecording() {
        record.startRecording();
        // If the platform did not enter the recording state, no thread starts and no callback
        // fires.
        if (!isRecording()) {
            return;
        }
        reading = true;
        thread = new Thread("PcmRecorder") {
            @Override
            public void run() {
                // 2 bytes per sample divided by 25 gives 40 ms per read; at 16000 Hz that is 1280
                // bytes. The same array is reused for every read, so a listener that keeps data
                // must copy it before returning.
                byte[] buffer = new byte[sampleRate * 2 / 25];
                long bytes = 0;
                while (reading) {
                    int read = record.read(buffer, 0, buffer.length);
                    if (read < 0) {
                        reading = false;
                        if (listener != null) {
                            listener.onRecordError(ERROR_RECORD);
                        }
                    } else if (read > 0 && reading && listener != null) {
                        bytes += read;
                        // The length comes from the total bytes read: after 25 reads of 1280 bytes
                        // at 16 kHz, 32000 * 1000 / 32000 gives 1000 ms.
                        listener.onRecordData(buffer, read, bytes * 1000 / (sampleRate * 2));
                    }
                }
            }
        };
        thread.start();
    }

    public boolean isRecording() {
        return record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
    }

    /** No more audio goes to the listener; the microphone stays open. */
    public void stopReadingData() {
        reading = false;
    }

    public void stopRecording() {
        reading = false;
        // The reading thread may still be inside read when this runs; it exits on its next loop
        // check.
        if (isRecording()) {
            record.stop();
        }
    }

    public void release() {
        stopRecording();
        record.release();
    }
}
