package com.iflytek.yd.speech.msc.interfaces;

/**
 * What a session has to give: nothing yet, a partial result, an error, or its final result.
 */
public enum MscResultStatus {
    /**
     * hasResult can repeat. Either error or resultOver ends the polling.
     */
    noResult, hasResult, error, resultOver
}
