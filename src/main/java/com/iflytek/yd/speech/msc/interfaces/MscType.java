package com.iflytek.yd.speech.msc.interfaces;

/**
 * The kind of a cloud session: recognition, or evaluation of read text.
 */
public enum MscType {
    /**
     * Chosen for each session in IMscRecognizer.beginRecognize.
     */
    recognize, evaluate
}
