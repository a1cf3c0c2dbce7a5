package com.iflytek.base.speech.interfaces;

/**
 * Playback events of one speak request.
 */
public interface ISynthesizerListener {
    void onProgressCallBack(int progress);

    void onPlayBeginCallBack();

    /** errorCode 0 is a normal end. */
    void onPlayCompletedCallBack(int errorCode);

    void onInterruptedCallback();

    void onPlayPauseCallBack();

    void onPlayResumeCallBack();
}
