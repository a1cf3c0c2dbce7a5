/*
 * Runs one text search on its own thread through recogEngine with the recognizer's sampleRate. The
 * listener gets bytes with code 0, or null with the engine's error code. The recognizer's
 * searching flag is then cleared so searchText accepts another search.
 */
package com.iflytek.yd.speech.msc.impl;

class SearchRunnable implements Runnable {
    final String text;
    final String params;
    final MscRecognizer recognizer;

    SearchRunnable(MscRecognizer mscRecognizer, String keywords, String param) {
        recognizer = mscRecognizer;
        text = keywords;
        params = param;
    }

    @Override
    public void run() {
        int ret;
        com.iflytek.yd.log.TraceLog.log("SPEECH_MscRecognizer", "mspSearchText begin.");
        byte[] result = recognizer.recogEngine.search(text, params, recognizer.sampleRate);
        if (null == result) {
            ret = recognizer.recogEngine.getErrorCode();
            recognizer.listener.onSearchResult(null, ret);
        } else {
            recognizer.listener.onSearchResult(result, 0);
        }
        recognizer.searching = false;
        com.iflytek.yd.log.TraceLog.log("SPEECH_MscRecognizer", "mspSearchText end");
    }
}
