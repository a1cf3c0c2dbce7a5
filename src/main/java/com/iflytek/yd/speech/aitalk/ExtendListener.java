package com.iflytek.yd.speech.aitalk;

/**
 * Outcome of one offline recognition session.
 */
public interface ExtendListener {
    /** @param result JSON text with an "items" array, best first, each with its "confidence" */
    void onResults(String result);

    /**
     * A session that ends sends either this or onResults, never both.
     */
    void onError(int errorCode);

    String getParams();
}
