package com.iflytek.base.speech.adapter;

/**
 * Callbacks from SpeechRecognizerExt. None of its forwards checks for a null listener, so one must
 * be set before any engine event arrives.
 */
public interface AsrListener {
/**
     * 语音识别结果.
     *
     * @param result 语音识别结果.
     */
    void onResult(AsrResult result);

    /**
     * 语音识别局部结果.
     *
     * @param result 语音识别结果.
     */
    void onPartialResult(AsrResult result);

    /**
     * 添加词典完毕.
     * @param errorCode 错误码.
     * @param result 返回结果
     * @param grammarId 语法ID.
     */
    void onAddLexiconFinish(String grammarId, int errorCode, String result);

    /**
     * 上传词典,构建语法完毕.
     * @param errorCode 错误码.
     * @param result 返回结果
     * @param grammarId 语法ID.
     */
    void onBuildFinish(String grammarId, int errorCode, String result);

    /**
     * 语音识别发生错误.
     * @param error 错误.
     */
    void onError(Error error);

    /**
     * 开始检测到语音.
     */
    void onSpeechStart();

    /**
     * 检测到语音结束.
     */
    void onSpeechEnd();

    /**
     * 录音结束.
     */
    void onRecordEnd();

    /**
     * 音量变化.
     * @param volume 音量大小.
     */
    void onVolumeChanged(int volume);

    /**
     * 录音开始.
     */
    void onRecordStart();

    /**
     * 初始化完毕.
     */
    void onInited();

    /**
     * 本地定制结果回调
     * @param result 语音识别结果.
     */
    void onLocalOptionResult(AsrResult result);
}
