package com.iflytek.yd.speech.vad;

/**
 * What VadCheck gives for each piece of audio. Positions are in ms from the start of the session,
 * -1 when nothing new.
 */
public class VadData {
    /** VadCheck.STATUS_* */
    public int status;
    /** 0 to 30 */
    public int volumeLevel;
    /** The audio of the speech for the local engine, since the last fetch. */
    public byte[] wavData;
    /** The same audio for the cloud engine (no compression is done). */
    public byte[] cmpFeaData;
    /**
     * Set on the fetch that first sees the start, and again with the end.
     */
    public int lastSpeechStart = -1;
    /**
     * The end of the last voiced frame. It is set once, after the end point or VadCheck.endData.
     */
    public int lastSpeechEnd = -1;
    /** The speech's loudness against the noise before it, 0 to 100. */
    public int lastSpeechQuality = -1;
    /** Where the audio handed to the engines begins (before the start, with early start on). */
    public int lastSpeechFirstOut = -1;
}
