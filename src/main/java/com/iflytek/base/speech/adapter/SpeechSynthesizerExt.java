/*
 * Adapts one shared SpeechSynthesizer engine to the TtsListener interface. Setters store speed,
 * volume, role and engine type in one Bundle that keeps its values across calls; each startSpeak
 * writes the stream type into it, then passes it to the engine with this object as its
 * ISynthesizerListener. The engine's playback callbacks are translated into TtsListener start,
 * progress, end and error calls, each skipped when no listener is set. The listener lives in a
 * single field that initTtsEngine or registerTtsListener replaces.
 */
package com.iflytek.base.speech.adapter;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;

import com.iflytek.base.speech.factory.SpeechFactory;
import com.iflytek.base.speech.impl.SpeechSynthesizer;
import com.iflytek.base.speech.interfaces.ISynthesizerListener;
import com.iflytek.yd.log.Logging;

public class SpeechSynthesizerExt implements ISynthesizerListener {
    private static final String TAG = "SpeechSynthesizerExt";
    /**
     * Created by the first getInstance call; later calls return it and ignore their Context.
     */
    private static SpeechSynthesizerExt mInstance;
    private Handler mHandler = new Handler();
    TtsListener mTtsListenerExt;
    SpeechSynthesizer mTtsEngine;
    /**
     * Holds settings used by every later speak call until overwritten; nothing here clears it.
     */
    private Bundle mBundle = new Bundle();

    private SpeechSynthesizerExt(Context context) {
        // The factory result is cast to SpeechSynthesizer, so any other concrete type would fail
        // here with ClassCastException.
        mTtsEngine = (SpeechSynthesizer)SpeechFactory.createSpeechSynthesizer(context);
    }

