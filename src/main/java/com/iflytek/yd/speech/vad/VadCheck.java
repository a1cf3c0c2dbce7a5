/*
 * Turns 16-bit PCM into VAD events and the speech audio. checkVAD reports a 0 to 30 volume for
 * each chunk, puts the bytes left over from the last call in front, and feeds each whole 320-byte
 * frame (10 ms at 16 kHz) to addFrame. addFrame's state machine moves from waiting to speech on
 * three frames in a row above RMS 600, and from speech to end or timeout. Speech frames collect in
 * out until fixFetchData drains them along with the status and any new start, end and quality.
 * reset, or initialize, must run before each new stream; the ms limits and early start survive it.
 */
package com.iflytek.yd.speech.vad;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;

/**
 * Energy-based end-point detection over 16 kHz 16-bit PCM in 10 ms frames. Speech begins with
 * three voiced frames in a row and ends after the end-point time of silence (status 8). No speech
 * within the begin-point time, or speech longer than the speech timeout, gives status 10.
 */
public class VadCheck {
    public static final int STATUS_WAITING = 0;
    public static final int STATUS_SPEECH = 1;
    public static final int STATUS_END = 8;
    public static final int STATUS_TIMEOUT = 10;

    static final int FRAME_BYTES = 320;
    static final int FRAME_MS = 10;
    static final int VOICED_RMS = 600;
    static final int START_FRAMES = 3;
    static final int EARLY_START_MS = 200;

    private int endPointMs = 1200;
    private int beginPointMs = 5000;
    private int speechTimeoutMs = 30000;
    private boolean earlyStart = false;
    private String appParam;

    private int status;
    private int frames;
    private int voicedRun;
    private int silenceMs;
    private int speechStart;
    private int speechEnd;
    private double speechRms;
    private int speechFrames;
    private double noiseRms;
    private int noiseFrames;
    private boolean newStart;
    private boolean newEnd;
    private byte[] partial = new byte[0];
    /**
     * While waiting, holds the last frames, capped at START_FRAMES + EARLY_START_MS / FRAME_MS = 3
     * + 20 = 23, so the start frames and up to 200 ms before them are still at hand when speech is
     * found.
     */
    private final ArrayDeque<byte[]> before = new ArrayDeque<>();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public static VadCheck createVadCheck() {
        return new VadCheck();
    }

    public void initialize() {
        reset();
    }

    public void reset() {
        status = STATUS_WAITING;
        frames = 0;
        voicedRun = 0;
        silenceMs = 0;
        speechRms = 0;
        speechFrames = 0;
        noiseRms = 0;
        noiseFrames = 0;
        newStart = false;
        newEnd = false;
        partial = new byte[0];
        before.clear();
        out.reset();
    }

    public void setAppParam(String param) {
        appParam = param;
    }

    public String getAppParam() {
        return appParam;
    }

    public void setEndPointParam(int ms) {
        endPointMs = ms;
    }

    public void setBeginPointParam(int ms) {
        beginPointMs = ms;
    }

    public void setSpeechTimeout(int ms) {
        speechTimeoutMs = ms;
    }

    /** The audio handed on begins EARLY_START_MS before the detected start. */
    public void setEarlyStartEnable() {
        earlyStart = true;
    }

    /** The RMS of the 16-bit little-endian samples from byte from to byte to. */
    public static double rms(byte[] data, int from, int to) {
        long sum = 0;
        for (int i = from; i + 1 < to; i += 2) {
            int sample = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
            sum += (long) sample * sample;
        }
        return to - from < 2 ? 0 : Math.sqrt(sum / ((to - from) / 2.0));
    }

    public void checkVAD(byte[] data, int length, VadData result) {
        // Computed over the whole chunk, without the carried bytes. An RMS of 5000 gives 5000 * 30
        // / 10000 = 15, and any RMS of 10000 or more is capped at 30.
        result.volumeLevel = (int) Math.min(30, rms(data, 0, length) * 30 / 10000);
        // Leftover bytes go first so frames stay aligned across calls: a 500-byte chunk gives one
        // frame and keeps 180, then a second 500-byte chunk makes 680 bytes, which give two frames
        // and keep 40.
        byte[] audio = new byte[partial.length + length];
        System.arraycopy(partial, 0, audio, 0, partial.length);
        System.arraycopy(data, 0, audio, partial.length, length);
        int used = 0;
        for (; used + FRAME_BYTES <= audio.length; used += FRAME_BYTES) {
            byte[] frame = new byte[FRAME_BYTES];
            System.arraycopy(audio, used, frame, 0, FRAME_BYTES);
            addFrame(frame);
        }
        partial = java.util.Arrays.copyOfRange(audio, used, audio.length);
    }

