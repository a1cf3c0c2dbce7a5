/*
 * Carries one queued request to MessageThread. what picks the handler, and data, extra and
 * extraTwo hold handler-specific values, such as grammar bytes for a build or a grammar name for a
 * start.
 */
package com.iflytek.yd.speech.aitalk.impl;

class Message {
    public static final int MSG_INIT = 1;
    public static final int MSG_BUILD = 2;
    public static final int MSG_ADD_LEXICON = 3;
    public static final int MSG_START = 4;
    public static final int MSG_RELEASE = 5;
    public static final int MSG_CHECK_INIT = 6;
    int what;
    Object data;
    Object extra;
    Object extraTwo;
    int baseId;// 词典基id
    int lexId;// 词典id
    Object caller; // 调用者
    final AitalkRecognizer owner;

    Message(AitalkRecognizer recognizer) {
        this.owner = recognizer;
    }
}
