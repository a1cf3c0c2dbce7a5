/*
 * Runs the native offline engine with a blocking session. start opens a native session and then
 * waits on this object's monitor. endData sets dataEnded, or stop clears sessionOpen, and each
 * then wakes it; appendData feeds audio from another thread meanwhile. When the data ends, start
 * fetches the results and sends them as JSON, or sends the native error if there are none. Once
 * the native start has succeeded, start always finishes with JniStop.
 */
package com.iflytek.yd.speech.aitalk.impl;

import com.iflytek.yd.aitalk.Aitalk5;
import com.iflytek.yd.log.Logging;
import com.iflytek.yd.speech.aitalk.ExtendListener;
import com.iflytek.yd.speech.aitalk.entity.AitalkResult;
import com.iflytek.yd.speech.aitalk.entity.AitalkSlot;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls into the native offline engine. start blocks for the whole session: it ends when the
 * audio ends (the result or error goes to the listener) or when stop is called (nothing is sent).
 */
class AitalkEngine {
    /**
     * Passed to JniStart, so it must be set before start to affect a session.
     */
    private int inputType = 0;
    /**
     * sessionOpen and dataEnded are read and written only under this object's monitor.
     */
    private boolean sessionOpen = false;
    private boolean dataEnded = false;

    int init(String language, String resPath, int version, String grmPath) {
        Logging.debug("AitalkEng", "init language=" + language + " res=" + resPath + " grm=" + grmPath);
        return Aitalk5.JniCreate(resPath, version);
    }

    void release() {
        Aitalk5.JniDestroy();
    }

    int buildGrammar(byte[] grammar, String caller) {
        // 800020 is returned for a null grammar without calling the native engine; addLexicon uses
        // the same code for null arguments.
        return grammar == null ? 800020 : Aitalk5.JniBuildGrammar(grammar);
    }

    int addLexicon(String name, String[] items, int baseId, String[] dependGrammars, String caller) {
        if (name == null || items == null || dependGrammars == null) {
            return 800020;
        }
        return Aitalk5.JniAddLexicon(name, items, baseId, dependGrammars);
    }

    /** 0: 16 kHz 16-bit PCM; 1: features (not analysed). */
    void setInputType(int type) {
        inputType = type;
    }

    /** The config's validity; the native engine takes no part in it. */
    void setValid(boolean isValid) {
    }

    void start(String grammar, ExtendListener listener, String caller) {
        // If the native start fails, the error goes to the listener at once, with no waiting and
        // no JniStop.
        int ret = Aitalk5.JniStart(grammar, inputType);
        if (ret != 0) {
            listener.onError(ret);
            return;
        }
        boolean ended;
        synchronized (this) {
            sessionOpen = true;
            // Cleared on each start, so a data end from an earlier session does not carry over.
            dataEnded = false;
            // The loop absorbs spurious wakeups; an interrupt closes the session as stop does,
            // with no result.
            while (sessionOpen && !dataEnded) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    sessionOpen = false;
                }
            }
            // ended is true only if the data ended and no stop came. If both stop and endData
            // happened before start woke, the cleared sessionOpen wins and nothing is sent.
            ended = sessionOpen && dataEnded;
        }
        if (ended) {
            AitalkResult[] results = Aitalk5.JniGetResult();
            // A null or empty result array counts as a failure, and the code comes from
            // JniGetError.
            if (results == null || results.length == 0) {
                listener.onError(Aitalk5.JniGetError());
            } else {
                listener.onResults(toJson(grammar, results));
            }
        }
        synchronized (this) {
            sessionOpen = false;
        }
        Aitalk5.JniStop();
    }

    /**
     * start wakes with sessionOpen false, so the session closes and the listener hears nothing.
     */
    synchronized void stop() {
        sessionOpen = false;
        notifyAll();
    }

    int appendData(byte[] buffer, int length) {
        return Aitalk5.JniAppendData(buffer, length);
    }

    /**
     * Always returns 0; the result reaches the listener later, from start's thread.
     */
    synchronized int endData() {
        dataEnded = true;
        notifyAll();
        return 0;
    }

    /** {"grammar":..., "items":[{"text", "sentence", "confidence", "slots":[{"name", "ids", "words"}]}]} */
    static String toJson(String grammar, AitalkResult[] results) {
        try {
            JSONArray items = new JSONArray();
            for (AitalkResult result : results) {
                JSONArray slots = new JSONArray();
                StringBuilder text = new StringBuilder();
                // slotList is iterated untyped and each element is cast to AitalkSlot. Only the
                // first slot.count entries of ints and strings are read.
                for (Object o : result.slotList) {
                    AitalkSlot slot = (AitalkSlot) o;
                    JSONArray ids = new JSONArray();
                    JSONArray words = new JSONArray();
                    for (int i = 0; i < slot.count; i++) {
                        ids.put(slot.ints[i]);
                        words.put(slot.strings[i]);
                        text.append(slot.strings[i]);
                    }
                    slots.put(new JSONObject().put("name", slot.name).put("ids", ids).put("words", words));
                }
                items.put(new JSONObject().put("text", text.toString()).put("sentence", result.sentenceId)
                        .put("confidence", result.confidence).put("slots", slots));
            }
            return new JSONObject().put("grammar", grammar).put("items", items).toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
