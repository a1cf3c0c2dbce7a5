package com.iflytek.yd.speech.aitalk;

import android.os.Bundle;

/**
 * The offline grammar recognizer.
 */
public interface Recognizer {
    void init(RecognizerCallback callback);

    int setParameter(String key, String value);

    /** Bundle: grm_id, grm_data (the grammar text), caller. */
    void buildGrammar(Bundle bundle);

    /** Bundle: lex_id, lex_base_id, lex_name, lex_item, lex_depend_grm, caller. */
    void addLexicon(Bundle bundle);

    /** Bundle: focus (the grammar to recognize with), caller. */
    void startTalk(ExtendListener listener, Bundle params);

    boolean isIdle();

    boolean isRunning();

    boolean isInitialized();

    boolean isJniLoaded();

    /** Ends the session without a result. */
    void stopTalk(ExtendListener listener);

    int appendData(byte[] buffer, int length);

    /** Ends the audio; the session's result follows. */
    int endData();
}
