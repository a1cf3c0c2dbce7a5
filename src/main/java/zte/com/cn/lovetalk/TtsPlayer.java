/*
 * Singleton wrapper around the speech synthesizer, used by the settings screen and MsgQueue. init
 * creates the engine once, with the application context and the local engine type. The engine
 * reports readiness later through TtsEventListener, which sets ready. Until then, speak, stop,
 * setSpeed, setVolume and isSpeaking do nothing or report false. Settings chosen in the meantime
 * reach the engine only because onInited re-reads them from prefs.
 */
package zte.com.cn.lovetalk;

import android.content.Context;
import android.util.Log;

import com.iflytek.base.speech.adapter.SpeechSynthesizerExt;
import com.iflytek.base.speech.adapter.TtsListener;

public class TtsPlayer
{
    private static TtsPlayer instance = new TtsPlayer();

    /**
     * TTS文本合成器
     */
    SpeechSynthesizerExt synthesizer;

    /**
     * TTS事件处理
     */
    private TtsListener listener = new TtsEventListener(this);

    /**
     * 引擎是否已经准备好
     */
    boolean ready = false;

    Context appContext;

    private TtsPlayer()
    {

    }

    public static TtsPlayer getInstance()
    {
        return instance;
    }

    public void init(Context ctx)
    {
        // Only the first call creates the engine; later calls, such as each onCreate of
        // SettingsActivity, keep the existing synthesizer and context.
        if (synthesizer == null)
        {
            appContext = ctx.getApplicationContext();
            synthesizer = SpeechSynthesizerExt.getInstance(appContext);
            synthesizer.initTtsEngine(listener, null);
            synthesizer.setEngineType("local");
        }
    }

    public boolean isReady()
    {
        return ready;
    }

    public void shutdown()
    {
        synthesizer.stopSpeak();
        synthesizer.destroy();
    }

    public boolean isSpeaking()
    {
        if(isReady())
        {
            return synthesizer.isSpeaking();
        }
        return false;
    }

    public void setSpeed(int value)
    {
        Log.d("lovetalk", "setSpeed: " + value);
        if (isReady())
        {
            synthesizer.setSpeed(value);
        }
    }

    public void setVolume(int value)
    {
        Log.d("lovetalk", "setVolume: " + value);
        if (isReady())
        {
            synthesizer.setVolume(value);
        }
    }

    /**
     * 停止合成播放
     */
    public void stop()
    {
        Log.d("lovetalk", "stopTts");
        if (isReady())
        {
            synthesizer.stopSpeak();
        }
    }

    /**
     * 播放文本
     */
    public boolean speak(String msg)
    {
        Log.d("lovetalk", "playTts: " + msg);
        if (isReady())
        {
            applyParams();
            synthesizer.startSpeak(msg, 0);
        }
        // Returns whether the engine was ready, so false means the text was dropped.
        return ready;
    }

    private void applyParams()
    {
        Log.d("lovetalk", "setParam");
    }
}