    private void addFrame(byte[] frame) {
        double level = rms(frame, 0, frame.length);
        boolean voiced = level > VOICED_RMS;
        frames++;
        int now = frames * FRAME_MS;
        if (status == STATUS_WAITING) {
            before.addLast(frame);
            if (before.size() > START_FRAMES + EARLY_START_MS / FRAME_MS) {
                before.removeFirst();
            }
            voicedRun = voiced ? voicedRun + 1 : 0;
            if (!voiced) {
                noiseRms += level;
                noiseFrames++;
            }
            if (voicedRun == START_FRAMES) {
                status = STATUS_SPEECH;
                // The start of the first of the three voiced frames: if the third one ends at 500
                // ms, speech began at 470.
                speechStart = now - START_FRAMES * FRAME_MS;
                // The number of frames to drop from the front of the buffer. With 23 buffered it
                // is 20 without early start, keeping the 3 start frames, and 0 with it, keeping
                // all 230 ms. With fewer frames buffered it can go negative, and then nothing is
                // dropped.
                int skip = before.size() - START_FRAMES - (earlyStart ? EARLY_START_MS / FRAME_MS : 0);
                for (byte[] kept : before) {
                    if (skip-- <= 0) {
                        out.write(kept, 0, kept.length);
                    }
                }
                before.clear();
                newStart = true;
                speechEnd = now;
            } else if (now >= beginPointMs) {
                status = STATUS_TIMEOUT;
            }
        } else if (status == STATUS_SPEECH) {
            out.write(frame, 0, frame.length);
            if (voiced) {
                speechRms += level;
                speechFrames++;
                silenceMs = 0;
                speechEnd = now;
            } else {
                silenceMs += FRAME_MS;
            }
            // The end point is tested first, so a frame that meets both limits ends as STATUS_END;
            // at the 1200 ms default that takes 120 unvoiced frames in a row. Once end or timeout
            // is reached, later frames match no branch and are dropped.
            if (silenceMs >= endPointMs) {
                status = STATUS_END;
                newEnd = true;
            } else if (now - speechStart >= speechTimeoutMs) {
                status = STATUS_TIMEOUT;
            }
        }
    }

    /** The audio has ended: speech still going on ends here. */
    public void endData() {
        if (status == STATUS_SPEECH) {
            status = STATUS_END;
            newEnd = true;
        }
    }

    public int fixFetchData(VadData result) {
        result.wavData = out.toByteArray();
        result.cmpFeaData = result.wavData;
        out.reset();
        result.lastSpeechStart = -1;
        result.lastSpeechEnd = -1;
        result.lastSpeechQuality = -1;
        result.lastSpeechFirstOut = -1;
        if (newStart || newEnd) {
            result.lastSpeechStart = speechStart;
            // With early start, the audio handed on began 200 ms earlier, clamped at 0: a start at
            // 470 gives 270, and a start at 100 gives 0.
            result.lastSpeechFirstOut = earlyStart ? Math.max(0, speechStart - EARLY_START_MS) : speechStart;
        }
        if (newEnd) {
            result.lastSpeechEnd = speechEnd;
            // Averages the unvoiced waiting frames and the voiced speech frames, with floors so
            // nothing divides by 0. Quality is 20·log10 of their ratio, clamped to 0..100: speech
            // 8000 over noise 80 gives 40, and speech no louder than the noise gives 0.
            double noise = noiseFrames == 0 ? 1 : Math.max(1, noiseRms / noiseFrames);
            double speech = speechFrames == 0 ? 0 : speechRms / speechFrames;
            result.lastSpeechQuality = (int) Math.min(100, Math.max(0, 20 * Math.log10(Math.max(1, speech / noise))));
        }
        newStart = false;
        newEnd = false;
        result.status = status;
        return status;
    }
}
