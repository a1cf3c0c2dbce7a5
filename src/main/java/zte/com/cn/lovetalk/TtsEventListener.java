/*
 * Receives the speech engine's callbacks for a TtsPlayer. Finishing init marks the player ready
 * and applies the stored speed and volume. The end of playback, or an error, lets MsgQueue start
 * the next waiting message.
 */
package zte.com.cn.lovetalk;

import android.util.Log;

import com.iflytek.base.speech.adapter.TtsListener;

/**
 * TTS事件处理类
 */
class TtsEventListener implements TtsListener
{
    final TtsPlayer player;

    TtsEventListener(TtsPlayer tts)
    {
        player = tts;
    }

    /**
     * 合成播放过程中的回调
     * 通过该回调可以获取当前播放音频内容的位置
     */
    @Override
    public void onProgress(int progress)
    {
        Log.d("lovetalk", "onProgress pos is " + progress);
    }

    /**
     * 开始播放音频
     */
    @Override
    public void onStart()
    {
        Log.d("lovetalk", "开始播放");
    }

    /**
     * 播放完成
     */
    @Override
    public void onEnd()
    {
        Log.d("lovetalk", "播放完成");
        // Without this call, a message queued while speaking would stay queued, since enqueue
        // starts playback only for the first message.
        MsgQueue.getInstance().playIfPending();
    }

    /**
     * 播放出错
     */
    @Override
    public void onError(com.iflytek.base.speech.adapter.Error e)
    {
        String code = e.code;
        Log.d("lovetalk", "播放出错：" + code);
        MsgQueue.getInstance().playIfPending();
    }

    /**
     * 初始化完成
     */
    @Override
    public void onInited()
    {
        Log.d("lovetalk", "初始化完成");
        // Set before the prefs are applied; until now, setSpeed, setVolume and speak on TtsPlayer
        // do nothing.
        player.ready = true;
        int speed = PrefUtils.getInt(player.appContext, "ttsspeed", 65);
        int volume = PrefUtils.getInt(player.appContext, "ttsvolume", 55);
        player.synthesizer.setSpeed(speed);
        player.synthesizer.setVolume(volume);
    }
}
