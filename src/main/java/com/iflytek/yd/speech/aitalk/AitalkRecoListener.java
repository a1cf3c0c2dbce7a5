package com.iflytek.yd.speech.aitalk;

/**
 * A session's outcome as SpeechRecognizer names it; its mark is the session's parameters.
 */
public interface AitalkRecoListener extends ExtendListener {
    /**
     * This value is what getParams hands to the engine.
     */
    String onGetMark();

    @Override
    default String getParams() {
        return onGetMark();
    }
}
