/*
 * Kinds of work a Message asks the processing thread to do.
 */
package com.iflytek.yd.speech.msc.impl;

enum MessageType {
    UNINIT, INIT, SESSBEGIN, AUDIOEND, ABORT, AUDIOWRITE, UPLOADUSERDATA, UPLOADCANTONESE, DOWNLOADDATA, REINIT
}
