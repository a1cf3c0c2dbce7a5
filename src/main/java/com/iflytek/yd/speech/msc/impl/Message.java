/*
 * Work item for the processing thread: a kind, up to three untyped payloads, and the recognizer
 * that made it.
 */
package com.iflytek.yd.speech.msc.impl;

class Message
{
    public MessageType type;
    public Object data1;
    public Object data2;
    public Object data3;
    final MscRecognizer owner;

    Message(MscRecognizer recognizer)
    {
        owner = recognizer;
    }

}