    public static synchronized SpeechSynthesizerExt getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SpeechSynthesizerExt(context);
        }
        return mInstance;
    }


    /**
     * 异步初始化合成引擎，就绪后回调onInited.
     * @param ttsListener TTS通用回调接口.
     * @param params 额外参数。
     */
    public void initTtsEngine(TtsListener ttsListener, Intent params) {
        Logging.debug(TAG, "initTtsEngine begin");
        mTtsListenerExt = ttsListener;
        // 短暂延迟后，若引擎就绪则回调初始化完毕
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // No engine init call is made before this check, and if the engine is not
                // available 50 ms later no onInited is sent and the check is not repeated.
                if (mTtsEngine.isAvailable()) {
                    mTtsListenerExt.onInited();
                }
            }
        }, 50);
    }

    /**
     * 注册合成回调.
     * @param ttsListener 作为TtsListener参数
     */
    public void registerTtsListener(TtsListener ttsListener) {
        Logging.debug(TAG, "registerTtsListener begin");
        mTtsListenerExt = ttsListener;
    }

    /**
     * 合成引擎是否就绪.
     * @return true表示就绪，false表示未就绪
     */
    public boolean isTtsEngineReady() {
        Logging.debug(TAG, "isTtsEngineReady");
        // Returns false rather than throwing when no engine was created.
        return mTtsEngine == null ? false : mTtsEngine.isAvailable();
    }

    /**
     * 开始合成.
     * @param text 要合成的文本
     * @param audioType 播放模式，0、1、2分别对应音频流类型3、6、0，其它值使用3
     */
    public void startSpeak(String text, int audioType) {
        // Unknown modes fall back to music.
        int streamType = AudioManager.STREAM_MUSIC;
        // For example audioType 1 selects STREAM_BLUETOOTH_SCO, while 7 logs a warning and keeps
        // the music stream.
        switch (audioType) {
            case 0:
                streamType = AudioManager.STREAM_MUSIC;
                break;
            case 1:
                streamType = AudioManager.STREAM_BLUETOOTH_SCO;
                break;
            case 2:
                streamType = AudioManager.STREAM_VOICE_CALL;
                break;
            default:
                Logging.warn(TAG, "startSpeak wrong speakMode,set default AudioManager.STREAM_MUSIC");
        }
        // The stream is written into the shared Bundle before speaking, replacing the value left
        // by the previous call.
        setAudioType(streamType);
        Logging.debug(TAG, "startSpeak begin, text is " + text + ", speakMode is " + audioType);
        // The text goes to the engine with the Bundle's current settings, and playback callbacks
        // come back to this object.
        mTtsEngine.speak(text, mBundle, SpeechSynthesizerExt.this);
    }

    /**
     * 是否正在合成.
     * @return true表示正在合成，false表示合成停止状态
     */
    public boolean isSpeaking() {
        return mTtsEngine.isSpeaking(SpeechSynthesizerExt.this);
    }

    /**
     * 取消合成.
     */
    public void cancelSpeak() {
        // Unlike stopSpeak, the forced stop is not tied to this listener object.
        mTtsEngine.forceStopSpeak();
    }

    /**
     * 停止合成.
     */
    public void stopSpeak() {
        mTtsEngine.stopSpeak(SpeechSynthesizerExt.this);
    }

    /**
     * 设置说话人发音速度.
     * @param speed 语速
     */
    public void setSpeed(int speed) {
        // Only the Bundle changes, so the new speed takes effect on the next startSpeak.
        mBundle.putInt("speed", speed);
    }

    /**
     * 设置说话人发音音量.
     * @param volume 音量
     */
    public void setVolume(int volume) {
        mBundle.putInt("volume", volume);
    }

    /**
     * 设置说话人.
     * @param role 说话人
     */
    public void setRole(String role) {
        mBundle.putString("role", role);
    }

    /**
     * 设置音频播放类型.
     * @param type AudioManager的音频流类型
     */
    private void setAudioType(int type) {
        // Stored under the stream key, which startSpeak overwrites on every call.
        mBundle.putInt("stream",type);
        Logging.info(TAG, "setAudioType, speakMode is " + type);
    }

    /**
     * 设置发音语言类型
     * @param language 要设置 的发音语言类型
     */
    public void setLanguage(String language) {
        // do nothing now
    }

    /**
     * 设置合成引擎类型参数.
     * @param engineType 合成引擎类型
     */
    public void setEngineType(String engineType) {
        // Like the other setters, this takes effect on the next startSpeak.
        mBundle.putString("tts_engine_type", engineType);
    }

    /**
     * 销毁引擎，目前不做任何处理.
     */
    public void destroy() {
    }

    @Override
    public void onProgressCallBack(int pos) {
        Logging.info(TAG, "onProgressCallBack, pos is " + pos);
        if (mTtsListenerExt != null) {
            mTtsListenerExt.onProgress(pos);
        }
    }

    @Override
    public void onPlayBeginCallBack() {
        Logging.info(TAG, "onPlayBeginCallBack begin");
        if (mTtsListenerExt != null) {
            mTtsListenerExt.onStart();
        }
    }

    /**
     * Zero means normal completion. Any other code is reported as an Error carrying that code.
     */
    @Override
    public void onPlayCompletedCallBack(int errorCode) {
        Logging.info(TAG, "onPlayCompletedCallBack errorCode is " + errorCode);
        if (mTtsListenerExt != null) {
            if (errorCode == 0) {
                mTtsListenerExt.onEnd();
            } else {
                // For example errorCode 3 produces an Error whose code is "3", and onEnd is not
                // called in that case.
                Error error = new Error();
                error.code = "" + errorCode;
                mTtsListenerExt.onError(error);
            }
        }
    }

    @Override
    public void onInterruptedCallback() {
        Logging.info(TAG, "onInterruptedCallback begin");
        if (mTtsListenerExt != null) {
            // An interruption is reported as a normal onEnd, so the listener cannot tell it apart
            // from completion.
            mTtsListenerExt.onEnd();
        }
    }

    @Override
    public void onPlayPauseCallBack() {
        // Pause and resume are only logged and not forwarded to the listener.
        Logging.info(TAG, "onPlayPauseCallBack begin");
    }

    @Override
    public void onPlayResumeCallBack() {
        Logging.info(TAG, "onPlayResumeCallBack begin");
    }
}
