/*
 * Lifecycle states of a recognizer, read and set under its lock.
 */
package com.iflytek.yd.speech.msc.impl;

enum AsrStatus
{
    UNINIT, INITED, SESSBEGIN, AUDIOEND, ABORT, UPLOADUSERDATA, UPLOADCONTACT, DOWNLOADDATA;
}
