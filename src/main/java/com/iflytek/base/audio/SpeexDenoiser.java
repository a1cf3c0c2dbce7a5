package com.iflytek.base.audio;

/**
 * Noise reduction of recorded audio; the recognizer holds none at present.
 */
public class SpeexDenoiser {
}
