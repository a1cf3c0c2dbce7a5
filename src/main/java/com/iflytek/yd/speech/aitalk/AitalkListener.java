package com.iflytek.yd.speech.aitalk;

/**
 * The callbacks of init, grammar build and lexicon jobs, as SpeechRecognizer names them.
 */
public interface AitalkListener extends RecognizerCallback {
}
