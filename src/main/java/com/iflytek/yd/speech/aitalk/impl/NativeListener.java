/*
 * Receives the engine's result and error events for the session started by handleStart and
 * forwards them to the listener installed by startTalk, stopping the engine first.
 */
package com.iflytek.yd.speech.aitalk.impl;

import com.iflytek.yd.log.Logging;
import com.iflytek.yd.speech.aitalk.ExtendListener;

class NativeListener implements ExtendListener {
    final AitalkRecognizer owner;

    NativeListener(AitalkRecognizer recognizer)
    {
        this.owner = recognizer;
    }

    @Override
    public void onResults(String result) {
        this.owner.engine.stop();
        if (null != owner.extendListener) {
            owner.extendListener.onResults(result);
        } else {
            Logging.info("AitalkEng", "onResults mExtendListener = null");
        }
    }

    @Override
    public void onError(int error) {
        // On an error, input is closed with endData and the engine is stopped before the app is
        // told.
        this.owner.engine.endData();
        this.owner.engine.stop();
        if (null != owner.extendListener) {
            owner.extendListener.onError(error);
        } else {
            Logging.info("AitalkEng", "onError mExtendListener = null");
        }
    }

    @Override
    public String getParams() {
        // There is no null check here, so startTalk must have installed a listener first.
        return this.owner.extendListener.getParams();
    }
}
