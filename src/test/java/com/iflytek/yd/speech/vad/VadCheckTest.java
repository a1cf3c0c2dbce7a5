/*
 * Drives VadCheck with synthetic 16 kHz 16-bit audio. Each test builds a configured detector,
 * feeds it blocks of tone or near-silence through checkVAD, and reads the status and VadData back
 * through fixFetchData. Times in the assertions are milliseconds of audio fed so far. State
 * carries from one feed to the next, so the order and length of the blocks set every expected
 * value.
 */
package com.iflytek.yd.speech.vad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class VadCheckTest {

    /**
     * Makes ms milliseconds of mono PCM at 16 samples per millisecond, which is 32 bytes per
     * millisecond. Each sample is a 440 Hz sine of the given amplitude plus an alternating ±20
     * offset, so amplitude 0 gives a faint signal rather than digital silence.
     */
    private static byte[] tone(int ms, int amplitude) {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (int n = 0; n < ms * 16; n++) {
            short v = (short) (amplitude * Math.sin(2 * Math.PI * 440 * n / 16000) + (n % 2 == 0 ? 20 : -20));
            // ByteArrayOutputStream.write keeps only the low eight bits, so these two writes store
            // each sample low byte first.
            pcm.write(v);
            pcm.write(v >> 8);
        }
        return pcm.toByteArray();
    }

    private static VadCheck vad(int beginMs, int endMs, int timeoutMs) {
        VadCheck vad = VadCheck.createVadCheck();
        vad.initialize();
        vad.setBeginPointParam(beginMs);
        vad.setEndPointParam(endMs);
        vad.setSpeechTimeout(timeoutMs);
        vad.setEarlyStartEnable();
        return vad;
    }

    /**
     * The same VadData is passed again and again, and its fields reflect only the latest fetch:
     * lastSpeechStart goes from 500 back to -1, and wavData empties.
     */
    private static int feed(VadCheck vad, byte[] audio, VadData data) {
        vad.checkVAD(audio, audio.length, data);
        return vad.fixFetchData(data);
    }

    @Test
    public void speechBeginsAfterThreeVoicedFramesAndEndsAfterTheEndPointSilence() {
        VadCheck vad = vad(5000, 600, 30000);
        VadData data = new VadData();
        assertEquals(VadCheck.STATUS_WAITING, feed(vad, tone(500, 0), data));
        assertEquals(0, data.wavData.length);

        assertEquals(VadCheck.STATUS_SPEECH, feed(vad, tone(300, 8000), data));
        assertEquals(500, data.lastSpeechStart);
        assertEquals(300, data.lastSpeechFirstOut);
        assertEquals(-1, data.lastSpeechEnd);
        // The fetched audio holds 200 ms of the quiet before the start plus all 300 ms of tone:
        // (200 + 300) * 32 = 16000 bytes.
        assertEquals((200 + 300) * 32, data.wavData.length);

        // 590 ms of quiet is still under the 600 ms end point. The next 10 ms reach it and end
        // speech at 800, the 500 + 300 ms where the tone stopped.
        assertEquals(VadCheck.STATUS_SPEECH, feed(vad, tone(590, 0), data));
        assertEquals(-1, data.lastSpeechStart);
        assertEquals(VadCheck.STATUS_END, feed(vad, tone(10, 0), data));
        assertEquals(800, data.lastSpeechEnd);
        assertTrue(data.lastSpeechQuality > 40);
        // Once ended, louder audio neither restarts speech nor yields data.
        assertEquals(VadCheck.STATUS_END, feed(vad, tone(300, 8000), data));
        assertEquals(0, data.wavData.length);
    }

    @Test
    public void noSpeechInTheBeginTimeOrSpeechPastItsTimeoutGivesStatus10() {
        VadData data = new VadData();
        VadCheck silent = vad(1000, 600, 30000);
        // 990 + 10 ms of quiet reaches the 1000 ms begin limit exactly; below, 990 + 20 ms of tone
        // passes the 1000 ms speech timeout.
        assertEquals(VadCheck.STATUS_WAITING, feed(silent, tone(990, 0), data));
        assertEquals(VadCheck.STATUS_TIMEOUT, feed(silent, tone(10, 0), data));

        VadCheck endless = vad(5000, 600, 1000);
        assertEquals(VadCheck.STATUS_SPEECH, feed(endless, tone(990, 8000), data));
        assertEquals(VadCheck.STATUS_TIMEOUT, feed(endless, tone(20, 8000), data));
    }

    @Test
    public void theEndOfTheAudioEndsSpeechGoingOn() {
        VadCheck vad = vad(5000, 600, 30000);
        VadData data = new VadData();
        feed(vad, tone(200, 8000), data);
        // endData closes the stream while speech is open, so the end falls at the 200 ms fed.
        vad.endData();
        assertEquals(VadCheck.STATUS_END, vad.fixFetchData(data));
        assertEquals(200, data.lastSpeechEnd);
    }

    @Test
    public void theVolumeLevelFollowsLoudnessUpTo30() {
        VadCheck vad = vad(5000, 600, 30000);
        VadData data = new VadData();
        feed(vad, tone(100, 0), data);
        // The ±20 offset alone reads as level 0, and amplitude 32000 reaches the top level of 30.
        assertEquals(0, data.volumeLevel);
        feed(vad, tone(100, 4000), data);
        int medium = data.volumeLevel;
        feed(vad, tone(100, 9000), data);
        assertTrue(medium > 0 && data.volumeLevel > medium);
        feed(vad, tone(100, 32000), data);
        assertEquals(30, data.volumeLevel);
    }
}
